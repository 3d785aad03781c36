/*
 * Drives AudioCacheService under Robolectric through the Host helper, against a local HTTP stub
 * server that is handed the gate latch. The tests cover switching cache files, where the old one
 * is saved and the new one loaded, and merging another cache file into the current one. They also
 * cover downloading and then deleting a track. The last test covers a download that ends after its
 * cache file was switched away, which must be written into that file rather than the current one.
 * saved() reads a cache file back from disk, so the checks see what was written rather than what
 * the service holds in memory.
 */
package com.teldedor.lagust12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Host host = new Host();
    /**
     * JUnit creates a new instance for each test, so every test gets its own service, latch and
     * server.
     */
    private final AudioCacheService service = host.service(AudioCacheService.class);
    private final CountDownLatch gate = new CountDownLatch(1);
    private final HttpServer server = Host.serveStubs(gate);

    /**
     * The constructor declares IOException because serveStubs, called in a field initializer, can
     * throw it.
     */
    public AudioCacheServiceTest() throws IOException {
    }

    @After
    public void stopServer() {
        // The latch is released first so that nothing is left waiting on it when the server stops.
        gate.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The cache file as saved, or an empty map while there is none. */
    private AudioCacheMap saved(String name) {
        AudioCacheMap map = new AudioCacheMap();
        try {
            // A file that has not been saved yet throws here and leaves the map empty.
            map.load(host.app, name, new CancelFlag());
        } catch (IOException e) {
            // not saved yet
        }
        return map;
    }

    @Test
    public void selectingAnotherCacheFileSavesTheOldOneAndLoadsTheNew() throws IOException {
        AudioCacheMap other = new AudioCacheMap();
        other.setPath("http://host/b.ogg", "/music/b.ogg");
        other.setDownloaded("http://host/b.ogg", true);
        other.save(host.app, "b.cache", new CancelFlag());

        service.selectCache("a.cache");
        service.setItemStatus("http://host/a.ogg", CacheItem.Status.QUEUED);
        service.selectCache("b.cache");
        // runUntil waits until both switches are done: b.cache is loaded into the service and
        // a.cache is written with the queued entry.
        host.runUntil(() -> service.hasFile("http://host/b.ogg") && saved("a.cache").contains("http://host/a.ogg"));
        assertEquals(CacheItem.Status.QUEUED, saved("a.cache").getStatus("http://host/a.ogg"));
        assertEquals("/music/b.ogg", service.getFilePath("http://host/b.ogg"));
    }

    @Test
    public void mergeCacheTakesTheOtherFilesEntriesAndDeletesIt() throws IOException {
        AudioCacheMap other = new AudioCacheMap();
        other.setStatus("http://host/c.ogg", CacheItem.Status.ERROR);
        other.save(host.app, "other.cache", new CancelFlag());

        service.selectCache("main.cache");
        service.mergeCache("other.cache");
        host.runUntil(() -> service.getCacheItem("http://host/c.ogg").status == CacheItem.Status.ERROR
                && !host.app.getFileStreamPath("other.cache").exists());
        // After merging, the preference "notfound_" plus the merged file's name is true.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_other.cache", false));
    }

    @Test
    public void deleteCachedRemovesTheDownloadedFile() {
        String track = url("night-beep.ogg");
        assertTrue(service.downloadFile(track));
        host.runUntil(() -> service.hasFile(track));
        File file = new File(service.getFilePath(track));
        assertTrue(file.exists());
        // A request that starts no download leaves the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // A second request for a track already on disk returns true without putting the service in
        // the foreground, while an empty URI returns false.
        assertTrue(service.downloadFile(track));
        assertFalse(service.downloadFile(""));
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.deleteCached(track));
        host.runUntil(() -> !file.exists() && !service.hasFile(track));
        // After the delete, the entry remains with status READY, and deleting again returns false.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(track).status);
        assertFalse(service.deleteCached(track));
    }

    @Test
    public void aDownloadFinishedForAnotherCacheFileIsWrittenThereByTheUpdater() {
        String track = url("slow/night-pulse.ogg");
        service.selectCache("one.cache");
        service.downloadFile(track);
        // The slow/ download is still running when the cache is switched.
        host.runUntil(() -> service.getCacheItem(track).status == CacheItem.Status.DOWNLOADING);
        service.selectCache("two.cache");
        // The switch must first save one.cache with the track's entry in it.
        host.runUntil(() -> saved("one.cache").contains(track));

        // Releases the latch; the track must then be marked as having a file in one.cache and not
        // in the current two.cache.
        gate.countDown();
        host.runUntil(() -> saved("one.cache").hasFile(track));
        assertTrue(new File(saved("one.cache").getPath(track)).exists());
        assertFalse(service.hasFile(track));

        // The collector is registered before the start, so a SET_DOWNLOADED without extras must
        // give exactly one ERROR broadcast.
        List<Intent> errors = host.collect(new IntentFilter("com.teldedor.lagust12.AudioCacheUpdater.broadcast.ERROR"));
        host.app.startService(new Intent("com.teldedor.lagust12.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                host.app, AudioCacheUpdater.class));
        host.runUntil(() -> errors.size() == 1);
    }
}
