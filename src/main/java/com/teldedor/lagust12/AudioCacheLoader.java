/*
 * Reads a named cache file into a fresh AudioCacheMap on the IntentService worker thread. The map
 * is handed to AudioCacheService only when the load ends without a cancel, and the outcome is
 * reported by a local broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 * The cancel signal of the running load is kept in a field so onDestroy can stop it.
 */
package com.teldedor.lagust12;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by the FILENAME extra into a new AudioCacheMap, registers it with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR by local broadcast
 * carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared between the worker thread and onDestroy on the main thread; holds the signal of the
	 * latest load, or null before any load.
	 */
	private CancelSignal task = null;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancelling lets a load still running on the worker thread stop early, so it broadcasts
		// CANCELLED instead of registering the map.
		if(task != null) {
			task.cancel();
			task = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.teldedor.lagust12.extra.FILENAME");

		if(filename == null || filename.length() <= 0) {
			broadcast(intent, "ERROR");
			return;
		}
		task = new CancelFlag();
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try {
			cache.load(this, filename, task);

			// A cancelled load may hold only some of the file's entries, so it is not registered.
			if(task.isCancelled()) {
				broadcast(intent, "CANCELLED");
			}
			else {
				AudioCacheService.registerCache(filename, cache);
				broadcast(intent, "LOADED");
			}
		} catch (FileNotFoundException e) {
			// This catch comes before the IOException one because FileNotFoundException is a
			// subclass, so a missing file gets its own action.
			broadcast(intent, "FILE_NOT_FOUND");
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(intent, "ERROR");
		}
	}

	private void broadcast(Intent intent, String name) {
		Intent broadcastIntent = new Intent();
		// Receivers match on this full action string; the request's extras are copied so a
		// receiver can tell which filename the answer belongs to.
		broadcastIntent.setAction("com.teldedor.lagust12.AudioCacheLoader.broadcast." + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
