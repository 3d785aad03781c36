package com.teldedor.lagust12;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Resolves an AudioItem to the local file of its track through AudioCacheService: a file already
 * in the cache at once, else once the service has downloaded it.
 */
public class ItemLoader extends BroadcastReceiver {
    /**
     * Told of the loaded track, or of a status: code -1 when the download failed, -3 when it could
     * not start, and the percentage done while it runs.
     */
    interface ItemLoadListener {
        void onLoaded(Track track);
        void onStatus(String message, int code);
    }

    private final Context context;
    private final AudioCacheService service;
    private String fromUri;
    private ItemLoadListener listener;
    private Runnable fallback;

    ItemLoader(Context context, AudioCacheService service) {
        this.context = context;
        this.service = service;
    }

    /**
     * Loads the item's track; on failure the listener hears why and then the fallback runs.
     */
    void load(AudioItem item, ItemLoadListener listener, Runnable fallback) {
        this.fromUri = item.path;
        this.listener = listener;
        this.fallback = fallback;
        // hasFile is checked together with the file itself, which may have gone since its entry
        // was made.
        if (service != null && service.hasFile(fromUri) && new File(service.getFilePath(fromUri)).exists()) {
            listener.onLoaded(new Track(service.getFilePath(fromUri)));
            return;
        }
        IntentFilter filter = new IntentFilter("com.teldedor.lagust12.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.teldedor.lagust12.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.teldedor.lagust12.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.teldedor.lagust12.FileDownloader.broadcast.ERROR");
        filter.addAction("com.teldedor.lagust12.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the download is requested, so no broadcast for it can come before the
        // receiver is listening.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // false from downloadFile means nothing was started and nothing will be broadcast, so the
        // load fails at once.
        if (service == null || !service.downloadFile(fromUri)) {
            fail(context.getString(R.string.unable_to_download), -3);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This receiver hears every download's broadcasts. Only those carrying this item's URI
        // count.
        if (!fromUri.equals(intent.getStringExtra("com.teldedor.lagust12.extra.FROM_URI"))) {
            return;
        }
        String action = intent.getAction();
        if (action.endsWith(".PROGRESS")) {
            long total = intent.getLongExtra("com.teldedor.lagust12.extra.TOTAL_BYTES", 0);
            long done = intent.getLongExtra("com.teldedor.lagust12.extra.PROGRESS_BYTES", 0);
            // Percent done: 5,000 of 20,000 bytes gives 25. An unknown total of -1 reports 0.
            listener.onStatus(null, total > 0 ? (int) (100 * done / total) : 0);
        } else if (action.endsWith(".ERROR")) {
            fail(intent.getStringExtra("com.teldedor.lagust12.extra.ERROR_MESSAGE"), -1);
        } else if (action.endsWith(".CANCELLED")) {
            fail(context.getString(R.string.download_cancelled), -1);
        } else {
            // DOWNLOADED or ALREADY_IN_CACHE. The file to play comes from the broadcast's TO_PATH
            // extra.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener.onLoaded(new Track(intent.getStringExtra("com.teldedor.lagust12.extra.TO_PATH")));
        }
    }

    /**
     * Unregisters first so that no later broadcast reaches a finished load. The fallback runs
     * after the listener has heard why.
     */
    private void fail(String message, int code) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onStatus(message, code);
        fallback.run();
    }
}
