/*
 * Plays one audio path at a time with MediaPlayer, which is prepared asynchronously and started
 * once prepared. Playlist managers publish the current playlist through the static field. When a
 * track completes, the service advances its stored position in that playlist and plays the next
 * item's path. It stops after the last item, or at once when the position is unknown.
 */
package com.teldedor.lagust12;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track with MediaPlayer and, when it ends, the next item of the current playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.teldedor.lagust12.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.teldedor.lagust12.extra.PATH";
    static final String EXTRA_POSITION = "com.teldedor.lagust12.extra.POSITION";

    /**
     * Static so managers can set it without a service instance; volatile so a write from any
     * thread is seen by onCompletion.
     */
    private static volatile Playlist currentPlaylist;
    private MediaPlayer player;
    /**
     * Index of the playing item in currentPlaylist; -1 when the start intent carried none, which
     * turns off advancing.
     */
    private int position;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Plays the file of PATH, the item at POSITION of the current playlist.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            position = intent.getIntExtra(EXTRA_POSITION, -1);
            play(intent.getStringExtra(EXTRA_PATH));
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void play(String path) {
        // Only one player is kept; the previous one is released before a new one is made.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        // prepareAsync returns at once, and playback starts in this callback when preparation
        // ends.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist playlist = currentPlaylist;
        // Example: with 3 items and position 1, item 2 plays next; at position 2 the test 3 < 3
        // fails and playback stops.
        if (playlist != null && position >= 0 && position + 1 < playlist.items.size()) {
            position++;
            play(playlist.items.get(position).path);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
