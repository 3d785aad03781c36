package com.teldedor.lagust12;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that handles operations on playlists:
 * - load
 * - expand as tracks info is fetched
 * - save
 */
public class AudioplayerPlaylistManager extends IntentService {

    /**
     * An action to request a playlist to be loaded
     */
    private static final String ACTION_LOAD = "com.teldedor.lagust12.Audioplayer_1596207561_15ff745d49.PlaylistManager.action.LOAD";

    /**
     * An action to request that tracks info is to be fetched
     * and a playlist to be expanded accordingly
     */
    private static final String ACTION_EXPAND = "com.teldedor.lagust12.Audioplayer_1596207561_15ff745d49.PlaylistManager.action.EXPAND";

    /**
     * An action to request a playlist to be saved
     */
    private static final String ACTION_SAVE = "com.teldedor.lagust12.Audioplayer_1596207561_15ff745d49.PlaylistManager.action.SAVE";

    /**
     * An action to request that the current loading, expanding or saving operation is to be cancelled
     */
    private static final String ACTION_CANCEL = "com.teldedor.lagust12.Audioplayer_1596207561_15ff745d49.PlaylistManager.action.CANCEL";

    /**
     * Action to indicate that a playlist has been loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.teldedor.lagust12.Audioplayer_1596207561_15ff745d49.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Action to indicate that a playlist could not be loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.teldedor.lagust12.Audioplayer_1596207561_15ff745d49.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action to indicate that a playlist has been expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.teldedor.lagust12.Audioplayer_1596207561_15ff745d49.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Action to indicate that a playlist has been saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.teldedor.lagust12.Audioplayer_1596207561_15ff745d49.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Action to indicate that an error occured with a playlist
     */
    public static final String BROADCAST_ERROR = "com.teldedor.lagust12.Audioplayer_1596207561_15ff745d49.PlaylistManager.broadcast.ERROR";

    /**
     * A playlist file name
     */
    private static final String EXTRA_FILENAME = "com.teldedor.lagust12.PlaylistManager.extra.FILENAME";

    /**
     * A playlist resource ID
     */
    private static final String EXTRA_FILES_RES_ID = "com.teldedor.lagust12.PlaylistManager.extra.FILES_RES_ID";

    /**
     * A playlist resource ID
     */
    private static final String EXTRA_TITLES_RES_ID = "com.teldedor.lagust12.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * A playlist resource ID
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldedor.lagust12.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * A playlist resource ID
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldedor.lagust12.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A playlist ID
     */
    private static final String EXTRA_PLAYLIST_ID = "com.teldedor.lagust12.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Defines when a playlist file is to be considered as too old, i.e. stale
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.teldedor.lagust12.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Defines the operation status to communicate it back to callers
     */
    private static final String EXTRA_STATUS = "com.teldedor.lagust12.PlaylistManager.extra.STATUS";

    /**
     * True if a playlist is to be saved after it has been expanded
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldedor.lagust12.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Playlist status preference
     */
    private static final String STATUS = "STATUS";

    /**
     * The current operation status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The broadcast backend used to report progress and outcomes
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist that is loaded and hence whose tracks info is currently fetched
     */
    private static Playlist loadedPlaylist;

    /**
     * Data structure used to load and save a playlist file
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Data structure used to expand a playlist
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Indicates whether the current operation is to be cancelled
     */
    private volatile boolean cancelled;

    /**
     * Returns an intent for loading a playlist
     *
     * @param context
     * @param filename
     *            - the playlist to load
     * @return
     *         An intent for loading a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 disables the staleness check. The one-day default in onHandleIntent applies
        // only when this extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context,  AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public AudioplayerPlaylistManager() {
        // IntentService runs every queued intent one at a time on a single worker thread with this
        // name.
        super("Audioplayer_1596207561_15ff745d49_PlaylistManager");
    }

    /**
     * Loads the specified playlist
     *
     * @param fileName
     *            - playlist name
     * @param maxAgeMillis
     *            - number of milliseconds after which a playlist is considered
     *            stale, i.e. is not loaded. A value of 0 means ignore
     *            staleness.
     * @return The loaded playlist, or null
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Returns null when the load is cancelled, fails, finds a stale file or throws. Each of
        // these outcomes except cancel or failure records its own status.
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy, which run on the main thread, can mark
        // it cancelled while it loads.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            // Load playlist from a file
            PlaylistStatus playlistStatus;
            try {
                // The time is taken before loading, so a slow load cannot make the file look older
                // than it was when requested.
                long nowMillis = System.currentTimeMillis();

                // Load playlist from local file
                loader.load(this, fileName);

                // A cancelled load sets no status here; a failed one sets ERROR_LOADING. Both
                // return null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // get its age...
                    long ageMillis = nowMillis - loader.timestamp;

                    // check if ageMillis is a valid value.
                    if (maxAgeMillis > 0
                            && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        // For example, with a max age of 1000 and a file timestamp 5000 ms old,
                        // the age is 5000 and the file is stale. A timestamp in the future gives a
                        // negative age and is also stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // If not cancelled and if playlist file is not stale...
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Returning inside try means the setStatus after the catches runs only when an
                // exception was thrown.
                return playlist;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }

        return playlist;
    }

    /**
     * Returns the playlist status preference
     *
     * @return The playlist status preference
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the status that setStatus persisted, so it works without a service instance.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp;
        String statusName;

        // Same preferences file and mode as storeStatus.
        sp = context
                .getSharedPreferences(
                        "com.teldedor.lagust12.Audioplayer_1596207561_15ff745d49.PlaylistManager",
                        MODE_PRIVATE);
        if ((sp != null) && sp.contains(STATUS)) {
            statusName = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Returns the action prefix used to identify action intents
     *
     * @return The action prefix used to identify action intents
     */
    public static String getActionPrefix() {
        // Matches the prefix of every ACTION_ and BROADCAST_ string in this class.
        return "com.teldedor.lagust12.Audioplayer_1596207561_15ff745d49.PlaylistManager.";
    }

    /**
     * Sets the loaded playlist to the specified playlist
     *
     * @param playlist A playlist whose tracks info is to be fetched
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Static, so the value outlives a service instance and is shared with code that calls the
        // static getters.
        loadedPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the specified file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name or a null playlist is reported as ERROR_SAVING, and the error
        // broadcast may carry a null file name.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Assigned to the shared loader field, which also signals onDestroy that a save is the
        // current operation.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }

        try {
            // Save playlist to a file
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Sets the current operation status and saves it for client access
     *
     * @param status
     *            - the new operation status
     */
    private void setStatus(PlaylistStatus status) {
        // Status is volatile because onDestroy reads it on the main thread while the worker writes
        // it.
        this.status = status;

        // Save status so that client can access it when bound
        storeStatus(STATUS, status);
    }

    /**
     * Emits an intent to indicate that the specified playlist has been saved
     */
    private void sendSavedBroadcast(String playlistName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_FILENAME, playlistName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Stores the specified status
     * @param key - Preference key
     * @param status - Playlist status to store
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                "com.teldedor.lagust12.Audioplayer_1596207561_15ff745d49.PlaylistManager", MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();

            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                e.commit();
            }
        }
    }

    /**
     * Announces an error with the current status
     * @param filename - Playlist file name, may be null
     * @param playlistId - Playlist ID, may be null
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        // Announce event
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the current status, so callers must call setStatus before this method.
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns the loaded playlist
     *
     * @return The loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Tells whether this manager is expanding a playlist
     *
     * @return True if this manager is expanding a playlist, otherwise return
     *         false
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells whether this manager is loading or expanding a playlist
     *
     * @return True if this manager is loading or expanding a playlist,
     *         otherwise return false
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Tells whether this manager is saving or expanding a playlist
     *
     * @return True if this manager is saving or expanding a playlist,
     *         otherwise return false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts reach only receivers inside this app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // If not saving, cancel loader
        if (status != PlaylistStatus.SAVING) {
            // A running save is left alone so the file is not cut short. Only a load in progress
            // is marked cancelled.
            if ((loader != null) && (loader.isLoading() || loader.isParsing())) {
                loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        // If expanding, cancel expander
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // Call superclass method
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        // The intent may be null when the system restarts the service. Such a call does nothing.
        if (intent == null) {
            return;
        }

        action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Load playlist
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if ((filename != null) && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over any result, including a playlist that finished loading.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    // Process cancel request
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    // Announce that loading operation has finished successfully
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so receivers that call
                        // getLoadedPlaylist see the new playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            // Expand loaded playlist
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist, loadedPlaylist;

            // This local shadows the static field until it is reassigned after expansion.
            loadedPlaylist = AudioplayerPlaylistManager.loadedPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            String playlistId = loadedPlaylist.id;
            // Every resource ID defaults to 0 when the extra is missing, and getStringArray(0)
            // throws Resources.NotFoundException.
            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResourceId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResourceId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the extra set to true and a non-empty name. A null name passes this
            // check but savePlaylist rejects it.
            boolean save = (!"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // Honours a cancel that arrived before expansion began.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                // Expand the loaded playlist
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(
                            loadedPlaylist.id,
                                    loadedPlaylist.name);
                    if (expander != null) {

                        // Prepare data sources
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                        // Set track source info to match the playlist to expand
                        expander.trackSource = loadedPlaylist.trackSource;
                        expander.trackFolder = loadedPlaylist.trackFolder;
                        expander.trackFormat = loadedPlaylist.trackFormat;
                        expander.trackOptions = loadedPlaylist.trackOptions;

                        // Expand
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }

            // The expander's own cancel state is checked even when it returned a playlist.
            if ((expander != null) && expander.isCancelled()) {
                // Process cancel request
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            } else if (playlist != null) {
                // Announce that expand operation has finished successfully
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before the static field is replaced
                // below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one for later EXPAND and SAVE
                    // requests.
                    AudioplayerPlaylistManager.loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // If requested, save modified playlist
                if (save) {
                    // This moves the status on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Save loaded playlist
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist the static field holds when this intent is handled.
            savePlaylist(loadedPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Currently handled with onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach work that is already in progress.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Cancel current operation
            cancelled = true;

            // Cancel loader
            if (loader != null) {
                loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            // Cancel expander
            if (expander != null) {
                expander.cancel();
            }

            // Stops the service once the queue drains, and onDestroy then cancels what is still
            // pending.
            stopSelf();
        }

        // The cancel intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
