/*
 * Starts the app through Host once and prints the title, the connect button text, the chosen
 * server with its type and address, and how many servers each list holds.
 */
package com.gallarel.two.vpn;

import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.strongswan.android.logic.StrongSwanApplication;

/**
 * Starts the app under Robolectric against the server stand-in and prints what the main screen
 * shows (README: mvn -B test -Dtest=Start). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @BeforeClass
    public static void server() throws Exception {
        Host.serve();
    }

    @Test
    public void start() throws Exception {
        // Host.serve() must already have run so that the start has a list to fetch.
        MainActivity activity = Host.start();
        Country country = StrongSwanApplication.currentCountry;
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Connect button: " + ((TextView) activity.findViewById(R.id.main_connect_button)).getText());
        // Relies on Host.start() leaving a server chosen, as the main test checks.
        System.out.println("Server (type " + StrongSwanApplication.currentType + "): " + country.country + ", " + country.city + " " + country.host + ":" + country.port);
        System.out.println("Servers: " + StrongSwanApplication.sListA.size() + " of type A, " + StrongSwanApplication.sListB.size() + " of type B");
    }
}
