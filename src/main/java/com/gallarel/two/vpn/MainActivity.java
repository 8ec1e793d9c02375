/*
 * Hosts the app's single screen, swapping fragments in mainFrame, and binds the VPN engine of the
 * stored type as a service that it drives through connect, disconnect and reconnect. A connect
 * first passes through VpnService.prepare. When Android still needs the user's consent, the server
 * waits in pending and the call is repeated from onActivityResult. Each engine reports back
 * through its listener, and stateChanged or onStateChanged turn that report into isConnectedVpn,
 * connectionTime, connectState and the main button's text, colour and background. The static
 * instance lets the list loader reach the activity to rebuild the server list.
 */
package com.gallarel.two.vpn;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gallarel.two.vpn.fragments.FragmentHelp;
import com.gallarel.two.vpn.fragments.FragmentMain;

import java.util.ArrayList;
import java.util.List;

import org.proxyvpn.ProxyVpnService;
import org.strongswan.android.logic.StrongSwanApplication;
import org.strongswan.android.logic.VpnStateService;

/**
 * Hosts the screens in mainFrame and runs the backend of the current type: A through
 * VpnStateService, B through ProxyVpnService.
 */
public class MainActivity extends AppCompatActivity implements VpnStateService.VpnStateListener, ProxyVpnService.StateListener {

    /**
     * Set on every onCreate and never cleared here, so it points at the newest activity; fill uses
     * it to rebuild the server list.
     */
    public static MainActivity instance;
    /**
     * True from the engine's connected report until stopped() runs.
     */
    public boolean isConnectedVpn = false;

    /**
     * Null until the binder arrives, and again after an unbind or a lost service.
     */
    private VpnStateService serviceA;
    private ProxyVpnService serviceB;
    // The server that waits for the VPN permission.
    private Country pending;

    /**
     * Once bound, the activity registers as listener, so engine A's changes reach stateChanged.
     */
    private final ServiceConnection connectionA = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceA = ((VpnStateService.LocalBinder) binder).getService();
            serviceA.registerListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceA = null;
        }
    };

    /**
     * Engine B keeps one listener, which unbindServiceB sets back to null.
     */
    private final ServiceConnection connectionB = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceB = ((ProxyVpnService.LocalBinder) binder).getService();
            serviceB.setListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceB = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        // On a recreate the fragment manager brings the old FragmentMain back itself, so adding
        // one here would stack a second.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainFrame, new FragmentMain(), "Main").commit();
        }
        // Only the engine of the stored type is bound; a type other than A or B binds none.
        if (StrongSwanApplication.currentType.equals("A")) bindServiceA();
        if (StrongSwanApplication.currentType.equals("B")) bindServiceB();
        // The consent dialog comes up on every start until the "answered" flag is stored.
        if (!StrongSwanApplication.gdprPrefs.getBoolean("answered", false)) {
            new ConfirmDialog().showConfirmDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        unbindServiceA();
        unbindServiceB();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.menu_help);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu holds one item, so any selection opens help.
        show(new FragmentHelp(), "Help");
        return true;
    }

    @Override
    public void onBackPressed() {
        // On the main screen back leaves as usual; from help or any other screen it returns to the
        // main screen instead.
        if (mainShown() != null) {
            super.onBackPressed();
        } else {
            show(new FragmentMain(), "Main");
        }
    }

    private void show(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.mainFrame, fragment, tag).commit();
    }

    private FragmentMain mainShown() {
        Fragment main = getSupportFragmentManager().findFragmentByTag("Main");
        // A tagged fragment without a view, such as a detached one, counts as not shown, so
        // callers skip button and list updates.
        return main != null && main.getView() != null ? (FragmentMain) main : null;
    }

    /** Builds the main screen's view again, so that it shows a newly loaded server list. */
    public void showList() {
        FragmentMain main = mainShown();
        if (main != null) {
            // Detach and attach rebuild the view, so onCreateView reads the refilled lists;
            // allowing state loss keeps a late network callback from throwing after the activity
            // has saved its state.
            getSupportFragmentManager().beginTransaction().detach(main).attach(main).commitAllowingStateLoss();
        }
    }

    public void bindServiceA() {
        bindService(new Intent(this, VpnStateService.class), connectionA, BIND_AUTO_CREATE);
    }

    public void unbindServiceA() {
        // Only a connection that delivered its service is unbound, as unbindService throws for a
        // connection that isn't bound.
        if (serviceA != null) {
            serviceA.unregisterListener(this);
            unbindService(connectionA);
            serviceA = null;
        }
    }

    public VpnStateService getServiceA() {
        return serviceA;
    }

    public void bindServiceB() {
        bindService(new Intent(this, ProxyVpnService.class), connectionB, BIND_AUTO_CREATE);
    }

    public void unbindServiceB() {
        if (serviceB != null) {
            serviceB.setListener(null);
            unbindService(connectionB);
            serviceB = null;
        }
    }

    public ProxyVpnService.State getStateB() {
        // Idle whenever engine B isn't bound, for example while type A is in use.
        return serviceB == null ? ProxyVpnService.State.Idle : serviceB.getState();
    }

    public void connectA(Country country) {
        // When the permission still has to be asked, nothing connects now and the same call runs
        // again from onActivityResult; with the engine not yet bound the call does nothing.
        if (vpnAllowed(country, 1) && serviceA != null) {
            serviceA.connect(country.host, country.user, country.password, routedApps());
        }
    }

    public void connectB(Country country) {
        if (vpnAllowed(country, 2) && serviceB != null) {
            serviceB.connect(country.host, country.port, country.password, country.method, routedApps());
        }
    }

    /**
     * userAsked is false where the app stops the engine in passing, to unbind it right after: it
     * then never hears the engine stop, so the state is cleared here.
     */
    public void disconnectA(boolean userAsked) {
        // With userAsked true, the stopped state arrives later through the listener.
        if (serviceA != null) serviceA.disconnect();
        if (!userAsked) stopped();
    }

    public void disconnectB(boolean userAsked) {
        if (serviceB != null) serviceB.disconnect();
        if (!userAsked) stopped();
    }

    public void reconnectA() {
        // The connect to the current server follows at once, without waiting for the engine's
        // stopped report.
        disconnectA(true);
        connectA(StrongSwanApplication.currentCountry);
    }

    public void reconnectB() {
        disconnectB(true);
        connectB(StrongSwanApplication.currentCountry);
    }

    // Asks for the VPN permission when Android wants it; the connect goes on in onActivityResult.
    private boolean vpnAllowed(Country country, int requestCode) {
        // A null result means the user has already granted this app VPN rights.
        Intent permission = VpnService.prepare(this);
        if (permission == null) return true;
        // One slot: a second request before the answer replaces the first server.
        pending = country;
        startActivityForResult(permission, requestCode);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a refusal nothing connects and the button keeps its state.
        if (resultCode != RESULT_OK) return;
        // The request code names the engine, 1 for A and 2 for B; the repeated connect now passes
        // vpnAllowed, because prepare returns null once the permission is granted.
        if (requestCode == 1) connectA(pending);
        if (requestCode == 2) connectB(pending);
    }

    // null routes all apps.
    private List<String> routedApps() {
        // With nothing stored, "all" defaults to true; otherwise the enabled packages are listed,
        // and an empty result is still returned as a list, not null.
        if (StrongSwanApplication.RoutePrefs.getBoolean("all", true)) return null;
        List<String> apps = new ArrayList<>();
        for (AppList app : AppList.getEnabled()) apps.add(app.getPkg());
        return apps;
    }

    @Override
    public void stateChanged() {
        // CONNECTED records the start time, sets isConnectedVpn and shows the connected button;
        // CONNECTING shows the connecting button; DISABLED clears both flags; any other state
        // shows the disconnected button and leaves isConnectedVpn as it was.
        VpnStateService.State state = serviceA.getState();
        if (state == VpnStateService.State.CONNECTED) connected();
        if (state == VpnStateService.State.DISABLED) stopped();
        else showState(state == VpnStateService.State.CONNECTING, state == VpnStateService.State.CONNECTED);
    }

    @Override
    public void onStateChanged(ProxyVpnService.State state) {
        // Same mapping for engine B with Connected, Connecting and Stopped; Idle and any other
        // state show the disconnected button.
        if (state == ProxyVpnService.State.Connected) connected();
        if (state == ProxyVpnService.State.Stopped) stopped();
        else showState(state == ProxyVpnService.State.Connecting, state == ProxyVpnService.State.Connected);
    }

    private void stopped() {
        isConnectedVpn = false;
        showState(false, false);
    }

    private void connected() {
        // The start time is stored statically, and the session length is measured from it.
        StrongSwanApplication.connectionTime = System.currentTimeMillis();
        isConnectedVpn = true;
    }

    // Sets connectState, and the main screen's button as FragmentMain.onCreateView does.
    private void showState(boolean connecting, boolean connected) {
        StrongSwanApplication.connectState = connecting || connected;
        FragmentMain main = mainShown();
        // Without a visible main screen only the flag changes; the screen picks up the state when
        // its view is built again.
        if (main == null) return;
        AppCompatButton button = main.getConnectButton();
        // connected wins over connecting: (false, true) gives material_green_700, button_g and
        // btn_connected; (true, false) gives warning_text, button_o and btn_connecting; (false,
        // false) gives disconnect, button and btn_disconnected.
        button.setTextColor(getResources().getColor(connected ? R.color.material_green_700 : connecting ? R.color.warning_text : R.color.disconnect));
        button.setBackgroundDrawable(getResources().getDrawable(connected ? R.drawable.button_g : connecting ? R.drawable.button_o : R.drawable.button));
        button.setText(connected ? R.string.btn_connected : connecting ? R.string.btn_connecting : R.string.btn_disconnected);
    }
}
