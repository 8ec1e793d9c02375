/*
 * Stand-in for the proxy VPN engine (type B): the engine is native code and a device tunnel, not
 * rebuilt here. A bound service with a local binder. connect() keeps the server and the apps to
 * route (null: all apps) for a look and goes to Connecting, then Connected; disconnect() goes to
 * Stopping, then Stopped. The listener hears each change on the main thread.
 */
package org.proxyvpn;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

public class ProxyVpnService extends Service {

    public enum State { Idle, Connecting, Connected, Stopping, Stopped }

    public interface StateListener {
        void onStateChanged(State state);
    }

    public class LocalBinder extends Binder {
        public ProxyVpnService getService() {
            return ProxyVpnService.this;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StateListener listener;
    private State state = State.Idle;
    public String host, password, method;
    public int port;
    public List<String> apps;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public State getState() {
        return state;
    }

    public void connect(String host, int port, String password, String method, List<String> apps) {
        this.host = host;
        this.port = port;
        this.password = password;
        this.method = method;
        this.apps = apps;
        setState(State.Connecting);
        later(State.Connected);
    }

    public void disconnect() {
        setState(State.Stopping);
        later(State.Stopped);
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
        if (listener != null) {
            listener.onStateChanged(next);
        }
    }
}
