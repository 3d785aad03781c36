/*
 * Drives the three player screens under Robolectric against a local HTTP server that serveStubs
 * starts for each test instance, with Host pumping the main looper and any started services. open
 * sets up an activity and waits until its track list shows the expected number of rows. tap clicks
 * a row, checks that a ProgressDialog is showing, and waits for the dialog or toast that replaces
 * it. The tests check row texts and the status each playlist manager stores. They also check that
 * AudioService's static playlist is the very object the manager holds, and after a tap they check
 * the cached file, the media player's data source and the info text. The server stops after each
 * test.
 */
package com.teldedor.lagust12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreensTest {
    /**
     * Host's constructor clears the app's static playlist and broadcast state, so each test
     * instance starts the way a new process would.
     */
    private final Host host = new Host();
    /**
     * The latch starts at zero, so /slow/ paths never pause here. The server starts when the field
     * is initialised, which is why the constructor declares IOException.
     */
    private final HttpServer server = Host.serveStubs(new CountDownLatch(0));

    public AudioplayerScreensTest() throws IOException {
    }

    @After
    public void stopServer() {
        // A delay of zero closes the listener at once and releases this instance's ephemeral port.
        server.stop(0);
    }

    private String url(String name) {
        // The port is picked by the OS when the server binds, so each URL must be built from the
        // running server's address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, int tracks) {
        // setup() runs the activity through create, start and resume. The rows only appear once
        // runUntil has run the started services and the looper.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        RecyclerView list = controller.get().findViewById(R.id.tracks);
        // Waits for exactly this many child views. A list that never reaches the count fails after
        // the ten-second limit in runUntil.
        host.runUntil(() -> list.getChildCount() == tracks);
        return controller;
    }

    private static String text(RecyclerView list, int row, int id) {
        // getChildAt indexes laid-out child views, so row is a visible position, which matches the
        // adapter position only while the list is unscrolled.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps a track and waits for the dialog that follows the progress dialog. */
    private Dialog tap(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.tracks);
        list.getChildAt(row).performClick();
        // Checked before any looper run, so the click must show the progress dialog synchronously.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Stops once another dialog has replaced the progress one, or once a toast appears. In the
        // toast case the returned dialog is simply the latest one shown, and the third tap below
        // ignores it.
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || ShadowToast.getLatestToast() != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The expanded playlist is the one AudioService goes on through. */
    private static void assertPlayedOn(Playlist playlist) {
        // Reads AudioService's private static field by reflection. assertSame compares identity,
        // so an equal copy would fail.
        assertSame(playlist, ReflectionHelpers.getStaticField(AudioService.class, "currentPlaylist"));
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstOpenExpandsAndSavesThePlaylistAndASecondOpenListsItFromTheFile() {
        ActivityController<AudioplayerActivity> first = open(AudioplayerActivity.class, 2);
        RecyclerView list = first.get().findViewById(R.id.tracks);
        assertEquals("A above middle C", text(list, 0, android.R.id.text1));
        assertEquals("http://localhost:8000/morning-c.ogg", text(list, 1, android.R.id.text2));
        // Saving finishes after the rows render, so the test waits for SAVED on its own.
        host.runUntil(() -> AudioplayerPlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
        assertPlayedOn(AudioplayerPlaylistManager.getLoadedPlaylist());
        first.destroy();

        // Clearing the in-memory playlist makes the second open read the file the first open
        // wrote. The status FRESH shows it was read rather than rebuilt.
        AudioplayerPlaylistManager.setLoadedPlaylist(null);
        ActivityController<AudioplayerActivity> second = open(AudioplayerActivity.class, 2);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(host.app));
        assertEquals("High C", text(second.get().findViewById(R.id.tracks), 1, android.R.id.text1));
    }

    @Test
    public void tappingATrackDownloadsPlaysAndShowsItsInfoOrFallsBack() throws IOException {
        // Saves a playlist under the file name the main screen loads, with three served tracks:
        // one that exists, one the server answers with 404, and one whose cached metadata read
        // throws.
        Playlist playlist = new Playlist("Audioplayer_1596207561_15ff745d49", "Served");
        for (String name : new String[] { "morning-a.ogg", "gone.ogg", "morning-c.ogg" }) {
            AudioItem item = new AudioItem();
            item.title = name;
            item.path = url(name);
            item.description = "about " + name;
            playlist.items.add(item);
        }
        new Playlist.PlaylistFile(playlist).save(host.app, "Audioplayer_1596207561_15ff745d49.playlist");
        List<DataSource> played = new ArrayList<>();
        // Records every data source the MediaPlayer shadow is handed, in order, each reporting a
        // 1000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            played.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // createPath gives the cache location the downloader writes to for a URL, so metadata can
        // be keyed to that path before the file exists.
        String cached = new AudioCacheMap().createPath(url("morning-a.ogg"));
        ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        // Reading morning-c's cached file throws, which drives the toast branch on the third tap.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(new AudioCacheMap().createPath(url("morning-c.ogg"))),
                new IllegalArgumentException("unreadable"));
        Activity activity = open(AudioplayerActivity.class, 3).get();

        Dialog info = tap(activity, 0);
        assertTrue(Files.isRegularFile(Paths.get(cached)));
        // The cached length equals the served file's, so the whole body was written and not only
        // the first half the server flushes.
        assertEquals(Files.size(Paths.get("stubs/morning-a.ogg")), new File(cached).length());
        // Exactly one data source, and it is the cached local path rather than the URL.
        assertEquals(List.of(DataSource.toDataSource(cached)), played);
        assertTrue(message(info), message(info).contains("Artist: The Tones"));
        assertEquals("morning-a.ogg", ((TextView) activity.findViewById(R.id.now_playing)).getText().toString());
        info.dismiss();

        // gone.ogg gets a 404, so the dialog shows the error and the track's path instead of
        // metadata.
        Dialog fallback = tap(activity, 1);
        assertTrue(message(fallback), message(fallback).contains("404"));
        assertTrue(message(fallback), message(fallback).contains("Path: " + url("gone.ogg")));
        fallback.dismiss();

        // The download succeeds but the metadata read throws, so the tap ends on the toast.
        tap(activity, 2);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEveningScreenListsItsOwnPlaylistAndShowsYearAndDescription() {
        Activity activity = open(Audioplayer_1596207812_8b740e30cf.class, 3).get();
        assertEquals("Sweep", text(activity.findViewById(R.id.tracks), 2, android.R.id.text1));
        Playlist playlist = Audioplayer_1596207812_8b740e30cf_PlaylistManager.getSharedPlaylist();
        assertEquals("Audioplayer_1596207812_8b740e30cf", playlist.id);
        host.runUntil(() -> Audioplayer_1596207812_8b740e30cf_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        assertPlayedOn(playlist);

        // Repoints the first track of the shared playlist in place, so the tap downloads from the
        // local server.
        playlist.items.get(0).path = url("evening-low.ogg");
        ShadowMediaMetadataRetriever.addMetadata(new AudioCacheMap().createPath(url("evening-low.ogg")),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        String message = message(tap(activity, 0));
        // The year comes from the metadata registered for the cached path, and the description
        // from the playlist item, joined by a newline.
        assertTrue(message, message.contains("Year: 2020\nDescription: A fifth on 220 Hz"));
    }

    @Test
    public void theNightScreenListsItsOwnPlaylist() {
        Activity activity = open(Audioplayer_1596207636_9be7842900.class, 2).get();
        assertEquals("Pulse", text(activity.findViewById(R.id.tracks), 1, android.R.id.text1));
        assertEquals("Audioplayer_1596207636_9be7842900",
                Audioplayer_1596207636_9be7842900_PlaylistManager.getCurrentPlaylist().id);
        host.runUntil(() -> Audioplayer_1596207636_9be7842900_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        assertPlayedOn(Audioplayer_1596207636_9be7842900_PlaylistManager.getCurrentPlaylist());
    }
}
