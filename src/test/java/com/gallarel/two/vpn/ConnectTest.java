/*
 * Drives MainActivity end to end under Robolectric, with Host serving the server list and handing
 * out both engines. The tests check that each engine gets the chosen server's settings and that
 * the main button follows the engine's reports. Host.idle runs the queued main-looper work between
 * steps, so an assertion made before it sees the state from before the engine's callback. A third
 * test checks when the rating prompt appears after a session ends.
 */
package com.gallarel.two.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.gallarel.two.vpn.Connection.Connect;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.proxyvpn.ProxyVpnService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.StrongSwanApplication;
import org.strongswan.android.logic.VpnStateService;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * One minute in milliseconds; the session lengths below are built from it.
     */
    private static final long MINUTE = 60 * 1000;

    @BeforeClass
    public static void server() throws Exception {
        // The HTTP server must be up before the first app start fetches the list.
        Host.serve();
    }

    private static void assertButton(Activity activity, int text, int colour, int background) {
        TextView button = activity.findViewById(R.id.main_connect_button);
        assertEquals(activity.getString(text), button.getText().toString());
        assertEquals(activity.getResources().getColor(colour), button.getCurrentTextColor());
        // Compares the resource the background drawable was inflated from, for example
        // R.drawable.button_o while connecting.
        assertEquals(background, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void typeBAsksPermissionConnectsAndDisconnects() throws Exception {
        MainActivity activity = Host.start();
        // A non-null prepare result makes vpnAllowed ask for permission with request code 2, since
        // type B is the default.
        ShadowVpnService.setPrepareResult(new Intent("prepare"));
        activity.findViewById(R.id.main_connect_button).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("prepare", asked.getAction());
        // Cleared before the answer, so the connect repeated from onActivityResult passes
        // vpnAllowed.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        Country country = StrongSwanApplication.currentCountry;
        // apps is null because with nothing stored under "all" every app is routed.
        assertEquals(Arrays.asList(country.host, country.port, country.password, country.method, null),
                Arrays.asList(Host.engineB.host, Host.engineB.port, Host.engineB.password, Host.engineB.method, Host.engineB.apps));
        // Before idling, only the connecting report has been shown.
        assertButton(activity, R.string.btn_connecting, R.color.warning_text, R.drawable.button_o);
        assertTrue(StrongSwanApplication.connectState);
        Host.idle();
        assertButton(activity, R.string.btn_connected, R.color.material_green_700, R.drawable.button_g);
        assertTrue(activity.isConnectedVpn);
        // connected() stamped connectionTime within this minute.
        assertTrue(System.currentTimeMillis() - StrongSwanApplication.connectionTime < MINUTE);

        // A second press while connected asks the engine to stop.
        activity.findViewById(R.id.main_connect_button).performClick();
        Host.idle();
        assertButton(activity, R.string.btn_disconnected, R.color.disconnect, R.drawable.button);
        assertFalse(StrongSwanApplication.connectState);
        assertFalse(activity.isConnectedVpn);
        assertEquals(ProxyVpnService.State.Stopped, Host.engineB.getState());
    }

    @Test
    public void typeAFollowsConnect() throws Exception {
        MainActivity activity = Host.start();
        // Switches to type A on the connection screen, then goes back to the main screen.
        activity.findViewById(R.id.main_button_connection).performClick();
        Host.idle();
        ((SwitchCompat) activity.findViewById(R.id.switch_type_a)).setChecked(true);
        activity.onBackPressed();
        Host.idle();

        // Connect drives the engine of the current type, which is A here.
        Connect connect = new Connect();
        connect.connectVpn();
        Host.idle();
        Country country = StrongSwanApplication.currentCountry;
        assertEquals("A", country.type);
        assertEquals(Arrays.asList(country.host, country.user, country.password, null),
                Arrays.asList(Host.engineA.host, Host.engineA.user, Host.engineA.password, Host.engineA.apps));
        assertButton(activity, R.string.btn_connected, R.color.material_green_700, R.drawable.button_g);

        // A main screen made anew reads the engine's live state.
        activity.findViewById(R.id.main_button_apps).performClick();
        Host.idle();
        activity.onBackPressed();
        Host.idle();
        assertButton(activity, R.string.btn_connected, R.color.material_green_700, R.drawable.button_g);

        // A reconnect ends connected again.
        connect.reconnectVpn();
        Host.idle();
        assertEquals(VpnStateService.State.CONNECTED, Host.engineA.getState());
        connect.disconnectVpn();
        Host.idle();
        // The user-asked disconnect reaches the button only through engine A's listener.
        assertEquals(VpnStateService.State.DISABLED, Host.engineA.getState());
        assertButton(activity, R.string.btn_disconnected, R.color.disconnect, R.drawable.button);

        // Without a chosen server neither reconnect nor connect reaches the engine; each one shows
        // the list error and asks for the list again, so the request count rises by two.
        StrongSwanApplication.currentCountry = null;
        final int asked = Host.listRequests;
        connect.reconnectVpn();
        connect.connectVpn();
        assertEquals(VpnStateService.State.DISABLED, Host.engineA.getState());
        assertEquals(activity.getString(R.string.error_servers_list), ShadowToast.getTextOfLatestToast());
        // The fetches run on their own threads, so the count is polled rather than read at once.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.listRequests == asked + 2;
            }
        });
        assertEquals(asked + 2, Host.listRequests);
    }

    /**
     * Hides the prompt, backdates connectionTime to mimic a running session of the given length,
     * presses the connect button and reports whether the prompt appeared.
     */
    private static boolean ratePromptAfter(Activity activity, long session) {
        View rate = activity.findViewById(R.id.rate_layout);
        rate.setVisibility(View.GONE);
        StrongSwanApplication.connectState = true;
        StrongSwanApplication.connectionTime = System.currentTimeMillis() - session;
        activity.findViewById(R.id.main_connect_button).performClick();
        return rate.getVisibility() == View.VISIBLE;
    }

    @Test
    public void ratePromptFollowsSessionAndLaterTimes() throws Exception {
        MainActivity activity = Host.start();
        // Threshold: a session of 10 min 59 s is too short, and one of 11 min is enough.
        assertFalse(ratePromptAfter(activity, 10 * MINUTE + 59 * 1000));
        assertTrue(ratePromptAfter(activity, 11 * MINUTE));
        // Later stores its flag and hides the prompt.
        activity.findViewById(R.id.rate_button_later).performClick();
        assertTrue(StrongSwanApplication.ratePrefs.getBoolean("later", false));
        assertEquals(View.GONE, activity.findViewById(R.id.rate_layout).getVisibility());

        long now = System.currentTimeMillis();
        // At 24 h 59 min after Later the prompt stays away; at 25 h it returns, still only for
        // sessions of 11 minutes or more.
        StrongSwanApplication.ratePrefs.edit().putLong("later_ts", now - 24 * 60 * MINUTE - 59 * MINUTE).apply();
        assertFalse(ratePromptAfter(activity, 11 * MINUTE));
        StrongSwanApplication.ratePrefs.edit().putLong("later_ts", now - 25 * 60 * MINUTE).apply();
        assertFalse(ratePromptAfter(activity, 10 * MINUTE));
        assertTrue(ratePromptAfter(activity, 11 * MINUTE));

        // Yes stores its flag and opens the store page; after that even an hour-long session shows
        // no prompt.
        activity.findViewById(R.id.rate_button_yes).performClick();
        assertTrue(StrongSwanApplication.ratePrefs.getBoolean("yes", false));
        assertEquals("market://details?id=com.gallarel.two.vpn", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(ratePromptAfter(activity, 60 * MINUTE));

        // Never blocks the prompt by itself: with yes cleared, no prompt shows and no activity
        // starts.
        activity.findViewById(R.id.rate_button_never).performClick();
        assertTrue(StrongSwanApplication.ratePrefs.getBoolean("never", false));
        StrongSwanApplication.ratePrefs.edit().putBoolean("yes", false).apply();
        assertFalse(ratePromptAfter(activity, 60 * MINUTE));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
