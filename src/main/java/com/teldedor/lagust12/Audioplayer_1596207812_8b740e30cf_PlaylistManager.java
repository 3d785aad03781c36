/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, kept in a field and also written to
 * SharedPreferences, so other components can poll it through the static is... helpers. A load
 * reads a Playlist.PlaylistFile and rejects it if it is too old; the result is stored in the
 * static sharedPlaylist when it is broadcast. Expand and save then work on sharedPlaylist. Results
 * go out as local broadcasts carrying filenames, ids and the status name, not the playlist. Cancel
 * intents are caught in onStartCommand and set volatile flags that the worker checks.
 */
package com.teldedor.lagust12;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audioplayer_1596207812_8b740e30cf_PlaylistManager extends IntentService {
    /**
     * Prepended to every broadcast action below; getPrefix exposes it to receivers.
     */
    protected static final String PREFIX = "com.teldedor.lagust12.Audioplayer_1596207812_8b740e30cf.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file that holds the status under STATUS_KEY.
     */
    protected static final String PREFS_NAME = "com.teldedor.lagust12.Audioplayer_1596207812_8b740e30cf.PlaylistManager";
    /**
     * Static, so it outlives each service instance and is reachable through the static accessors.
     * It is the input to ACTION_EXPAND and ACTION_SAVE, and it is replaced each time a loaded or
     * expanded playlist is broadcast.
     */
    private static Playlist sharedPlaylist;
    protected static final String ACTION_LOAD = "com.teldedor.lagust12.Audioplayer_1596207812_8b740e30cf.PlaylistManager.action.LOAD";
    protected static final String ACTION_SAVE = "com.teldedor.lagust12.Audioplayer_1596207812_8b740e30cf.PlaylistManager.action.SAVE";
    protected static final String ACTION_EXPAND = "com.teldedor.lagust12.Audioplayer_1596207812_8b740e30cf.PlaylistManager.action.EXPAND";
    protected static final String ACTION_CANCEL = "com.teldedor.lagust12.Audioplayer_1596207812_8b740e30cf.PlaylistManager.action.CANCEL";
    protected static final String EXTRA_FILENAME = "com.teldedor.lagust12.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID = "com.teldedor.lagust12.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.teldedor.lagust12.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldedor.lagust12.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldedor.lagust12.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.teldedor.lagust12.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldedor.lagust12.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = "com.teldedor.lagust12.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = "com.teldedor.lagust12.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String STATUS_KEY = "STATUS";
    protected static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED =  PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Mirrors the value setStatus persists. It is volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every loadPlaylist and savePlaylist call, so a cancel only reaches the most
     * recent load or save.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audioplayer_1596207812_8b740e30cf_PlaylistManager() {
        super("Audioplayer_1596207812_8b740e30cf_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is marked cancelled on destroy. While the status is SAVING,
        // playlistStore holds the file being saved, so it is left alone.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading()|| playlistStore.isParsing())) {
            // Note: loadState might be LOADING or PARSING at this point
            playlistStore.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // Stops an expansion that is running or queued inside the expander.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no status is written.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so an empty name moves the
                // stored status from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails without creating a PlaylistFile.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Take no action if we're cancelled
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can arrive after loadPlaylist has already set FRESH and handed the
                    // playlist to AudioService. In that case only the broadcast is suppressed, and
                    // the status is overwritten with CANCELLED_LOADING.
                    if (!cancelled &&
                            (playlistStore == null || !playlistStore.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // Besides broadcasting, this call makes the playlist the new
                            // sharedPlaylist.
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // Broadcast that we finished, but got no playlist
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        // The filename is broadcast without a playlist id, because a cancelled
                        // load may have produced nothing.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so that setSharedPlaylist calls made during the
                // expansion don't change the source.
                final Playlist fromPlaylist = sharedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                // Default to NOT saving after expanding
                boolean saveAfterExpanding = false;
                // File to save the expanded playlist to, if requested
                String saveAfterExpandingFilename = null;
                if (fromPlaylist != null) {
                    playlistId = fromPlaylist.id;
                    final int fileResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // The save flag is read only when the filename isn't the empty string. A null
                    // filename still gets here; if saving was requested, savePlaylist then rejects
                    // it with ERROR_SAVING.
                    saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(saveAfterExpandingFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Take no action if we're cancelled
                    if (cancelled) {
                        // A cancel received before the expansion starts ends the request here, so
                        // no expander is created.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    } else if (fromPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field, not a local, so onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    fromPlaylist.id, fromPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] filenames = resources.getStringArray(fileResId);
                                final String[] titles = resources.getStringArray(titleResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionResId);
                                final String[] trackTypes = resources.getStringArray(trackTypeResId);
                                // Carry over the source playlist's properties
                                playlistExpander.thumbnail = fromPlaylist.thumbnail;
                                // The new playlist keeps the source's id and name and these four
                                // properties; its tracks come only from the resource arrays.
                                playlistExpander.metadata = fromPlaylist.metadata;
                                playlistExpander.artwork = fromPlaylist.artwork;
                                playlistExpander.details = fromPlaylist.details;
                                // expand takes the four arrays, and build turns the expander into
                                // the result Playlist.
                                expandedPlaylist = playlistExpander.expand(filenames, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Handle results
                if (fromPlaylist == null) {
                    // No playlist has been loaded or expanded yet, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // A cancelled expansion is reported as an error with the source id, even when
                    // build returned a playlist; that result is dropped.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Hand the expanded playlist to the AudioService
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // The broadcast replaces sharedPlaylist with the expanded playlist, so a
                        // later ACTION_SAVE or ACTION_EXPAND works on the expanded version.
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }
                    if (saveAfterExpanding) {
                        // Saving moves the stored status on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING. A receiver that calls readStatus after the
                        // expanded broadcast may therefore already see a save status.
                        savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
                    }
                } else  {
                    // Reached when the resources or the built playlist were null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever sharedPlaylist holds, which is the last loaded or expanded
                // playlist; if it is null, the result is ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives. onHandleIntent
        // handles intents in order, so a cancel queued there would only be seen after the running
        // load or expansion finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Stop any load or expansion in progress
                if (playlistStore != null) {
                    // The load state is overwritten directly; onHandleIntent later checks
                    // isCancelled to decide whether to broadcast.
                    playlistStore.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancellation of the store
                // and the expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and in onHandleIntent ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the playlist.
     * @param filename the file to load from
     * @param maxAgeMillisecs maximum accepted age; zero or less disables the check
     * @return the loaded playlist, or null if it could not be loaded or was stale
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load. Example: a file stamped at 10:00 and loaded at 10:30 has an age of 30
                // minutes, however long reading takes.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load that did not fail leaves the status at LOADING; onHandleIntent
                // then sets CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // Cancelled or failed: nothing to return
                    if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the one-day default of 86,400,000 ms, a file saved 25 hours
                    // ago has an age of 90,000,000 and becomes STALE. A timestamp in the future
                    // gives a negative age, which is also STALE. A max age of 0 accepts any age.
                    final long age = now - playlistStore.timestamp;
                    // Fail if maxAgeMillisecs is positive and the age is outside
                    // the allowed range.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist reaches AudioService here, before onHandleIntent checks for
                        // cancellation.
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Send to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file is missing, unreadable, failed, cancelled or stale.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any missing input fails before playlistStore is replaced.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // While this store saves, the status is SAVING, so onDestroy doesn't mark it
            // cancelled.
            playlistStore = new Playlist.PlaylistFile(playlist);
            // Since we set status, return if null
            if (playlistStore == null) return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Unlike the other broadcasts, this one carries no status extra.
                broadcastSaved(filename);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename and id extras are added only when they are known, so receivers must handle
        // their absence.
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist itself is kept in memory; only its id is broadcast
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        // The playlist is non-null here, because the only caller checks it first.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist itself is kept in memory; only its id is broadcast
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Read playlist save/load status
     * @param contextWrapper is used to access SharedPreferences
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            // putStatus stores name(), which valueOf turns back into the constant; a stored string
            // that names no constant makes valueOf throw.
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Set playlist status key in SharedPreferences
     * @param key the preference key
     * @param value the status to store
     */
    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences, so broadcasts built next read the same
        // status through status.name().
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Determine if the playlist is in the process of expanding only.
     * @param contextWrapper is used to access SharedPreferences
     * @return true if expanding
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Any Activity or Service can be passed, since both are ContextWrappers.
        return
                readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if the playlist is in the process of loading or expanding.
     * @param contextWrapper is used to access SharedPreferences
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // Reads the stored status once and compares that value, so both checks see the same
        // status.
        return
                playlistStatus == PlaylistStatus.LOADING ||
                        playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if the playlist is in the process of saving or expanding.
     * @param contextWrapper is used to access SharedPreferences
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return
                playlistStatus == PlaylistStatus.SAVING ||
                        playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service, to be passed to startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596207812_8b740e30cf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Force loading of playlists no matter what
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return PREFIX;
    }
}
