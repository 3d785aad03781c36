/*
 * Runs HTTP downloads queued as intents, one at a time, on the IntentService worker thread, and
 * writes each one to a temporary file beside its target before renaming it into place. A CANCEL
 * intent is marked in cancelledUris on the main thread in onStartCommand. The worker checks that
 * mark before a download starts and after every buffer it reads. The same CANCEL intent waits in
 * the queue behind the downloads sent before it and clears the mark when it is handled. broadcast
 * reports every outcome and copies the request's extras, so listeners can match on FROM_URI.
 */
package com.teldedor.lagust12;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR or CANCELLED by local broadcast carrying the request's extras.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.teldedor.lagust12.FileDownloader.broadcast.";
	/**
	 * Set in onCreate, which runs before any command is delivered, and used by broadcast and by
	 * the progress loop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * URIs whose cancel came in through onStartCommand. The queued CANCEL intent clears its URI
	 * once every download queued before it has been handled.
	 */
	private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, before queuing, so it reaches the download in progress.
		if (intent != null && "com.teldedor.lagust12.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.teldedor.lagust12.extra.FROM_URI");
			if (fromUri != null) {
				// A missing FROM_URI is skipped because a ConcurrentHashMap key set rejects null.
				cancelledUris.add(fromUri);
			}
		}
		// The CANCEL intent is still queued here, so onHandleIntent later sees it and clears the
		// mark.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored without a broadcast, because broadcast needs the request's
		// extras.
		if (intent == null) {
			return;
		}
		String fromUri = intent.getStringExtra("com.teldedor.lagust12.extra.FROM_URI");
		if ("com.teldedor.lagust12.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Getting here means every download queued before the cancel has been handled, so
			// later requests for this URI download normally.
			cancelledUris.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra("com.teldedor.lagust12.extra.TO_PATH");
		if (fromUri == null || toPath == null) {
			broadcast(intent, "ERROR", "Nothing to download");
			return;
		}
		File file = new File(toPath);
		// An existing target counts as downloaded, and no request is made, unless OVERWRITE is
		// true (it defaults to false).
		if (file.exists() && !intent.getBooleanExtra("com.teldedor.lagust12.extra.OVERWRITE", false)) {
			broadcast(intent, "DOWNLOADED", null);
			return;
		}
		// A cancel that arrived before the download started gives CANCELLED without a DOWNLOADING
		// broadcast.
		if (cancelledUris.contains(fromUri)) {
			broadcast(intent, "CANCELLED", null);
			return;
		}
		broadcast(intent, "DOWNLOADING", null);
		// Data goes to the temporary name first, so toPath only ever holds a whole download.
		File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.teldedor.lagust12.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request; any status other than 200 is an error, reported
			// as, for example, "404 Not Found".
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcast(intent, "ERROR", code + " " + connection.getResponseMessage());
				return;
			}
			String mimeType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(
					"com.teldedor.lagust12.extra.UNACCEPTABLE_MIME_TYPES");
			if (mimeType != null && unacceptable != null
					&& unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase())) {
				broadcast(intent, "ERROR", "Unacceptable content type " + mimeType);
				return;
			}
			// This is -1 when the server sends no length; ItemLoader then shows 0 percent.
			long total = connection.getContentLengthLong();
			long done = 0;
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) > 0) {
					// The check comes after a read and before the write, so the chunk in hand is
					// dropped and the loop stops within one 16384-byte read of a cancel.
					if (cancelledUris.contains(fromUri)) {
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					// One PROGRESS broadcast goes out per chunk: a 1048576-byte file gives at
					// least 1048576 / 16384 = 64 of them.
					Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
					progress.putExtras(intent.getExtras());
					progress.putExtra("com.teldedor.lagust12.extra.PROGRESS_BYTES", done);
					progress.putExtra("com.teldedor.lagust12.extra.TOTAL_BYTES", total);
					broadcastManager.sendBroadcast(progress.addCategory(Intent.CATEGORY_DEFAULT));
				}
			}
			// Checked again, because a cancel can land after the last read, and the break above
			// also ends up here.
			if (cancelledUris.contains(fromUri)) {
				temp.delete();
				broadcast(intent, "CANCELLED", null);
			} else if (temp.renameTo(file)) {
				broadcast(intent, "DOWNLOADED", null);
			} else {
				temp.delete();
				broadcast(intent, "ERROR", "Unable to write " + toPath);
			}
		} catch (IOException | RuntimeException e) {
			temp.delete();
			broadcast(intent, "ERROR", e.toString());
		} finally {
			// The early returns inside the try also pass through here, so every connection that
			// was opened is disconnected.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Sends broadcast.NAME with the request's extras and, for ERROR, its message.
	 */
	private void broadcast(Intent request, String name, String errorMessage) {
		// name becomes the action suffix, as in BROADCAST_PREFIX + "ERROR", and the copied extras
		// carry FROM_URI and TO_PATH to receivers.
		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(request.getExtras());
		if (errorMessage != null) {
			broadcastIntent.putExtra("com.teldedor.lagust12.extra.ERROR_MESSAGE", errorMessage);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
