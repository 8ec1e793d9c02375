/*
 * Drives the app under Robolectric against Host's served list and checks the stored lists, the
 * saved available version and what the screens show. Host.serve() runs once for the class. Each
 * test calls Host.start() and may set Host.listBody to change what later list requests return, and
 * it waits on Host.listRequests when it needs a refetch to arrive. StrongSwanApplication keeps the
 * lists, the current server and the version prefs in static fields, so each check reads the result
 * of the latest fetch.
 */
package com.gallarel.two.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallarel.two.vpn.fragments.FragmentCountry;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.proxyvpn.ProxyVpnService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.logic.StrongSwanApplication;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    @BeforeClass
    public static void server() throws Exception {
        Host.serve();
    }

    @After
    public void served() {
        // Clears the override so the next test's fetches get Host's default body, which gives the
        // two servers of each type that the first test expects.
        Host.listBody = null;
    }

    @Test
    public void startShowsMainScreenWithServedServer() throws Exception {
        MainActivity activity = Host.start();
        // Host's default body yields two servers of each type and an available version of 23,
        // saved under "available".
        assertEquals(2, StrongSwanApplication.sListA.size());
        assertEquals(2, StrongSwanApplication.sListB.size());
        Country country = StrongSwanApplication.currentCountry;
        assertTrue(StrongSwanApplication.sListB.contains(country));
        // The connect button shows the chosen server as its country, a newline, then its city.
        assertEquals(country.country + "\n" + country.city, ((TextView) activity.findViewById(R.id.main_connect_button_text)).getText().toString());
        assertEquals(23, StrongSwanApplication.versionPrefs.getInt("available", 0));
    }

    @Test
    public void newerAvailableVersionShowsUpdateText() throws Exception {
        MainActivity activity = Host.start();
        // Available 24 is newer than the 23 saved at start, and the empty servers array gives an
        // easy sign that this body was applied; the fetch ends off the test thread, hence the
        // wait.
        Host.listBody = "{\"available\": 24, \"servers\": []}";
        StrongSwanApplication.UpdateList();
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StrongSwanApplication.sListB.isEmpty();
            }
        });
        assertEquals(24, StrongSwanApplication.versionPrefs.getInt("available", 0));
        // Once 24 is saved, the second line of the connect button shows the update prompt.
        assertEquals(activity.getString(R.string.main_update_text), ((TextView) activity.findViewById(R.id.main_connect_button_text2)).getText().toString());
    }

    @Test
    public void failedFetchKeepsListsAndAsksAgainWithoutServer() throws Exception {
        MainActivity activity = Host.start();
        // With no server chosen, each click shows the list error and fetches again instead of
        // acting.
        StrongSwanApplication.currentCountry = null;
        // One body is not JSON and the other lacks the servers array; the second carries available
        // 30, yet 23 stays saved below, so a body without servers is rejected whole.
        String[] bodies = {"not a list", "{\"available\": 30}"};
        int[] buttons = {R.id.main_button_geo, R.id.main_connect_button};
        for (int i = 0; i < 2; i++) {
            Host.listBody = bodies[i];
            final int asked = Host.listRequests;
            activity.findViewById(buttons[i]).performClick();
            // The toast is checked right after the click, before any refetch ends, so the click
            // itself raises it.
            assertEquals(activity.getString(R.string.error_servers_list), ShadowToast.getTextOfLatestToast());
            Host.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Host.listRequests > asked;
                }
            });
            // The count rises when the request arrives, before its reply is handled, so the pause
            // lets the failed reply land before idling.
            Thread.sleep(200);
            Host.idle();
        }
        assertEquals(2, StrongSwanApplication.sListA.size());
        assertEquals(2, StrongSwanApplication.sListB.size());
        assertEquals(23, StrongSwanApplication.versionPrefs.getInt("available", 0));
        assertNull(StrongSwanApplication.currentCountry);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Main"));
    }

    @Test
    public void serversScreenListsCurrentTypeAndTapConnects() throws Exception {
        final MainActivity activity = Host.start();
        activity.findViewById(R.id.main_button_geo).performClick();
        Host.idle();
        final RecyclerView list = activity.findViewById(R.id.recyclerView);
        // One row per type B server, so the screen lists the current type's servers.
        assertEquals(StrongSwanApplication.sListB.size(), list.getChildCount());
        // Row icons load asynchronously, so the test waits for row 1's image before reading it.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) list.getChildAt(1).findViewById(R.id.image)).getDrawable() != null;
            }
        });
        View row = list.getChildAt(1);
        // Row 1 of the default list is Tokyo, Japan at load 20, shown as 20%.
        Country japan = StrongSwanApplication.sListB.get(1);
        assertEquals("Japan", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Tokyo", ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertEquals("20%", ((TextView) row.findViewById(R.id.load)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);

        row.findViewById(R.id.lyt_parent).performClick();
        Host.idle();
        assertEquals(japan, StrongSwanApplication.currentCountry);
        // The stub engine posts Connected to the main looper, so the state reads Connected only
        // once that posted step has run.
        assertEquals(ProxyVpnService.State.Connected, activity.getStateB());
        assertEquals("Japan\nTokyo", ((TextView) activity.findViewById(R.id.main_connect_button_text)).getText().toString());
    }

    @Test
    public void swipeAsksForListAgain() throws Exception {
        MainActivity activity = Host.start();
        activity.findViewById(R.id.main_button_geo).performClick();
        Host.idle();
        FragmentCountry servers = (FragmentCountry) activity.getSupportFragmentManager().findFragmentByTag("CountryList");
        final int asked = Host.listRequests;
        // Calls the swipe-to-refresh callback directly and waits for the list request it sends.
        servers.onRefresh();
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.listRequests > asked;
            }
        });
        Host.idle();
        // listBody is null here, so the refetch gets the default two servers of the current type.
        assertEquals(2, servers.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void loadColourRangesMeetAtTheirEdges() throws Exception {
        MainActivity activity = Host.start();
        // Edges of the colour bands: 50 is still success, 51 and 75 are warning, 76 takes the
        // disconnect colour, so the bands are up to 50, 51 to 75, and above 75.
        int[] loads = {50, 51, 75, 76};
        int[] colours = {R.color.success_text, R.color.warning_text, R.color.warning_text, R.color.disconnect};
        for (int i = 0; i < loads.length; i++) {
            Country country = new Country();
            country.load = loads[i];
            AdapterCountryList adapter = new AdapterCountryList(activity, Arrays.asList(country));
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, 0);
            assertEquals(activity.getResources().getColor(colours[i]), ((TextView) holder.itemView.findViewById(R.id.load)).getCurrentTextColor());
        }
    }
}
