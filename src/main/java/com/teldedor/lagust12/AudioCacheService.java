/*
 * Keeps an in-memory map of cached audio (activeCache) and runs the slow work in other services by
 * sending intents: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read cache files, and AudioCacheUpdater records downloads that belong to a cache file other than
 * the current one. Four inner receivers listen for those services' local broadcasts, update item
 * statuses and re-broadcast them under AudioCache actions for the rest of the app. download()
 * raises activeDownloadCount, records the URI in pendingDownloads and holds a foreground
 * notification. Each finished, failed or cancelled download that counts lowers the counter, and
 * when it reaches zero the service saves the map if lastModifiedTime is newer than lastSavedTime
 * and then leaves the foreground. savingFileName, loadingFileName and pendingLoadName stop a
 * second save or load of the same file from starting while one is in flight, and the static
 * cacheRegistry lets a map be looked up by its cache file name.
 */
package com.teldedor.lagust12;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.teldedor.lagust12.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound through ServiceBinder and also started with action intents. LocalBroadcastManager delivers
 * to the inner receivers on the main thread, so they and the public methods share the fields below
 * without locking.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Used by startForeground and by the progress updates in FileDownloaderReceiver, so each
     * progress update replaces the content of the one foreground notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Both times start at 0, so a map that has not changed since the service started is never
     * saved. lastModifiedTime is stamped on every status change and after each load or merge;
     * lastSavedTime is stamped only on a SAVED result. For example, modified at 5000 ms and saved
     * at 4000 ms gives true.
     */
    private boolean needsSave() {
        return (lastModifiedTime > lastSavedTime);
    }

    /**
     * pendingDownloads is set back to null whenever it empties, so null simply means no download
     * is pending. A null URI is never pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }
    /**
     * Creates the set on first use. Adding a URI that is already present changes nothing, so each
     * URI is tracked at most once however many events name it.
     */
    private void trackPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new HashSet<>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * Writes activeCache under currentCacheName. startSaver ignores an empty name, so when no
     * cache has been selected nothing is saved even if needsSave() is true.
     */
    private void saveIfChanged() {
        if (! needsSave()) {
            return;
        }
        startSaver(currentCacheName, activeCache);
    }

    /**
     * Each broadcast helper builds an intent with one AudioCache action, the default category and
     * its extras, and sends it through LocalBroadcastManager, which delivers only within this
     * process. broadcastManager must already be set, which onCreate does.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent actionIntent = new Intent();
        actionIntent.setAction("com.teldedor.lagust12.AudioCache.broadcast.DOWNLOADED");
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.putExtra("com.teldedor.lagust12.extra.FROM_URI", fromUri);
        actionIntent.putExtra("com.teldedor.lagust12.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(actionIntent);
    }
    /**
     * Sent by download() when the entry exists and its file is on disk. No download starts and the
     * counter is left unchanged.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent actionIntent = new Intent();
        actionIntent.setAction("com.teldedor.lagust12.AudioCache.broadcast.ALREADY_IN_CACHE");
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.putExtra("com.teldedor.lagust12.extra.FROM_URI", fromUri);
        actionIntent.putExtra("com.teldedor.lagust12.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(actionIntent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent actionIntent = new Intent();
        actionIntent.setAction("com.teldedor.lagust12.AudioCache.broadcast.DELETED");
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.putExtra("com.teldedor.lagust12.extra.FROM_URI", fromUri);
        actionIntent.putExtra("com.teldedor.lagust12.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(actionIntent);
    }
    /**
     * Carries no message. broadcastErrorMessage below sends the same action with a message, and
     * the delete paths put the source URI in its FILE extra.
     */
    final void broadcastError() {
        Intent actionIntent = new Intent();
        actionIntent.setAction("com.teldedor.lagust12.AudioCache.broadcast.ERROR");
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.putExtra("com.teldedor.lagust12.extra.FILE", "");
        broadcastManager.sendBroadcast(actionIntent);
    }
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent actionIntent = new Intent();
        actionIntent.setAction("com.teldedor.lagust12.AudioCache.broadcast.ERROR");
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.putExtra("com.teldedor.lagust12.extra.ERROR_MESSAGE", errorMessage);
        actionIntent.putExtra("com.teldedor.lagust12.extra.FILE", filename);
        broadcastManager.sendBroadcast(actionIntent);
    }
    /**
     * Sent after a plain load of the current cache and after a successful merge of another cache
     * file into the active one.
     */
    final void broadcastLoaded(String filename) {
        Intent actionIntent = new Intent();
        actionIntent.setAction("com.teldedor.lagust12.AudioCache.broadcast.LOADED");
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.putExtra("com.teldedor.lagust12.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(actionIntent);
    }
    /**
     * Shared by the saver and loader receivers. Its extra is the cache file name, not a download
     * URI.
     */
    final void broadcastCancelled(String filename) {
        Intent actionIntent = new Intent();
        actionIntent.setAction("com.teldedor.lagust12.AudioCache.broadcast.CANCELLED");
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.putExtra("com.teldedor.lagust12.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(actionIntent);
    }

    /**
     * The builder is created once and reused for the start notification and every progress update.
     * setOnlyAlertOnce stops the repeated updates from alerting again, and the "audio_cache"
     * channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Every call raises the count by one, and the matching DOWNLOADED, ERROR or CANCELLED
        // handling lowers it. download() calls this only for a download it starts.
        ++activeDownloadCount;
        // Every call reuses NOTIFICATION_ID, so several downloads share one foreground
        // notification while the counter tracks how many hold it.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * A FileDownloader event is acted on only if its cache file name equals currentCacheName or
     * activeCache already holds its URI. The action checks are separate ifs rather than else-ifs,
     * so a handled action falls through the remaining checks until the CANCELLED test returns. A
     * DOWNLOADED event for another cache file is additionally forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.teldedor.lagust12.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the current cache was selected,
            // because download() puts currentCacheName in the request. Such downloads always
            // raised the counter, so their end always lowers it.
            boolean isCurrentCache = (cacheFilename != null && cacheFilename.equals(currentCacheName));

            if ("com.teldedor.lagust12.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagust12.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || activeCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.teldedor.lagust12.extra.TO_PATH");
                    activeCache.setStatus(fromUri, Status.DOWNLOADING);
                    // Recording the URI makes isPending() true for it. A repeat download() request
                    // then returns early, and the terminal DOWNLOADED, ERROR or CANCELLED event
                    // lowers the counter.
                    trackPending(fromUri);

                    Intent actionIntent = new Intent();
                    actionIntent.setAction("com.teldedor.lagust12.AudioCache.broadcast.DOWNLOADING");
                    actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    actionIntent.putExtra("com.teldedor.lagust12.extra.FROM_URI", fromUri);
                    actionIntent.putExtra("com.teldedor.lagust12.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(actionIntent);
                }
            }
            if ("com.teldedor.lagust12.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagust12.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isCurrentCache || activeCache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.teldedor.lagust12.extra.TO_PATH");

                    // Setting the status fires cacheStatusListener, which stamps lastModifiedTime,
                    // so the next saveIfChanged() writes the downloaded flag out.
                    activeCache.setDownloaded(fromUri, true);
                    activeCache.setStatus(fromUri, Status.DOWNLOADED);

                    // The PendingIntent is sent exactly as the requester supplied it. If it has
                    // already been cancelled the exception is swallowed and autoplay is skipped
                    // without any error broadcast.
                    if (intent.getBooleanExtra("com.teldedor.lagust12.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.teldedor.lagust12.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // Computed before the URI is removed below, because the removal would make
                    // isPending() return false.
                    boolean decrementActiveCount = isCurrentCache || isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);

                    // The counter is clamped at 0. For example, with two downloads running it is
                    // 2: the first DOWNLOADED leaves 1 and the notification stays, and the second
                    // reaches 0, so the map is saved if changed and stopForeground(true) removes
                    // the notification.
                    if (decrementActiveCount) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The map for the current cache was already updated above, so nothing is left to
                // do.
                if (isCurrentCache) {
                    return;
                }
                // The download belongs to another cache file: let the updater record it there.
                Intent updIntent = null;
                String toPath = intent.getStringExtra("com.teldedor.lagust12.extra.TO_PATH");
                // The updater gets nothing unless all three of cache file name, URI and path are
                // non-empty.
                if (cacheFilename != null && ! cacheFilename.isEmpty()
                    && fromUri != null && ! fromUri.isEmpty()
                    && toPath != null && ! toPath.isEmpty()) {

                    updIntent = new Intent("com.teldedor.lagust12.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    // Copies every extra of the FileDownloader event, including AUTOPLAY and
                    // AUTOPLAY_INTENT, before adding the KEY and PATH names that the updater and
                    // AudioCacheUpdaterReceiver read.
                    if (intent != null)
                        updIntent.putExtras(intent.getExtras());
                    updIntent.putExtra("com.teldedor.lagust12.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    updIntent.putExtra("com.teldedor.lagust12.extra.KEY", fromUri);
                    updIntent.putExtra("com.teldedor.lagust12.extra.PATH", toPath);

                    // On Android O and later the updater is started with startForegroundService;
                    // earlier versions use startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(updIntent);
                    } else {
                        startService(updIntent);
                    }
                }
                return;
            }

            // Progress changes only the notification. No item status is set, so these frequent
            // events do not stamp lastModifiedTime.
            if ("com.teldedor.lagust12.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagust12.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCurrentCache || activeCache.contains(fromUri))) {

                    // Missing extras default to 0 for both progress and total.
                    long progress = intent.getLongExtra("com.teldedor.lagust12.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.teldedor.lagust12.extra.TOTAL_BYTES", 0);

                    String notificationText = "";
                    String toPath = intent.getStringExtra("com.teldedor.lagust12.extra.TO_PATH");
                    // The notification shows only the file name. For example,
                    // "/cache/audio/abc.mp3" gives "abc.mp3". A backslash is tried only when there
                    // is no slash, a path with neither is shown whole, and a null path leaves the
                    // text empty.
                    if (toPath != null) {
                        notificationText = toPath;
                        int start = notificationText.lastIndexOf('/');
                        if (start < 0) {
                            start = notificationText.lastIndexOf('\\');
                        }
                        if (start >= 0) {
                            notificationText = toPath.substring(start + 1);

                        }
                    }

                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(notificationText)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();
                    // Notifying with the foreground notification's id replaces its text and
                    // progress bar in place.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
            if ("com.teldedor.lagust12.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagust12.extra.FROM_URI");
                // Uses the same acceptance test as DOWNLOADING. Events for URIs unknown to the
                // current cache leave both the status and the counter alone.
                if (fromUri == null || fromUri.length() <= 0
                        || (!isCurrentCache && !activeCache.contains(fromUri))) {
                    return;
                }

                activeCache.setStatus(fromUri, Status.ERROR);

                String errorMessage = intent.getStringExtra("com.teldedor.lagust12.extra.ERROR_MESSAGE");
                // A non-empty downloader message is passed on. Otherwise the message-less error is
                // sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent actionIntent = new Intent();
                    actionIntent.setAction("com.teldedor.lagust12.AudioCache.broadcast.ERROR");
                    actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    actionIntent.putExtra("com.teldedor.lagust12.extra.ERROR_MESSAGE", errorMessage);
                    broadcastManager.sendBroadcast(actionIntent);
                } else {
                    broadcastError();
                }

                // Counted the same way as DOWNLOADED: only downloads of the current cache or
                // pending URIs lower the counter.
                boolean decrementActiveCount = isCurrentCache || isPending(fromUri);

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                if (decrementActiveCount) {
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // Every action other than CANCELLED stops here, including ones already handled above.
            if (!"com.teldedor.lagust12.FileDownloader.broadcast.CANCELLED".equals(action)) {
                return;
            }
            String fromUri = intent.getStringExtra("com.teldedor.lagust12.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0
                    || (!isCurrentCache && !activeCache.contains(fromUri))) {
                return;
            }
            // The CANCELLED status is recorded even for a download that does not count toward the
            // counter.
            activeCache.setStatus(fromUri, Status.CANCELLED);

            // A cancellation that does not count stops here, leaving pendingDownloads and the
            // counter unchanged.
            if (!isCurrentCache && !isPending(fromUri)) {
                return;
            }

            if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                    pendingDownloads = null;
                }
            }

            --activeDownloadCount;
            if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
    }
    /**
     * Only results for the file named in savingFileName are accepted. After SAVED, CANCELLED or
     * ERROR, savingFileName is cleared so startSaver can save that name again, and any load
     * waiting in pendingLoadName is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldedor.lagust12.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.teldedor.lagust12.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                // Only a successful save moves lastSavedTime. After CANCELLED or ERROR,
                // needsSave() stays true and the next saveIfChanged() tries again.
                lastSavedTime = System.currentTimeMillis();

                Intent actionIntent = new Intent();
                actionIntent.setAction("com.teldedor.lagust12.AudioCache.broadcast.SAVED");
                actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                actionIntent.putExtra("com.teldedor.lagust12.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(actionIntent);

                savingFileName = "";
                // The waiting load starts only now that the save has finished. loadCache clears
                // pendingLoadName itself when the names match, and the assignment below clears it
                // in every case.
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    loadCache(pendingLoadName);
                    pendingLoadName = "";
                }
                return;
            }
            if ("com.teldedor.lagust12.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldedor.lagust12.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(filename);

                savingFileName = "";
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    loadCache(pendingLoadName);
                    pendingLoadName = "";
                }
                return;
            }
            if (! "com.teldedor.lagust12.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                return;
            }

            String filename = intent.getStringExtra("com.teldedor.lagust12.extra.FILENAME");
            if (filename == null || !filename.equals(savingFileName)) {
                return;
            }
            // Sends the message-less error. The broadcast does not include the name of the file
            // that failed to save.
            broadcastError();

            savingFileName = "";

            if (pendingLoadName != null && pendingLoadName.length() > 0) {
                loadCache(pendingLoadName);
                pendingLoadName = "";
            }
        }
    }

    /**
     * Handles two kinds of load. A MERGE_AND_DELETE load, started by mergeCache, folds another
     * cache file into the active map and deletes that file. A plain load, started by loadCache,
     * installs the loaded map as the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldedor.lagust12.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.teldedor.lagust12.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean isMergeAndDelete = intent.getBooleanExtra(
                            "com.teldedor.lagust12.extra.MERGE_AND_DELETE", false);
                    if (isMergeAndDelete) {
                        // Merge the loaded cache into the active one, then delete its file.
                        boolean deleted = false;
                        // Merging the current cache file into itself is never done.
                        if (! filename.equals(currentCacheName)) {
                            // Looks up the map registered under the loaded file's name. If none is
                            // registered, nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheStatusListener;

                                // mergeFrom is called on the loaded map with the active map as its
                                // argument. The loaded map then becomes activeCache and is
                                // registered under currentCacheName, so the merged result is
                                // stored and saved under the current name.
                                if (cache != activeCache && activeCache != null) {
                                    cache.mergeFrom(activeCache);
                                }
                                activeCache = cache;
                                registerCache(currentCacheName, activeCache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The deletion runs through FileDeleteTask, and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                }
                                            });
                                    deleteTask.execute(file.getAbsolutePath());
                                }
                                // Recording the name as not found makes later mergeCache calls
                                // skip it. Dropping the registry entry removes the old name's map.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping the time makes needsSave() true, so the merged map is
                            // written at the next save.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A plain load result is applied only if its file is still the selected cache.
                    // A result for a file the user has since switched away from is ignored.
                    if (filename.equals(currentCacheName)) {
                        // switchCache picks the map registered under this name. When that map is a
                        // different object from activeCache, the entries of activeCache are merged
                        // into it before it becomes active.
                        switchCache(filename, true);

                        if (filename.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastModifiedTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.teldedor.lagust12.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldedor.lagust12.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFileName = "";
                return;
            }
            // In merge mode a missing file is only remembered, so mergeCache will not ask for it
            // again. In plain mode an error is reported only if this was the load in flight.
            if ("com.teldedor.lagust12.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.teldedor.lagust12.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra(
                        "com.teldedor.lagust12.extra.MERGE_AND_DELETE", false);
                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if (  "com.teldedor.lagust12.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldedor.lagust12.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra(
                        "com.teldedor.lagust12.extra.MERGE_AND_DELETE", false);
                // In merge mode a loader error is ignored, and nothing is broadcast.
                if (isMergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives the results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends for
     * other cache files. The URI arrives as KEY and the path as PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldedor.lagust12.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagust12.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.teldedor.lagust12.extra.PATH");

                if (intent.getBooleanExtra("com.teldedor.lagust12.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.teldedor.lagust12.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {}
                    }
                }

                // DOWNLOADED is broadcast in both branches. Only a pending URI also cleans up
                // pendingDownloads and lowers the counter, with the same clamp, save and
                // stopForeground steps as in FileDownloaderReceiver.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);

                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
                return;
            }
            // A cancelled or failed update sends no broadcast here. It only releases a pending
            // URI's share of the counter.
            if ("com.teldedor.lagust12.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldedor.lagust12.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if (!"com.teldedor.lagust12.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                return;
            }
            String fromUri = intent.getStringExtra("com.teldedor.lagust12.extra.KEY");
            if (fromUri == null || fromUri.length() <= 0) {
                return;
            }
            if (isPending(fromUri)) {
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                --activeDownloadCount;
                if (activeDownloadCount <= 0) {
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate and used by every broadcast helper and receiver registration.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of downloads holding the foreground notification. It is raised by
     * showForegroundNotification and lowered by the receivers, never below 0.
     */
    private int activeDownloadCount;

    /**
     * Wall-clock milliseconds. needsSave compares this with lastModifiedTime.
     */
    private long lastSavedTime;
    private long lastModifiedTime;

    /**
     * An empty string means no cache file is selected. Saves are skipped for an empty name.
     */
    private String currentCacheName = "";
    /**
     * A cache file name whose load should start once the current save finishes. An empty string
     * means there is none.
     */
    private String pendingLoadName = "";
    /**
     * URIs whose download has started and not yet finished. Null rather than empty when there are
     * none.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the save in flight, or empty when there is none. Set to empty in onCreate and
     * onDestroy.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty when there is none. loadCache refuses to start a second
     * load of the same name.
     */
    private String loadingFileName;

    /**
     * Static, so it lives on across service instances and can be read by other components through
     * getCache. It is created lazily as a ConcurrentHashMap, which allows concurrent access.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * An empty or null name is ignored. Passing a null cache removes the entry for the name, which
     * also keeps null values out of the ConcurrentHashMap.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if (name == null || name.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry == null) {
            return;
        }
        if (cache != null) {
            cacheRegistry.put(name, cache);
        } else {
            cacheRegistry.remove(name);
        }
    }
    /**
     * Returns null for an empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String name) {
        if (name == null || name.length() <= 0) {
            return null;
        }
        return cacheRegistry != null ? cacheRegistry.get(name) : null;
    }

    /**
     * Writes true under "notfound_" plus the file name in the "AudioCacheService" preferences,
     * which mergeCache reads. apply() commits the write in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor edit = pref.edit();
        if (edit == null) {
            return;
        }
        String key = "notfound_" + filename;
        edit.putBoolean(key, true);
        edit.apply();
    }
    /**
     * Capacity argument passed to every new AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Reports deletions performed by the map itself. A failure is sent as an error whose FILE
     * extra is the URI and whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String from_uri, String to_path, boolean success) {
            if (success) {
                broadcastDeleted(from_uri, to_path);
            } else {
                broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
            }
        }
    };
    /**
     * Starts with the default map. Its statusListener is attached in onCreate, so status changes
     * made before then do not stamp lastModifiedTime.
     */
    private AudioCacheMap activeCache = new AudioCacheMap( AudioCacheService.defaultCacheSize(), deleteListener );

    /**
     * A null map or an empty name does nothing. A save of the name already in flight is also
     * skipped, which keeps SAVED results matched to savingFileName. The intent carries only the
     * filename, so the map is first registered under that name where getCache can find it.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }

        if (filename.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.teldedor.lagust12.extra.FILENAME", filename);
        savingFileName = filename;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
    /**
     * If no map is registered under the name, a fresh empty map is registered and a load from the
     * file is started, and the loader receiver later calls back here with mergeCache true.
     * Otherwise the registered map is reused with both listeners reattached. currentCacheName is
     * updated in both cases.
     */
    private void switchCache(String  filename, boolean mergeCache) {
        AudioCacheMap temp = AudioCacheService.getCache(filename);
        if (temp == null) {
            activeCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            activeCache.statusListener = cacheStatusListener;
            AudioCacheService.registerCache(filename, activeCache);
            loadCache(filename);
        } else {
            temp.deleteListener = deleteListener;
            temp.statusListener = cacheStatusListener;
            if (mergeCache && activeCache != null && temp != activeCache) {
                temp.mergeFrom(activeCache);
            }
            activeCache = temp;
        }
        currentCacheName = filename;
    }
    /**
     * Skips a null or empty name and a name already loading. The LOADED, CANCELLED, FILE_NOT_FOUND
     * or ERROR result arrives at AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0
            || filename.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.teldedor.lagust12.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);

        if (filename.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /**
     * Optional extra listener. cacheStatusListener calls it after broadcasting, whenever it is
     * non-null.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * The filename must be non-null. Selecting the current name does nothing. With no cache
     * selected yet, the chosen cache absorbs the current map's entries. Otherwise the current map
     * is registered and saved under its own name before switching without a merge. For example,
     * going from "a" to "b" saves "a" and then loads or reuses "b".
     */
    public final void selectCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (activeCache != null) {
            if (filename.equals(currentCacheName)) {
                return;
            }
            if (currentCacheName == null || currentCacheName.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            registerCache(currentCacheName, activeCache);
            saveCache(currentCacheName);
        }
        switchCache(filename, false);
    }

    private void saveCache(String filename) {
        startSaver(filename, activeCache);
    }

    /**
     * Skips names already recorded as not found and the current cache's own name. The merge itself
     * happens in AudioCacheLoaderReceiver once the loader reports LOADED.
     */
    public final void mergeCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (pref != null) {
            notFound = pref.getBoolean("notfound_" + filename, false);
        }
        if (!notFound && !filename.equals(currentCacheName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.teldedor.lagust12.extra.FILENAME", filename);
            intent.putExtra("com.teldedor.lagust12.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. It returns false for a null or empty URI, a null map, or no network.
     * The pending check comes first and is null-safe.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (activeCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // An entry whose file has gone missing falls through and is downloaded again.
        if (!overwrite && activeCache.hasFile(fromUri)) {
            String path = activeCache.getPath(fromUri);
            if (new File(path).exists()) {
                activeCache.setStatus(fromUri, Status.READY);

                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }

        if (! NetworkChecker.isAvailable()) {
            return false;
        }

        // The notification is shown before the request is sent, and showForegroundNotification
        // raises the counter that the matching DOWNLOADED, ERROR or CANCELLED event lowers.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);

        activeCache.setStatus(fromUri, Status.QUEUED);

        // mkdirs makes sure the cache directory exists. The new path is stored in the map first,
        // so TO_PATH below reads it back from there.
        File file = new File(activeCache.getDirectory());
        file.mkdirs();
        activeCache.setPath(fromUri, activeCache.createPath(fromUri));

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.teldedor.lagust12.extra.FROM_URI", fromUri);
        intent.putExtra("com.teldedor.lagust12.extra.TO_PATH", activeCache.getPath(fromUri));
        intent.putExtra("com.teldedor.lagust12.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.teldedor.lagust12.extra.AUTOPLAY", autoplay);
        // Lets the receivers tell whether a result belongs to the cache that was selected when the
        // download started.
        intent.putExtra("com.teldedor.lagust12.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        intent.putExtra("com.teldedor.lagust12.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null)
            intent.putExtra("com.teldedor.lagust12.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.teldedor.lagust12.extra.OVERWRITE", false);

        // An HTML response is listed as unacceptable for an audio download.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.teldedor.lagust12.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

        startService(intent);

        // Recorded after the request is sent. A second download() for the same URI then returns
        // true without starting another.
        trackPending(fromUri);

        return true;
    }

    /**
     * A cancel is sent only for an item in QUEUED or DOWNLOADING status. The outcome comes back as
     * a FileDownloader CANCELLED event.
     */
    public final void cancelDownload(String fromUri) {
        if (activeCache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        Status status = activeCache.getStatus(fromUri);
        if (status == Status.QUEUED || status == Status.DOWNLOADING) {
            Intent intent = new Intent("com.teldedor.lagust12.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.teldedor.lagust12.extra.FROM_URI", fromUri);
            intent.putExtra("com.teldedor.lagust12.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.teldedor.lagust12.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            startService(intent);
        }
    }

    /**
     * Returns false for bad input, a null map, no network, or no entry for the URI. It returns
     * true when the stored path is empty, when the file is already gone, or when an asynchronous
     * delete has been started.
     */
    public final boolean deleteCached(final String fromUri) {
        if (activeCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (! NetworkChecker.isAvailable()) {
            return false;
        }

        if (! activeCache.hasFile(fromUri)) {
            return false;
        }

        final String path = activeCache.getPath(fromUri);

        if (path == null || path.length() <= 0) {
            return true;
        }

        if (new File(path).exists()) {
            // Only when the delete succeeds is the entry marked not downloaded and READY and
            // DELETED broadcast. Otherwise an error naming the path is sent.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    if (success) {
                        activeCache.setDownloaded(fromUri, false);
                        activeCache.setStatus(fromUri, Status.READY);
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleteTask.execute(path);
        } else {
            // The file is already gone, so the entry is reset straight away and no DELETED
            // broadcast is sent.
            activeCache.setDownloaded(fromUri, false);
            activeCache.setStatus(fromUri, Status.READY);
        }
        return true;
    }

    /**
     * These setters and the getters below pass straight through to activeCache. After onDestroy
     * sets activeCache to null, the setters do nothing and the getters return empty defaults.
     */
    public final void setItemFlag(String fromUri, boolean value) {
        if (activeCache != null) {
            activeCache.setDownloaded(fromUri, value);
        }
    }
    public final void setItemStatus(String fromUri, Status status) {
        if (activeCache != null) {
            activeCache.setStatus(fromUri, status);
        }
    }
    public final void setItemProgress(String fromUri, int progress) {
        if (activeCache != null) {
            activeCache.setProgress(fromUri, progress);
        }
    }
    public final void setItemProgressStatus(String fromUri, int progress, Status status) {
        if (activeCache != null) {
            activeCache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (activeCache != null) {
            return activeCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }
    public final String getCacheDirectory() {
        if (activeCache != null) {
            return activeCache.getDirectory();
        }
        return "";
    }
    /**
     * Answers whether the map has an entry for the URI. It does not check the file on disk.
     */
    public final boolean isDownloaded(String fromUri) {
        if (activeCache != null) {
            return activeCache.contains(fromUri);
        }
        return false;
    }
    public final boolean hasFile(String fromUri) {
        if (activeCache != null) {
            return activeCache.hasFile(fromUri);
        }
        return false;
    }
    public final String getFilePath(String fromUri) {
        if (activeCache != null) {
            return activeCache.getPath(fromUri);
        }
        return "";
    }
    public final String getTempPath(String fromUri) {
        if (activeCache != null) {
            return activeCache.getTempPath(fromUri);
        }
        return "";
    }

    /**
     * Every status change stamps lastModifiedTime, which makes needsSave() true. It then
     * broadcasts STATUS_CHANGE with the enum constant's name and the URI before calling the
     * optional listener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, Status status) {
            lastModifiedTime = System.currentTimeMillis();

            Intent actionIntent = new Intent();
            actionIntent.setAction("com.teldedor.lagust12.AudioCache.broadcast.STATUS_CHANGE");
            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
            actionIntent.putExtra("com.teldedor.lagust12.extra.STATUS", status.name());
            actionIntent.putExtra("com.teldedor.lagust12.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(actionIntent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * broadcastManager is set first because the receiver registrations below use it. On Android O
     * and later the notification channel is created before any notification can be built. Each
     * receiver is created and registered at most once, and the saving and loading names are reset
     * alongside their receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel workerChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            workerChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            workerChannel.setShowBadge(false);
            workerChannel.enableLights(false);
            workerChannel.enableVibration(false);

            notificationManager.createNotificationChannel(workerChannel);
        }
        // Replaces a missing map, or the shared AudioCacheMap.EMPTY, with a fresh one so that
        // attaching the listener never modifies the shared instance.
        if (activeCache == null || activeCache == AudioCacheMap.EMPTY) {
            activeCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        activeCache.statusListener = cacheStatusListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldedor.lagust12.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.teldedor.lagust12.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.teldedor.lagust12.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.teldedor.lagust12.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.teldedor.lagust12.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldedor.lagust12.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.teldedor.lagust12.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.teldedor.lagust12.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldedor.lagust12.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.teldedor.lagust12.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.teldedor.lagust12.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.teldedor.lagust12.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldedor.lagust12.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.teldedor.lagust12.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.teldedor.lagust12.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a ServiceBinder holding this service so that clients can call the public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. A null action would throw at the equals calls
        // below.
        String action = intent.getAction();
        if (action.equals("com.teldedor.lagust12.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.teldedor.lagust12.AudioCache.action.SAVE_CACHE")) {
            // An empty filename falls back to the current cache's name. When both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra("com.teldedor.lagust12.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only if needsSave() is true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.teldedor.lagust12.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || needsSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.teldedor.lagust12.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.teldedor.lagust12.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.teldedor.lagust12.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.teldedor.lagust12.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download() is discarded for started commands.
            download(intent.getStringExtra("com.teldedor.lagust12.extra.FROM_URI"),
                    intent.getBooleanExtra("com.teldedor.lagust12.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.teldedor.lagust12.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.teldedor.lagust12.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.teldedor.lagust12.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.teldedor.lagust12.extra.FROM_URI"));
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it just to
        // redeliver start commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no further events change the state during
        // teardown. The map is then saved if changed, its listeners are detached, and activeCache
        // is set to null, which makes the accessors return their defaults.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (activeCache != null) {
            activeCache.statusListener = null;
            activeCache.deleteListener = null;
        }
        activeCache = null;

        super.onDestroy();
    }

}
