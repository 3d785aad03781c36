/*
 * Runs as an IntentService that writes an in-memory audio cache, fetched from AudioCacheService by
 * the filename in the request, to storage on the worker thread, and reports the result as an
 * ERROR, CANCELLED or SAVED local broadcast. onCreate prepares the broadcast manager and, on
 * Android O and later, a quiet notification channel. onStartCommand runs on the main thread for
 * every start: it puts the service in the foreground on O and later and handles a CANCEL action
 * itself, while other intents are queued for onHandleIntent. The volatile task field is the link
 * between the two threads, and foreground records whether stopForeground still has to be called.
 */
package com.teldedor.lagust12;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread sets it in onHandleIntent, while onStartCommand and
	 * onDestroy read and cancel it on the main thread.
	 */
	private volatile CancelSignal task = null;
	/**
	 * Set just before startForeground and cleared wherever stopForeground runs, so each exit path
	 * leaves the foreground state only once.
	 */
	private boolean foreground = false;
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {	
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// create notification channel
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channels exist only from API 26, and creating a channel with an id that
			// already exists does not add a second one, so running this on every onCreate is
			// harmless.
			NotificationChannel notificationChannel = new NotificationChannel(
					channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy() {
		// Signals a save that may still be running when the service is torn down; the worker still
		// holds its own reference to check.
		if(task != null) {
			task.cancel();
			task = null;
		}

		if(foreground) {
			stopForeground(true);
			foreground = false;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.teldedor.lagust12.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);

		// A missing cache, a null filename or an empty filename all give ERROR, and
		// putExtras(intent) copies every extra of the request so receivers can tell which file
		// failed.
		if(cache == null || filename == null || filename.length() <= 0) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.teldedor.lagust12.AudioCacheSaver.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
			if(intent != null)
				broadcastIntent.putExtras(intent);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		else {
			// The flag is kept in a field so a CANCEL start command, delivered on the main thread,
			// can reach the save in progress. The local copy stays set when onDestroy clears the field.
			CancelSignal saving = task = new CancelFlag();

			try {
				cache.save(this, filename, saving);
				
				// A cancelled save returns normally instead of throwing, so the flag is checked
				// afterwards to choose CANCELLED over SAVED.
				if(saving.isCancelled()) {				
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.teldedor.lagust12.AudioCacheSaver.broadcast.CANCELLED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if(intent != null)
						broadcastIntent.putExtras(intent.getExtras());
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.teldedor.lagust12.AudioCacheSaver.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if(intent != null)
						broadcastIntent.putExtras(intent.getExtras());
					broadcastManager.sendBroadcast(broadcastIntent);				
				}			
			} catch (IOException e) {
				// Any read or write failure during the save becomes an ERROR broadcast instead of
				// ending the worker thread.
				e.printStackTrace();

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.teldedor.lagust12.AudioCacheSaver.broadcast.ERROR");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
				if(intent != null)
					broadcastIntent.putExtras(intent.getExtras());
				broadcastManager.sendBroadcast(broadcastIntent);				
			}
		}
		
		// Runs after every handled intent, not only the last queued one, so the notification goes
		// away as each request finishes.
		if(foreground) {
			stopForeground(true);
			foreground = false;
		}
	}
	
	/**
	 * The notification is posted before the action is checked, so a CANCEL start also enters the
	 * foreground and leaves it again at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification =
						new NotificationCompat.Builder(getApplicationContext(), channelId)
				.setContentTitle(getString(R.string.audio_notification_saving))
				.setContentText("")
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(R.drawable.ic_save_white_24dp)
				.setShowWhen(false)
				.build();

				foreground = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			if(action != null) {
				// stopSelf() without a start id stops the whole service, and onDestroy then
				// cancels the flag again and clears the field.
				if(action.equals("com.teldedor.lagust12.AudioCacheSaver.action.CANCEL")) {
					if(task != null) task.cancel();

					stopForeground(true);
					foreground = false;

					stopSelf();
					// Not queued: onHandleIntent has nothing to do for a cancel.
					return START_NOT_STICKY;
				}
			}
		}

		// Null intents and every action other than CANCEL go to IntentService, which queues them
		// for onHandleIntent on its worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
