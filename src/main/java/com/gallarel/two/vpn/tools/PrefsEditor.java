/*
 * Stores one boolean in the given preferences with apply, which writes asynchronously.
 */
package com.gallarel.two.vpn.tools;

import android.content.SharedPreferences;

public class PrefsEditor {

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
