/*
 * Tests AudioCacheService's download path through the local broadcasts it sends, against a local
 * HTTP server whose /slow/ responses pause mid-body until the gate opens. The constructor
 * registers a collector for four actions. last and ended read the newest broadcast and treat
 * anything but PROGRESS as final. The tests cover a full download with progress, a refused content
 * type, and a cancel during a paused transfer, checking the final file, the temp file and the
 * cache item's status.
 */
package com.teldedor.lagust12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * FileDownloader, started the way AudioCacheService starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.teldedor.lagust12.FileDownloader.broadcast.";
    private final Host host = new Host();
    /**
     * Host created and registered this service in its constructor, so the lookup here finds it.
     */
    private final AudioCacheService service = host.service(AudioCacheService.class);
    /**
     * A count of one makes /slow/ requests block after half the body until countDown.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final HttpServer server = Host.serveStubs(gate);
    private final List<Intent> broadcasts;

    public FileDownloaderTest() throws IOException {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED" }) {
            filter.addAction(BROADCAST + action);
        }
        broadcasts = host.collect(filter);
    }

    @After
    public void stopServer() {
        // Opens the gate before stopping, so a handler still blocked on a slow file can finish.
        gate.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent last() {
        // An empty Intent stands for no broadcast yet; its null action keeps ended false.
        return broadcasts.isEmpty() ? new Intent() : broadcasts.get(broadcasts.size() - 1);
    }

    private boolean ended() {
        // Ended means some broadcast arrived and the newest is not a PROGRESS one.
        return !BROADCAST.concat("PROGRESS").equals(last().getAction()) && last().getAction() != null;
    }

    @Test
    public void downloadsTheFileReportingProgress() throws IOException {
        String track = url("morning-c.ogg");
        service.downloadFile(track);
        host.runUntil(this::ended);
        String path = service.getFilePath(track);
        assertEquals(BROADCAST + "DOWNLOADED", last().getAction());
        assertEquals(path, last().getStringExtra("com.teldedor.lagust12.extra.TO_PATH"));
        byte[] expected = Files.readAllBytes(Paths.get("stubs/morning-c.ogg"));
        assertArrayEquals(expected, Files.readAllBytes(Paths.get(path)));
        // After success the temp file no longer exists, so only the final path holds the data.
        assertFalse(new File(service.getTempPath(track)).exists());

        // The second-to-last broadcast is the last progress report. It carries the full length
        // both as done and as total, which relies on the server sending Content-Length.
        Intent progress = broadcasts.get(broadcasts.size() - 2);
        assertEquals(BROADCAST + "PROGRESS", progress.getAction());
        assertEquals(expected.length, progress.getLongExtra("com.teldedor.lagust12.extra.PROGRESS_BYTES", 0));
        assertEquals(expected.length, progress.getLongExtra("com.teldedor.lagust12.extra.TOTAL_BYTES", 0));
        assertTrue(service.hasFile(track));
    }

    @Test
    public void refusesAnUnacceptableMimeType() {
        String page = url("tracks.txt");
        service.downloadFile(page);
        host.runUntil(this::ended);
        assertEquals(BROADCAST + "ERROR", last().getAction());
        // tracks.txt is served as text/html, and the error message must name that type.
        assertTrue(last().getStringExtra("com.teldedor.lagust12.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(page)).exists());
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
    }

    @Test
    public void cancelStopsTheDownloadInProgress() {
        String track = url("slow/evening-sweep.ogg");
        service.downloadFile(track);
        // The first PROGRESS comes once the server has flushed half the body and is blocked on the
        // gate.
        host.runUntil(() -> BROADCAST.concat("PROGRESS").equals(last().getAction()));
        service.cancelDownload(track);
        // A condition that is already true runs the looper and the queued services once, so the
        // cancel is handled before the gate opens.
        host.runUntil(() -> true);
        // Releasing the gate lets the rest of the body arrive, yet the download must still end as
        // CANCELLED rather than DOWNLOADED.
        gate.countDown();
        host.runUntil(this::ended);
        assertEquals(BROADCAST + "CANCELLED", last().getAction());
        assertFalse(new File(service.getFilePath(track)).exists());
        assertFalse(new File(service.getTempPath(track)).exists());
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(track).status);
    }
}
