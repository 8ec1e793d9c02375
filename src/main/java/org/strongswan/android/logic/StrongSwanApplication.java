/*
 * Sets up, once per process, the static state that the activity, fragments and tools read
 * directly: the preference files, the type "A" or "B", the chosen server, the connection flag and
 * start time, and the two server lists. onCreate ends by calling UpdateList. Its background fetch
 * parses JSON with Gson and hands the result to fill on the main thread. fill splits the servers
 * by type into the lists that adapters hold, draws a server if none is chosen, and asks a live
 * MainActivity to rebuild its list.
 */
package org.strongswan.android.logic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gallarel.two.vpn.Country;
import com.gallarel.two.vpn.MainActivity;
import com.gallarel.two.vpn.R;
import com.gallarel.two.vpn.tools.ImageLoader;
import com.gallarel.two.vpn.tools.countryUpdate;
import com.google.gson.Gson;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state that the screens share: the preferences, the connection type, the server lists
 * and the chosen server.
 */
public class StrongSwanApplication extends Application {

    public static Context mContext;
    /**
     * One file per concern, all opened before any activity starts, so screens read them straight
     * from here.
     */
    public static SharedPreferences AppsPrefs, RoutePrefs, ConnType, gdprPrefs, ratePrefs, versionPrefs;
    public static String currentType;
    public static Country currentCountry;
    /**
     * True while an engine is connecting or connected, as MainActivity.showState sets it.
     */
    public static boolean connectState;
    /**
     * Milliseconds since the epoch when the last session connected; 0 before any.
     */
    public static long connectionTime;
    // Filled in place, as the adapters keep them by reference.
    public static List<Country> sListA, sListB;
    public static ImageLoader mImageLoader;

    /** The server list as the server sends it. */
    static class ServerList {
        /**
         * Gson fills fields by name, so a body without "available" leaves 0.
         */
        int available;
        List<Country> servers;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        AppsPrefs = getSharedPreferences("AppsPrefs", MODE_PRIVATE);
        RoutePrefs = getSharedPreferences("RoutePrefs", MODE_PRIVATE);
        ConnType = getSharedPreferences("ConnType", MODE_PRIVATE);
        gdprPrefs = getSharedPreferences("gdprPrefs", MODE_PRIVATE);
        ratePrefs = getSharedPreferences("ratePrefs", MODE_PRIVATE);
        versionPrefs = getSharedPreferences("versionPrefs", MODE_PRIVATE);
        // Type B unless A is stored, as FragmentConnection's defaults.
        currentType = ConnType.getBoolean("type_a", false) ? "A" : "B";
        // Reset on every onCreate, so a second call starts from the stored preferences with no
        // server chosen and empty lists.
        currentCountry = null;
        connectState = false;
        connectionTime = 0;
        sListA = new ArrayList<>();
        sListB = new ArrayList<>();
        mImageLoader = new ImageLoader();
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(getString(R.string.metrica_api_key)).build());
        // The lists fill later, when the fetch returns.
        UpdateList();
    }

    /**
     * Fetches the server list off the main thread, then fills the lists by type on the main thread.
     * When the fetch fails, the lists stay as they were.
     */
    public static void UpdateList() {
        // Read on the calling thread; the network work below runs on a new thread, as Android
        // forbids it on the main one.
        final String url = mContext.getString(R.string.servers_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Reader reader = new InputStreamReader(new URL(url).openStream(), "UTF-8")) {
                    final ServerList list = new Gson().fromJson(reader, ServerList.class);
                    // A body without a server list leaves the lists as they were.
                    if (list == null || list.servers == null) return;
                    // Posted to the main looper, so the lists change on the thread where adapters
                    // and fragments read them.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fill(list);
                        }
                    });
                } catch (Exception e) {
                    Log.d("UpdateList", url, e);
                }
            }
        }).start();
    }

    private static void fill(ServerList list) {
        // Cleared and refilled rather than replaced; a server whose type is neither A nor B lands
        // in no list.
        sListA.clear();
        sListB.clear();
        for (Country country : list.servers) {
            if ("A".equals(country.type)) sListA.add(country);
            if ("B".equals(country.type)) sListB.add(country);
        }
        versionPrefs.edit().putInt("available", list.available).apply();
        // A server already chosen is kept across refreshes; otherwise one is drawn from the
        // current type's new list, or none is chosen if that list is empty.
        if (currentCountry == null) {
            new countryUpdate().selectRandomCountry();
        }
        // With no activity yet, the main screen reads the filled lists when it is first built.
        if (MainActivity.instance != null) {
            MainActivity.instance.showList();
        }
    }
}
