/*
 * Checks that AudioService moves through the current playlist: after a PLAY of item 1 from a local
 * path, the end of that track starts item 2 from its item path, and nothing plays after the last
 * item.
 */
package com.teldedor.lagust12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void whenATrackEndsTheNextItemOfTheCurrentPlaylistPlays() {
        Host host = new Host();
        List<DataSource> played = new ArrayList<>();
        // The provider is called for each data source that is set, so played records the order of
        // playback; every track lasts 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            played.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        Playlist playlist = new Playlist("list", "List");
        for (String path : new String[] { "http://host/1.ogg", "http://host/2.ogg", "http://host/3.ogg" }) {
            AudioItem item = new AudioItem();
            item.path = path;
            playlist.items.add(item);
        }
        // The playlist is handed over through a static call, without binding to the service.
        AudioService.onPlaylistLoaded(playlist);

        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, "/music/2.ogg").putExtra(AudioService.EXTRA_POSITION, 1));
        host.runUntil(() -> played.size() == 1);
        // 1500 ms runs past the 1000 ms track, so its completion fires and the next item starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The next item is played from its item path, since no local path was given for it.
        assertEquals(List.of(DataSource.toDataSource("/music/2.ogg"), DataSource.toDataSource("http://host/3.ogg")), played);
        // Another 1500 ms ends item 2, which is the last item, and nothing more plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, played.size());
    }
}
