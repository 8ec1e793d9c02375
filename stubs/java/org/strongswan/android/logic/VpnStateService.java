/*
 * Stand-in for the IKEv2 VPN engine's state service: the engine is native code and a device
 * tunnel, not rebuilt here. A bound service with a local binder. connect() keeps the server and the
 * apps to route (null: all apps) for a look and goes to CONNECTING, then CONNECTED; disconnect()
 * goes to DISCONNECTING, then DISABLED. Listeners hear each change on the main thread.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service {

    public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final List<VpnStateListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private State state = State.DISABLED;
    public String host, user, password;
    public List<String> apps;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public void connect(String host, String user, String password, List<String> apps) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.apps = apps;
        setState(State.CONNECTING);
        // Reaches CONNECTED just by posting to the main looper with no tunnel behind it, where
        // strongSwan's service only reports CONNECTED once its native daemon has set up the
        // connection.
        later(State.CONNECTED);
    }

    public void disconnect() {
        setState(State.DISCONNECTING);
        later(State.DISABLED);
    }

    private void later(final State next) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(next);
            }
        });
    }

    private void setState(State next) {
        state = next;
        for (VpnStateListener listener : new ArrayList<>(listeners)) {
            listener.stateChanged();
        }
    }
}
