package com.galberia.yeyochily;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services the way Android does for the tests: each service the app starts gets
 * its intents in order, one instance a class, while the main looper runs. Also serves audio
 * over HTTP on 127.0.0.1 and records the app's local broadcasts.
 */
final class AppHarness {
    /**
     * 20000 bytes, more than two 8192-byte reads, so a download loops several times.
     */
    static final byte[] AUDIO = new byte[20000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            // (byte) i wraps: byte 300 holds 44. A copied file compares byte for byte with AUDIO.
            AUDIO[i] = (byte) i;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, so await can find the controller from an intent's component.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private HttpServer server;
    private int startId;

    AppHarness() {
        // The support library's broadcast manager is a singleton that outlives a test's app
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Records the local broadcasts with these actions. */
    AppHarness listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // FileDownloader's broadcasts carry CATEGORY_DEFAULT; a filter must list every category an
        // intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    /** The running instance of the service, created as Android would on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<?> controller = services.get(serviceClass.getName());
        if (controller == null) {
            // Only created here; each start reaches it through await.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
            // A client that binds gets this instance's binder
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, serviceClass), controller.get().onBind(null));
        }
        return (T) controller.get();
    }

    void startService(Intent intent) {
        // Only records the intent; await delivers it.
        app.startService(intent);
    }

    /** Lets the app run until the condition holds; fails after ten seconds. */
    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; broadcasts: " + broadcasts);
            }
            // Drains every started intent each round, in the order they were started.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists a bind among them too; the app's binds carry no action or extras
                if (intent.getAction() == null && intent.getExtras() == null) {
                    continue;
                }
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // A fresh startId per start, as Android gives.
                services.get(intent.getComponent().getClassName()).withIntent(intent)
                        .startCommand(0, ++startId);
            }
            // Delivers local broadcasts and other work posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives worker threads time between polls.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the first recorded broadcast with the action, and takes it. */
    Intent awaitBroadcast(String action) {
        // An array, as the lambda may capture only effectively final locals.
        Intent[] found = new Intent[1];
        await(action, () -> {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    // The loop returns right after, so removing during iteration throws no
                    // ConcurrentModificationException.
                    broadcasts.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * An HTTP server on 127.0.0.1: a name with "missing" in it is 404, *.html a text/html page,
     * and anything else AUDIO as audio/mpeg. Returns the URL of the name.
     */
    String url(String name) throws IOException {
        if (server == null) {
            // Port 0 picks a free port; url reads it back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = path.endsWith(".html") ? "<html></html>".getBytes("UTF-8") : AUDIO;
                if (!path.contains("missing")) {
                    // A name ending neither .html nor .mp3 sends AUDIO labelled text/html.
                    exchange.getResponseHeaders().set("Content-Type",
                            path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
                    // The length is known, so Content-Length is sent and the download's total is
                    // 20000.
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                } else {
                    // -1 means no body; close ends the exchange, as no body stream is opened.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void stop() {
        if (server != null) {
            // Zero: stops at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
