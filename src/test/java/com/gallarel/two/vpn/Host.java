/*
 * Serves the app's HTTP requests and binds its engines for the tests. serve starts one HTTP server
 * per JVM, and start resets the permission result, registers fresh engine services for binding and
 * launches MainActivity. idle and waitFor run the queued main-thread work. Tests call serve from
 * @BeforeClass and start at the top of each test. listRequests and listBody are static and these
 * methods don't reset them, so tests compare against a value read beforehand.
 */
package com.gallarel.two.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.proxyvpn.ProxyVpnService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.StrongSwanApplication;
import org.strongswan.android.logic.VpnStateService;

/**
 * Plays the parts that Android and the server-list server play for the app under Robolectric:
 * serves stubs/server over HTTP on the port that servers_url names, hands bindService the engine
 * stand-ins' binders and starts MainActivity as the launcher does.
 */
public class Host {

    /** How many times servers.json was asked for. */
    public static int listRequests;
    /** When set, served in place of servers.json. */
    public static String listBody;
    /**
     * Replaced on every start, so each test talks to fresh engines.
     */
    public static VpnStateService engineA;
    public static ProxyVpnService engineB;
    private static HttpServer server;

    /** From @BeforeClass on, before the app starts: read from the resource file, as no app runs yet. */
    public static void serve() throws IOException {
        // One server per JVM: both test classes call serve, and the port can be bound only once.
        if (server != null) return;
        // The path is resolved against the working directory.
        String strings = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), "UTF-8");
        // Takes the text between the servers_url attribute and the next tag.
        Matcher servers = Pattern.compile("\"servers_url\">([^<]*)<").matcher(strings);
        servers.find();
        URL url = new URL(servers.group(1));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The request path picks a file under stubs/server, so /servers.json maps to
                // stubs/server/servers.json.
                File file = new File("stubs/server" + exchange.getRequestURI().getPath());
                boolean list = file.getName().equals("servers.json");
                if (list) listRequests++;
                // servers.json is counted and replaced by listBody when that is set; other files
                // are served as stored; a missing file gets 404 with length -1, meaning no body.
                byte[] body = list && listBody != null ? listBody.getBytes("UTF-8") : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * Starts the app at its launcher activity, with both engines' binders handed to bindService and
     * the VPN permission granted before, and waits for the server list.
     */
    public static MainActivity start() throws Exception {
        // A null prepare result counts as permission already granted, so connects go straight
        // through.
        ShadowVpnService.setPrepareResult(null);
        engineA = bind(VpnStateService.class);
        engineB = bind(ProxyVpnService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until fill has chosen a server, that is, until the list was fetched and posted to
        // the main looper.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StrongSwanApplication.currentCountry != null;
            }
        });
        return activity;
    }

    private static <T extends Service> T bind(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(type);
        // From now on, bindService with an Intent for this class delivers this service's binder,
        // which MainActivity's connections cast to the engine's LocalBinder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), service.onBind(null));
        return service;
    }

    public static void idle() {
        // Runs every task queued on the main looper up to now, such as posts from fetch threads
        // and engine reports.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done says so, for five seconds at most. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // 500 rounds of 10 ms give the five seconds; on timeout it simply returns, so callers
        // assert afterwards.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
