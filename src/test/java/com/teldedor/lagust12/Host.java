/*
 * Each Host resets static app state, creates AudioCacheService, registers its binder for binds,
 * and keeps service controllers keyed by component. runUntil is the pump: it idles the main
 * looper, starts each queued service intent through start, and polls a condition every 10 ms up to
 * a ten-second limit. collect gathers local broadcasts into a list the tests read. serveStubs runs
 * an HTTP server whose handler sends each body in two halves, so a latch can hold back the second.
 */
package com.teldedor.lagust12;

import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out, for the tests and the start command: creates each
 * started service and hands it its intent, connects the bound AudioCacheService, and plays audio
 * as a device would (each track lasts a second).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by component, so a later start for the same service reuses its controller and reaches
     * the same instance.
     */
    final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each start, so the first startCommand gets id 1 and each later one a new
     * id.
     */
    private int startId;

    Host() {
        // A new process: the app's static state starts empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        AudioplayerPlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1596207812_8b740e30cf_PlaylistManager.setSharedPlaylist(null);
        Audioplayer_1596207636_9be7842900_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        // MediaInfo's second argument, 0, means players prepare without delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        // Only created, never started; callers reach it through bindService.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(cache, controller);
        // Every bindService for this component receives the binder this instance returned.
        shadowOf(app).setComponentNameAndServiceForBindService(cache, controller.get().onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(new ComponentName(app, type));
        // Returns null for a service type that was never created.
        return controller != null ? (T) controller.get() : null;
    }

    /**
     * Collects, in order, the local broadcasts of the filter's actions in the app's default category.
     */
    List<Intent> collect(IntentFilter filter) {
        List<Intent> received = new ArrayList<>();
        // An intent matches a filter only if the filter holds all of its categories, so adding
        // DEFAULT lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills as the main looper delivers broadcasts, so tests read it after runUntil.
        return received;
    }

    /**
     * Runs the main looper and every started service until done holds; fails after ten seconds.
     */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each start can queue further service intents, and this inner loop picks them up in
            // the same pass.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists a bind among the started services too.
                if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                    continue;
                }
                start(intent);
                // Idling after each start lets that command's posted work run before the next
                // intent is started.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Checked only after the looper and the services have run, so the condition sees their
            // effects.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The pause gives background work such as HTTP transfers time to progress between
                // polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // Creates the service on its first start from the class named in the intent's component.
        // An unknown class fails the test.
        ServiceController<? extends Service> controller = services.computeIfAbsent(intent.getComponent(), component -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // withIntent sets the service's intent before startCommand, which gets flags 0 and the
        // next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Serves stubs/ on 127.0.0.1 and an ephemeral port: .ogg files as audio/ogg, others as
     * text/html, anything missing as 404. Under /slow/ a file's second half waits for the gate.
     */
    static HttpServer serveStubs(CountDownLatch gate) throws IOException {
        // Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Strips the /slow/ prefix so both URLs serve the same file; /slow/evening-sweep.ogg
            // reads stubs/evening-sweep.ogg.
            Path file = Paths.get("stubs", path.replaceFirst("^/slow/", "/"));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".ogg") ? "audio/ogg" : "text/html");
                // The length is known upfront, so Content-Length is sent and clients can report a
                // total.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // For a 1001-byte file this writes bytes 0 to 499 and flushes them, so the
                    // client receives them before any wait, then writes the remaining 501.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    if (path.startsWith("/slow/")) {
                        gate.await();
                    }
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so an interrupted wait is rethrown
                    // wrapped in one.
                    throw new IOException(e);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
