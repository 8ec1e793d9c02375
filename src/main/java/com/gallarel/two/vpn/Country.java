/*
 * Plain data holder for one server entry; AdapterCountryList reads its country, city, country_code
 * and load. Fields start with non-null defaults, including port 443 and load 100, so an object
 * built with the empty constructor needs no null checks on its strings or list.
 */
package com.gallarel.two.vpn;

import java.util.ArrayList;
import java.util.List;

public class Country {
    public String id = "";
    public String flag = "";
    public String country = "";
    public String host = "";
    public String password = "";
    public List<Integer> ports = new ArrayList<>();
    public String method = "";
    public String city = "";
    public String type = "";
    public String user = "";
    public int port = 443;
    public String country_code = "";
    /**
     * The adapter colors this default of 100 in its top load band.
     */
    public int load = 100;

    public Country(){

    }

    public Country(String id, String flag, String country, String host, String password, int port, List<Integer> ports, String method, String city, String type, String user, String country_code, int load) {
        this.id = id;
        this.flag = flag;
        this.country = country;
        this.host = host;
        this.password = password;
        this.port = port;
        this.method = method;
        this.city = city;
        this.ports = ports;
        this.type = type;
        this.user = user;
        this.country_code = country_code;
        this.load = load;
    }
}
