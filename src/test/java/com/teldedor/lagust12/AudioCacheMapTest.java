/*
 * Checks AudioCacheMap's persistence and merging under Robolectric. A save and load round trip
 * keeps each entry's path, downloaded flag, status and progress. A save whose CancelFlag is
 * already cancelled leaves the earlier file intact. mergeFrom keeps this map's file for a URI both
 * maps hold, deletes the other map's copy, and takes the entries this map lacked.
 */
package com.teldedor.lagust12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric supplies the application Context whose files directory backs save and load.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void saveAndLoadKeepEveryEntry() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("http://host/a.ogg", "/music/a.ogg");
        map.setDownloaded("http://host/a.ogg", true);
        map.setProgressAndStatus("http://host/a.ogg", 100, CacheItem.Status.DOWNLOADED);
        map.setProgressAndStatus("http://host/b.ogg", 40, CacheItem.Status.DOWNLOADING);
        map.save(context, "cache", new CancelFlag());

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "cache", new CancelFlag());
        CacheItem a = loaded.getItem("http://host/a.ogg");
        assertEquals("/music/a.ogg", a.path);
        assertTrue(a.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertEquals(100, a.progress);
        CacheItem b = loaded.getItem("http://host/b.ogg");
        // b was given only progress and status, so it loads with no path, and hasFile is false for
        // it.
        assertEquals(null, b.path);
        assertFalse(loaded.hasFile("http://host/b.ogg"));
        assertEquals(CacheItem.Status.DOWNLOADING, b.status);
        assertEquals(40, b.progress);

        // A missing cache file throws FileNotFoundException rather than leaving the map empty.
        assertThrows(FileNotFoundException.class, () -> loaded.load(context, "missing", new CancelFlag()));
    }

    @Test
    public void aCancelledSaveKeepsTheOldFile() throws IOException {
        AudioCacheMap old = new AudioCacheMap();
        old.setStatus("http://host/old.ogg", CacheItem.Status.QUEUED);
        old.save(context, "cache", new CancelFlag());

        AudioCacheMap newer = new AudioCacheMap();
        newer.setStatus("http://host/new.ogg", CacheItem.Status.QUEUED);
        CancelFlag cancelled = new CancelFlag();
        // The flag is cancelled before save starts, so the save must not replace the "cache" file
        // written just above.
        cancelled.cancel();
        newer.save(context, "cache", cancelled);

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "cache", new CancelFlag());
        assertTrue(loaded.contains("http://host/old.ogg"));
        assertFalse(loaded.contains("http://host/new.ogg"));
    }

    @Test
    public void mergeFromTakesMissingEntriesAndDeletesTheOthersDuplicateFile() throws IOException {
        File mine = new File(context.getFilesDir(), "mine.ogg");
        File theirs = new File(context.getFilesDir(), "theirs.ogg");
        // Both files must exist, so that the deletion of the other map's copy can be seen on disk.
        assertTrue(mine.createNewFile() && theirs.createNewFile());
        List<String> deleted = new ArrayList<>();
        // The callback records each call as "fromUri toPath success"; the test expects exactly one
        // call, for the other map's copy of a.ogg.
        AudioCacheMap map = new AudioCacheMap(4, (fromUri, toPath, success) -> deleted.add(fromUri + " " + toPath + " " + success));
        map.setPath("http://host/a.ogg", mine.getPath());
        map.setDownloaded("http://host/a.ogg", true);
        AudioCacheMap other = new AudioCacheMap();
        other.setPath("http://host/a.ogg", theirs.getPath());
        other.setDownloaded("http://host/a.ogg", true);
        other.setStatus("http://host/b.ogg", CacheItem.Status.ERROR);

        // a is in both maps with a downloaded file, while b is only in the other.
        map.mergeFrom(other);
        assertEquals(mine.getPath(), map.getPath("http://host/a.ogg"));
        assertTrue(mine.exists());
        // For a URI both maps hold, this map's file is kept and the other map's file is deleted.
        assertFalse(theirs.exists());
        assertEquals(List.of("http://host/a.ogg " + theirs.getPath() + " true"), deleted);
        // An entry only the other map had is taken over with its status.
        assertEquals(CacheItem.Status.ERROR, map.getStatus("http://host/b.ogg"));
    }
}
