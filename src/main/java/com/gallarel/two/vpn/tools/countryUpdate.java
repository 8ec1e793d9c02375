/*
 * Any type other than "A" draws from list B, and the choice goes into the shared currentCountry
 * that connects read.
 */
package com.gallarel.two.vpn.tools;

import com.gallarel.two.vpn.Country;

import java.util.List;
import java.util.Random;

import org.strongswan.android.logic.StrongSwanApplication;

/**
 * Picks the current server at random from the list of the current connection type.
 */
public class countryUpdate {

    /**
     * With three servers, nextInt(3) yields 0, 1 or 2.
     */
    public void selectRandomCountry() {
        List<Country> list = StrongSwanApplication.currentType.equals("A") ? StrongSwanApplication.sListA : StrongSwanApplication.sListB;
        // An empty list leaves no server chosen.
        StrongSwanApplication.currentCountry = list.isEmpty() ? null : list.get(new Random().nextInt(list.size()));
    }
}
