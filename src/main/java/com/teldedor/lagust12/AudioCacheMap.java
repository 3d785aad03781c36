package com.teldedor.lagust12;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: for each source URI, the item that tells where its download went and how far
 * it got. Saved to and loaded from a file private to the app, as JSON.
 */
public class AudioCacheMap {
	/**
	 * A placeholder for "no cache"; services replace it before use.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Told when mergeFrom has deleted, or failed to delete, a duplicate file.
	 */
	public interface DeleteListener {
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	/** Suffix of the file FileDownloader writes before the download is whole. */
	static final String TEMP_SUFFIX = ".part";

	public volatile AudioCacheApi.StatusListener statusListener;
	public volatile DeleteListener deleteListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap() {
		this(16, null);
	}

	public AudioCacheMap(int initialCapacity, DeleteListener deleteListener) {
		items = new ConcurrentHashMap<>(initialCapacity);
		this.deleteListener = deleteListener;
	}

	/**
	 * Creates and stores an empty item on first use, so every setter adds its key; the getters go
	 * through getItem, which stores nothing.
	 */
	private CacheItem itemFor(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	public boolean contains(String fromUri) {
		return fromUri != null && items.containsKey(fromUri);
	}

	public boolean hasFile(String fromUri) {
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		// A file counts only when the download finished and a non-empty path is recorded.
		return item != null && item.downloaded && item.path != null && item.path.length() > 0;
	}

	public String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	public void setPath(String fromUri, String path) {
		itemFor(fromUri).path = path;
	}

	public void setDownloaded(String fromUri, boolean downloaded) {
		itemFor(fromUri).downloaded = downloaded;
	}

	public CacheItem.Status getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	public void setStatus(String fromUri, CacheItem.Status status) {
		itemFor(fromUri).status = status;
		// Read once into a local so the field cannot change between the null check and the call.
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	public void setProgress(String fromUri, int progress) {
		itemFor(fromUri).progress = progress;
	}

	/**
	 * Progress is stored first, so a status listener already sees the new progress.
	 */
	public void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	/**
	 * Never returns null: an unknown or null key gets CacheItem.empty(), which is not stored in
	 * the map.
	 */
	public CacheItem getItem(String fromUri) {
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Where downloads go: a folder of the app's under the device's public Music directory.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"lagust12").getPath();
	}

	public String createPath(String fromUri) {
		return new File(getDirectory(), Uri.parse(fromUri).getLastPathSegment()).getPath();
	}

	public String getTempPath(String fromUri) {
		// For a path ending in song.mp3 this gives song.mp3.part.
		return getPath(fromUri) + TEMP_SUFFIX;
	}

	/**
	 * Takes over the entries this map lacks. Where both maps hold a file for a key at different
	 * paths, this map's stays and the other's file is deleted.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String fromUri = entry.getKey();
			if (!contains(fromUri)) {
				// The item object is shared with other, not copied.
				items.put(fromUri, entry.getValue());
			} else if (hasFile(fromUri) && other.hasFile(fromUri)
					&& !getPath(fromUri).equals(other.getPath(fromUri))) {
				File file = new File(other.getPath(fromUri));
				// A file that is already gone counts as deleted.
				boolean success = !file.exists() || file.delete();
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleteResult(fromUri, file.getPath(), success);
				}
			}
		}
	}

	/**
	 * Adds the entries of the app's private file name. A missing file throws
	 * FileNotFoundException; a cancel stops the load and returns.
	 */
	public void load(Context context, String name, CancelSignal cancelSignal) throws IOException {
		String text = Playlist.readWhole(context, name, cancelSignal::isCancelled);
		// A null text is taken as a cancelled read, and the map is left unchanged.
		if (text == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(text);
			// A cancel part way keeps the entries already added.
			for (Iterator<String> keys = json.keys(); keys.hasNext() && !cancelSignal.isCancelled(); ) {
				String fromUri = keys.next();
				JSONObject entry = json.getJSONObject(fromUri);
				CacheItem item = CacheItem.empty();
				// Only path may be absent; a missing downloaded, status or progress fails the
				// load.
				item.path = entry.optString("path", null);
				item.downloaded = entry.getBoolean("downloaded");
				// An unknown status name throws IllegalArgumentException, reported as IOException
				// like bad JSON; entries added before it stay.
				item.status = CacheItem.Status.valueOf(entry.getString("status"));
				item.progress = entry.getInt("progress");
				items.put(fromUri, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes every entry to the app's private file name. A cancel stops the save and leaves the
	 * old file as it was.
	 */
	public void save(Context context, String name, CancelSignal cancelSignal) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				if (cancelSignal.isCancelled()) {
					return;
				}
				CacheItem item = entry.getValue();
				// A null path removes the "path" key, which load reads back as null through
				// optString.
				json.put(entry.getKey(), new JSONObject().put("path", item.path)
						.put("downloaded", item.downloaded).put("status", item.status.name())
						.put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// Checked again after the loop so a cancel on the last entry still leaves the old file.
		if (!cancelSignal.isCancelled()) {
			Playlist.writeWhole(context.getFileStreamPath(name), json.toString().getBytes("UTF-8"));
		}
	}
}
