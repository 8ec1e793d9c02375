package b.a.a.a;

import android.content.SharedPreferences;

public class PrefsEditor {

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
