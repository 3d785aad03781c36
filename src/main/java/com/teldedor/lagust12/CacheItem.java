package com.teldedor.lagust12;

/**
 * One entry of an AudioCacheMap: where the downloaded file lives and how far its download got.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, ERROR, CANCELLED }

	public String path;
	public boolean downloaded;
	public Status status = Status.READY;
	/**
	 * A new item starts READY, with no path and not downloaded.
	 */
	public int progress;

	/**
	 * A fresh item, handed out for keys that have no entry.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
