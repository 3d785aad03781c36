/*
 * Runs the same checks against each of three playlist managers. Each manager is supplied as an
 * action prefix plus method references for building the load intent, reading the stored status and
 * setting the in-memory playlist. expect clears the collected broadcasts, starts a request through
 * the application, pumps until a broadcast arrives, then checks its action, its STATUS extra and
 * the stored status. The cases are stale, missing and corrupt files, a cancel ahead of a load,
 * expanding without a playlist, and saving without a file name.
 */
package com.teldedor.lagust12;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The three playlist managers' error and cancel paths, and the status each stores.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String EXTRA = "com.teldedor.lagust12.PlaylistManager.extra.";

    /**
     * {0} names each run after the manager's class name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row lists the name, prefix, load-intent factory, status reader and playlist setter,
        // in the constructor's order.
        return Arrays.asList(new Object[][] {
            { "AudioplayerPlaylistManager", AudioplayerPlaylistManager.getActionPrefix(),
                (BiFunction<Context, String, Intent>) AudioplayerPlaylistManager::createLoadIntent,
                (Function<ContextWrapper, PlaylistStatus>) AudioplayerPlaylistManager::getStatus,
                (Consumer<Playlist>) AudioplayerPlaylistManager::setLoadedPlaylist },
            { "Audioplayer_1596207812_8b740e30cf_PlaylistManager", Audioplayer_1596207812_8b740e30cf_PlaylistManager.getPrefix(),
                (BiFunction<Context, String, Intent>) Audioplayer_1596207812_8b740e30cf_PlaylistManager::createLoadIntent,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1596207812_8b740e30cf_PlaylistManager::readStatus,
                (Consumer<Playlist>) Audioplayer_1596207812_8b740e30cf_PlaylistManager::setSharedPlaylist },
            { "Audioplayer_1596207636_9be7842900_PlaylistManager", Audioplayer_1596207636_9be7842900_PlaylistManager.getActionPrefix(),
                (BiFunction<Context, String, Intent>) Audioplayer_1596207636_9be7842900_PlaylistManager::createLoadIntent,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1596207636_9be7842900_PlaylistManager::readStatus,
                (Consumer<Playlist>) Audioplayer_1596207636_9be7842900_PlaylistManager::setCurrentPlaylist },
        });
    }

    /**
     * The runner builds a new instance for each test and manager, so Host resets static state
     * every time.
     */
    private final Host host = new Host();
    private final String prefix;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Function<ContextWrapper, PlaylistStatus> storedStatus;
    private final Consumer<Playlist> setPlaylist;
    private final List<Intent> broadcasts;

    public PlaylistManagersTest(String name, String prefix, BiFunction<Context, String, Intent> loadIntent,
                                Function<ContextWrapper, PlaylistStatus> storedStatus, Consumer<Playlist> setPlaylist) {
        this.prefix = prefix;
        this.loadIntent = loadIntent;
        this.storedStatus = storedStatus;
        this.setPlaylist = setPlaylist;
        // Only the ERROR and PLAYLIST_NOT_LOADED broadcasts are collected, so the first entry is
        // the request's failure report.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        broadcasts = host.collect(filter);
    }

    /** Starts the request and checks the broadcast it ends in, its status and the stored one. */
    private void expect(Intent request, String broadcast, PlaylistStatus status) {
        // Cleared so that entry 0 belongs to this request alone.
        broadcasts.clear();
        host.app.startService(request);
        host.runUntil(() -> !broadcasts.isEmpty());
        assertEquals(prefix + "broadcast." + broadcast, broadcasts.get(0).getAction());
        assertEquals(status.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The status is stored as well as broadcast, and both must agree.
        assertEquals(status, storedStatus.apply(host.app));
    }

    @Test
    public void loadReportsAStaleCorruptOrMissingFileAndACancel() throws Exception {
        new Playlist.PlaylistFile(new Playlist("list", "List")).save(host.app, "list.playlist");
        // Sleeping 20 ms makes the file older than the 1 ms maximum age passed below, so the load
        // reports STALE.
        Thread.sleep(20);
        expect(loadIntent.apply(host.app, "list.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L),
                "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        expect(loadIntent.apply(host.app, "missing.playlist"), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        try (OutputStream out = host.app.openFileOutput("corrupt.playlist", Context.MODE_PRIVATE)) {
            // Truncated JSON, so parsing the file fails and the load reports ERROR_LOADING.
            out.write("{\"id\": ".getBytes("UTF-8"));
        }
        expect(loadIntent.apply(host.app, "corrupt.playlist"), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // The cancel is only queued here. runUntil starts queued intents in order, so the cancel
        // reaches the manager before the load that follows, which then ends as CANCELLED_LOADING.
        host.app.startService(loadIntent.apply(host.app, "list.playlist").setAction(prefix + "action.CANCEL"));
        expect(loadIntent.apply(host.app, "list.playlist"), "ERROR", PlaylistStatus.CANCELLED_LOADING);
    }

    @Test
    public void expandWithoutAPlaylistAndSaveWithoutAFileNameFail() {
        // With no playlist in memory, EXPAND has nothing to work on and must fail.
        setPlaylist.accept(null);
        expect(loadIntent.apply(host.app, "list.playlist").setAction(prefix + "action.EXPAND"),
                "ERROR", PlaylistStatus.ERROR_EXPANDING);
        setPlaylist.accept(new Playlist("list", "List"));
        // The load intent serves only to obtain the component; the SAVE intent carries no file
        // name extra.
        expect(new Intent(prefix + "action.SAVE").setComponent(loadIntent.apply(host.app, "").getComponent()),
                "ERROR", PlaylistStatus.ERROR_SAVING);
    }
}
