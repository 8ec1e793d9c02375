/*
 * Checks the apps, connection, help and consent screens and the ping helper through the UI, with
 * each test starting the app through Host. Changes to packages, switches and dialogs are made on
 * the activity and then read back from the shared preferences and the engines. Each test therefore
 * asserts both what is shown and what is stored.
 */
package com.gallarel.two.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.proxyvpn.ProxyVpnService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.strongswan.android.logic.StrongSwanApplication;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @BeforeClass
    public static void server() throws Exception {
        Host.serve();
    }

    /**
     * Registers a package with Robolectric's package manager; flags carries FLAG_SYSTEM to mark a
     * system app.
     */
    private static void install(MainActivity activity, String name, int flags) {
        PackageInfo app = new PackageInfo();
        app.packageName = name;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = name;
        app.applicationInfo.flags = flags;
        shadowOf(activity.getPackageManager()).installPackage(app);
    }

    /**
     * Reads the description text of one visible row.
     */
    private static String rowText(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.description)).getText().toString();
    }

    @Test
    public void appsScreenChoosesUserAppsAndRoutesThemOnLeaving() throws Exception {
        MainActivity activity = Host.start();
        install(activity, "com.example.notes", 0);
        install(activity, "com.android.settings", ApplicationInfo.FLAG_SYSTEM);
        install(activity, "com.android.chrome", ApplicationInfo.FLAG_SYSTEM);
        // Connects engine B first, so the test can see that leaving the apps screen reconnects it.
        activity.findViewById(R.id.main_connect_button).performClick();
        Host.idle();
        activity.findViewById(R.id.main_button_apps).performClick();
        Host.idle();
        RecyclerView list = activity.findViewById(R.id.recyclerViewApps);
        // Of the three installed packages the list shows two, the user app and com.android.chrome,
        // but not com.android.settings; their order isn't fixed, so the notes row is located
        // first.
        assertEquals(2, list.getChildCount());
        int notes = rowText(list, 0).equals("com.example.notes") ? 0 : 1;
        assertEquals("com.android.chrome", rowText(list, 1 - notes));
        // While route_enabled is checked every app is routed, the list is dimmed to half alpha and
        // a tap stores nothing.
        assertEquals(0.5f, list.getAlpha(), 0);
        list.getChildAt(notes).performClick();
        assertFalse(StrongSwanApplication.AppsPrefs.getBoolean("com.example.notes", false));

        ((CheckBox) activity.findViewById(R.id.route_enabled)).setChecked(false);
        // Once route_enabled is unchecked, the list returns to full alpha and a tap enables the
        // app.
        assertEquals(1f, list.getAlpha(), 0);
        list.getChildAt(notes).performClick();
        assertTrue(StrongSwanApplication.AppsPrefs.getBoolean("com.example.notes", false));
        // Going back reconnects engine B with only the enabled package, and it ends connected.
        activity.onBackPressed();
        Host.idle();
        assertEquals(Arrays.asList("com.example.notes"), Host.engineB.apps);
        assertEquals(ProxyVpnService.State.Connected, Host.engineB.getState());
        assertEquals(activity.getString(R.string.btn_connected), ((TextView) activity.findViewById(R.id.main_connect_button)).getText().toString());

        activity.findViewById(R.id.main_button_apps).performClick();
        Host.idle();
        list = activity.findViewById(R.id.recyclerViewApps);
        // On a second visit the enabled row is drawn in the enable_app colour.
        ColorDrawable highlight = (ColorDrawable) list.getChildAt(notes).getBackground();
        assertEquals(activity.getResources().getColor(R.color.enable_app), highlight.getColor());
    }

    @Test
    public void connectionScreenKeepsOneTypeAndSwitchesEngine() throws Exception {
        MainActivity activity = Host.start();
        activity.findViewById(R.id.main_connect_button).performClick();
        activity.findViewById(R.id.main_button_connection).performClick();
        Host.idle();
        SwitchCompat a = activity.findViewById(R.id.switch_type_a);
        SwitchCompat b = activity.findViewById(R.id.switch_type_b);
        // Unchecking the only chosen type is refused, so type B stays on.
        b.setChecked(false);
        assertTrue(b.isChecked());
        assertFalse(a.isChecked());

        // Choosing A unchecks B and stores both flags. It also switches currentType and the server
        // to type A, stops engine B, clears the connected state and moves the binding from B to A.
        a.setChecked(true);
        Host.idle();
        assertFalse(b.isChecked());
        assertTrue(StrongSwanApplication.ConnType.getBoolean("type_a", false));
        assertFalse(StrongSwanApplication.ConnType.getBoolean("type_b", true));
        assertEquals("A", StrongSwanApplication.currentType);
        assertEquals("A", StrongSwanApplication.currentCountry.type);
        assertEquals(ProxyVpnService.State.Stopped, Host.engineB.getState());
        assertFalse(StrongSwanApplication.connectState || activity.isConnectedVpn);
        assertEquals(ProxyVpnService.State.Idle, activity.getStateB());
        assertNotNull(activity.getServiceA());

        // The choice holds across a restart of the app.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("A", StrongSwanApplication.currentType);
        activity = Host.start();
        assertNotNull(activity.getServiceA());
        activity.findViewById(R.id.main_button_geo).performClick();
        Host.idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The geo screen lists type A servers in list order.
        assertEquals(StrongSwanApplication.sListA.get(0).city, ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void helpOpensFromOptionsMenu() throws Exception {
        MainActivity activity = Host.start();
        RoboMenu menu = new RoboMenu(activity);
        // The menu has one item, and selecting it shows the help fragment with its title and text.
        activity.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        activity.onOptionsItemSelected(menu.getItem(0));
        Host.idle();
        assertEquals(activity.getString(R.string.menu_help), activity.getTitle().toString());
        assertEquals(activity.getString(R.string.help_text), ((TextView) activity.findViewById(R.id.help_text)).getText().toString());
    }

    @Test
    public void consentFormShowsUntilAnswered() throws Exception {
        Host.start();
        // Cancelling the form stores no answer.
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        form.cancel();
        assertFalse(StrongSwanApplication.gdprPrefs.contains("answered"));

        // So the next start shows a new form.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(form, again);
        // Accepting stores PERSONALIZED and answered.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(StrongSwanApplication.gdprPrefs.getBoolean("PERSONALIZED", false));
        assertTrue(StrongSwanApplication.gdprPrefs.getBoolean("answered", false));

        // After that, a start opens no dialog, so the latest one is still the accepted form.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(again, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void pingTimesAnsweringHostAndGivesUpOnUnknownName() {
        // Loopback answers in under 1000, while a name under .invalid never resolves and yields
        // exactly 1000.
        assertTrue(new Ping().ping("127.0.0.1") < 1000);
        assertEquals(1000f, new Ping().ping("no-such-host.invalid"), 0);
    }
}
