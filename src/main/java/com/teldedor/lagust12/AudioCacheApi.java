package com.teldedor.lagust12;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi {
	/**
	 * Told each time the status of a cached item changes.
	 */
	interface StatusListener {
		/**
		 * Runs on the thread that called setStatus, right after the item's status was stored.
		 */
		void onStatusChanged(String fromUri, CacheItem.Status status);
	}
}
