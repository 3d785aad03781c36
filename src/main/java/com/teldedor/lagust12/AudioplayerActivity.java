/*
 * Shows the tracks of the current playlist in a one-column list. On a tap, it resolves the track
 * through ItemLoader and the bound AudioCacheService, plays it via AudioService and shows its
 * info. On create it binds the cache service, listens for the playlist manager's broadcasts and
 * asks the manager to load the playlist file. If that file is missing, it builds a playlist from
 * resources and asks the manager to expand and save it. Subclasses swap the manager, resources and
 * listeners through the protected factory methods. Dialog 3 is the loading spinner, and dialog 2
 * is the info box built from the info fields.
 */
package com.teldedor.lagust12;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists a playlist's tracks; a tapped track is fetched into the audio cache, played, and its info
 * shown in dialog 2. The other screens change only the playlist and the manager that keeps it.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Extra line appended under the track details in dialog 2; cleared on each new selection and
     * set by item load listeners.
     */
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set once dialog 2 is shown, so that onResume rebuilds its text from the info fields.
     */
    boolean showingTrackInfo;

    /**
     * Text for dialog 2, built by showTrackInfo and read when onCreateDialog builds that dialog.
     */
    private String trackInfoText = "";
    /**
     * Makes a second tap a no-op while a track is still being resolved; cleared by
     * finishTrackInfoRequest.
     */
    private boolean trackInfoRequested;
    /**
     * Null until the service connection is made, and again after it drops.
     */
    private AudioCacheService cacheService;
    private TextView nowPlaying;
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Reads the playlist again on each bind, so a playlist replaced by the manager shows
            // up after notifyDataSetChanged.
            AudioItem item = getPlaylist().items.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.path);
            holder.itemView.setOnClickListener(view -> onTrackSelected(item));
        }

        @Override
        public int getItemCount() {
            Playlist playlist = getPlaylist();
            // Before any playlist is loaded the list has no rows.
            return playlist != null ? playlist.items.size() : 0;
        }
    };
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder that hands back the service itself; the cast is
            // unchecked because of the generic type.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache file is named after the playlist id: for example, id "rock" selects
            // "rock.cache", next to "rock.playlist".
            cacheService.selectCache(getString(getPlaylistResources()[0]) + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the manager's prefix, leaving for example "broadcast.PLAYLIST_LOADED"; the
            // filter only admits actions that carry that prefix.
            String action = intent.getAction().substring(getActionPrefix().length());
            if (action.equals("broadcast.PLAYLIST_NOT_LOADED")) {
                // There is no saved playlist file, so a fresh playlist built from resources
                // becomes the current one, and the manager is asked to fill it from the resource
                // arrays and save it.
                setPlaylist(createPlaylist());
                int[] resources = getPlaylistResources();
                // Indices 2 to 5 of getPlaylistResources are the arrays of files, titles,
                // descriptions and track types.
                startService(createLoadIntent(getPlaylistFilename())
                        .setAction(getActionPrefix() + "action.EXPAND")
                        .putExtra("com.teldedor.lagust12.PlaylistManager.extra.FILES_RES_ID", resources[2])
                        .putExtra("com.teldedor.lagust12.PlaylistManager.extra.TITLES_RES_ID", resources[3])
                        .putExtra("com.teldedor.lagust12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resources[4])
                        .putExtra("com.teldedor.lagust12.PlaylistManager.extra.TRACK_TYPES_RES_ID", resources[5])
                        .putExtra("com.teldedor.lagust12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
            } else if (action.equals("broadcast.PLAYLIST_LOADED") || action.equals("broadcast.PLAYLIST_EXPANDED")) {
                // The shared playlist changed, so every row is bound again.
                adapter.notifyDataSetChanged();
            } else if (action.equals("broadcast.ERROR")) {
                Toast.makeText(context, getString(R.string.playlist_error,
                        intent.getStringExtra("com.teldedor.lagust12.PlaylistManager.extra.STATUS")),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        nowPlaying = findViewById(R.id.now_playing);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracks.setAdapter(adapter);

        // Downloads go to the public Music directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        }
        // Binding creates the cache service if needed; cacheService is only set later, in the
        // connection callback.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        // The receiver is registered before the load request below is sent, so the manager's
        // answer to it is not missed.
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(getActionPrefix() + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The manager answers with one of the broadcasts listed above.
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the info text and the now-playing line from the info fields; the flag is
        // cleared so this happens only on the first resume after a dialog was shown.
        if (showingTrackInfo) {
            showingTrackInfo = false;
            updateTrackInfo();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** The playlist manager's action and broadcast prefix. */
    protected String getActionPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    protected Intent createLoadIntent(String filename) {
        return AudioplayerPlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Subclasses override this and setPlaylist so that each screen reads and writes its own
     * manager's playlist.
     */
    protected Playlist getPlaylist() {
        return AudioplayerPlaylistManager.getLoadedPlaylist();
    }

    protected void setPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setLoadedPlaylist(playlist);
    }

    /**
     * The playlist's id and name strings, then its arrays of track files, titles, descriptions,
     * track types and properties.
     */
    protected int[] getPlaylistResources() {
        // Callers read this array by position, so the order must stay: 0 id, 1 name, 2 to 5 the
        // track arrays, 6 the properties.
        return new int[] { R.string.playlist_id, R.string.playlist_name, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types,
                R.array.playlist_properties };
    }

    protected ItemLoader.ItemLoadListener createItemLoadListener(AudioItem item) {
        return new AudioplayerItemLoadListener(this, item);
    }

    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioplayerTrackInfoListener(this, item);
    }

    protected Runnable createFallback(AudioItem item) {
        return new AudioplayerLoadFallback(this, item);
    }

    protected Runnable createTrackInfoErrorHandler() {
        return new AudioplayerTrackInfoErrorHandler(this);
    }

    private String getPlaylistFilename() {
        // For example, id "rock" gives "rock.playlist".
        return getString(getPlaylistResources()[0]) + ".playlist";
    }

    private Playlist createPlaylist() {
        int[] resources = getPlaylistResources();
        Playlist playlist = new Playlist(getString(resources[0]), getString(resources[1]));
        // The properties array is read in a fixed order and needs at least 11 entries; fewer
        // throws ArrayIndexOutOfBoundsException.
        String[] properties = getResources().getStringArray(resources[6]);
        playlist.trackSource = properties[0];
        playlist.trackFolder = properties[1];
        playlist.trackFormat = properties[2];
        playlist.trackOptions = properties[3];
        playlist.thumbnail = properties[4];
        playlist.metadata = properties[5];
        playlist.artwork = properties[6];
        playlist.details = properties[7];
        playlist.description = properties[8];
        playlist.author = properties[9];
        playlist.category = properties[10];
        return playlist;
    }

    void onTrackSelected(AudioItem item) {
        // A tap made while a request is pending is dropped.
        if (trackInfoRequested) {
            return;
        }
        trackInfoRequested = true;
        statusMessage = null;
        // Shows the loading spinner; the listeners and handlers remove it once an outcome is
        // known.
        showDialog(3);
        // The listener and the fallback come from the overridable factories, so a subclass decides
        // how a result or a failure is shown.
        new ItemLoader(this, cacheService).load(item, createItemLoadListener(item), createFallback(item));
    }

    /**
     * Plays the track and reads its info off the main thread, for the track info listener.
     */
    void showResolvedTrack(AudioItem item, Track track) {
        // The position lets AudioService go on with the following item; indexOf gives -1 for an
        // item not in the current playlist, which stops advancing.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, track.path)
                .putExtra(AudioService.EXTRA_POSITION, getPlaylist().items.indexOf(item)));
        TrackInfoListener listener = createTrackInfoListener(item);
        Runnable errorHandler = createTrackInfoErrorHandler();
        // Reading the info runs on a plain thread, off the main thread. Both outcomes are posted
        // back to the UI thread because the listener and handler touch dialogs and views.
        new Thread(() -> {
            try {
                TrackInfo info = TrackInfo.read(track.path);
                runOnUiThread(() -> listener.onTrackInfo(info));
            } catch (IOException | RuntimeException e) {
                runOnUiThread(() -> {
                    // Clears the flag before the error handler runs, so a new tap is accepted
                    // after a failed read.
                    finishTrackInfoRequest();
                    errorHandler.run();
                });
            }
        }).start();
    }

    void finishTrackInfoRequest() {
        trackInfoRequested = false;
    }

    void updateTrackInfo() {
        // R.string.track_info takes artist, album, genre, comment and path, in that order.
        showTrackInfo(getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoComment, infoPath));
    }

    /**
     * Sets the now-playing line and the text of dialog 2.
     */
    void showTrackInfo(String details) {
        // Example: details "A" with statusMessage "B" gives "A\n\nB"; with no message, only "A".
        trackInfoText = statusMessage != null ? details + "\n\n" + statusMessage : details;
        nowPlaying.setText(infoTitle);
    }

    void resetTrackInfoView() {
        // Removing dialog 2 makes the next showDialog(2) call onCreateDialog again, so the new
        // title and text are used instead of those of the first dialog built.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The OK button has no listener, so it only dismisses the dialog.
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track));
            // Indeterminate because no load progress is reported to it.
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
