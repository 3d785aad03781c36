/*
 * Marks one entry of a stored audio cache as downloaded, using an IntentService worker thread. For
 * the SET_DOWNLOADED action it loads the named cache file into a new AudioCacheMap, records the
 * key's path, downloaded flag and DOWNLOADED status, and saves the map back, reporting SAVED,
 * CANCELLED or ERROR as local broadcasts. Channel setup, foreground handling and the CANCEL path
 * in onStartCommand follow AudioCacheSaver. The volatile task field holds the cancel flag of
 * whichever step, load or save, is running, so a cancel from the main thread reaches it.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Null between the load and save steps, so a CANCEL arriving then only stops the service and
	 * has no flag to set.
	 */
	private volatile CancelSignal task = null;
	private boolean foreground = false;
	
    public AudioCacheUpdater() {  
        super("AudioCacheUpdater");
    }

	@Override
	public void onCreate() {	
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// create notification channel
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

	/**
	 * The request needs a non-empty cache filename, key and path, checked in that order; the first
	 * one missing sends ERROR and no file is read or written.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
    	// leaving this block early still ends the foreground state below
    	handle:
    	if(intent != null) {
    		String action = intent.getAction();

    		// Only SET_DOWNLOADED does work here; a CANCEL intent that reaches the queue matches
    		// the empty branch below, since its work is done in onStartCommand.
    		if("com.teldedor.lagust12.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
    			String cacheFilename = intent.getStringExtra("com.teldedor.lagust12.extra.AUDIO_CACHE_FILENAME");
    			if(cacheFilename == null || cacheFilename.length() <= 0) {
    				sendErrorBroadcast(intent);
    			}
    			else {
    				String key = intent.getStringExtra("com.teldedor.lagust12.extra.KEY");
    				if(key == null || key.length() <= 0) {
        				sendErrorBroadcast(intent);
    				}
    				else {
        				String path = intent.getStringExtra("com.teldedor.lagust12.extra.PATH");
        				if(path == null || path.length() <= 0) {
            				sendErrorBroadcast(intent);
        				}
        				else {
        					// Starts empty, so when the cache file does not exist yet the
        					// FileNotFoundException is ignored and the saved file ends up holding
        					// only this one entry.
        					AudioCacheMap cache = new AudioCacheMap();
        					
        					// load the existing cache file, if there is one
        					CancelSignal loading = task = new CancelFlag();
        					try {
								cache.load(this, cacheFilename, loading);
								
								// if the operation was cancelled, set task back to null
								if(loading.isCancelled()) {
									// Cancelled during the load: no entry has been changed,
									// nothing is written, and CANCELLED is sent instead.
									sendCancelledBroadcast(intent);
									task = null;
									break handle;
								}				
								else task = null;
								
							} catch(FileNotFoundException e) {
								// do nothing
							} catch (IOException e) {
								// Other read errors stop the request before any change, so a file
								// that could not be read is not replaced by a map holding only
								// this entry.
								e.printStackTrace();
								sendErrorBroadcast(intent);
								task = null;
								break handle;
							}
        					
	    					// For example, key "k" with path "/music/a.mp3" leaves entry "k" with
	    					// that path, downloaded set to true and status DOWNLOADED before the
	    					// save.
	    					cache.setPath(key, path);
	    	    			cache.setDownloaded(key, true);
	    	    			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
	    	    			
        					if(cacheFilename != null && cacheFilename.length() > 0) {
        						// The local copy stays set when onDestroy clears the field.
        						CancelSignal saving = task = new CancelFlag();
        						try {
									cache.save(this, cacheFilename, saving);
									
									// A cancelled save sends CANCELLED and skips the SAVED
									// broadcast.
									if(saving.isCancelled()) {				
										sendCancelledBroadcast(intent);
										break handle;
									}
									else task = null;
									
									// announce that the file was saved
			    					Intent broadcastIntent = new Intent();
			    					// The request's extras are copied so receivers get back the
			    					// filename, key and path that were saved.
			    					broadcastIntent.setAction("com.teldedor.lagust12.AudioCacheUpdater.broadcast.SAVED");
			    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    					if(intent != null)
			    						broadcastIntent.putExtras(intent.getExtras());
			    					broadcastManager.sendBroadcast(broadcastIntent);
		    					} catch (IOException e) {
									e.printStackTrace();
									// A write failure is reported as ERROR; the entry changes
									// exist only in this local map and are lost.
									sendErrorBroadcast(intent);
								}
        					}
        					else {
        						sendErrorBroadcast(intent);
        					}
        				}
    				}
    			}    			
    		}
            else if("com.teldedor.lagust12.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
    	}

		// Also reached by every break handle, so failed and cancelled requests leave the
		// foreground too.
		if(foreground) {
			stopForeground(true);
			foreground = false;
		}
	}
	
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
				// Unlike AudioCacheSaver, this branch does not return, so the CANCEL intent is
				// also handed to the queue below, where onHandleIntent ignores it.
				if(action.equals("com.teldedor.lagust12.AudioCacheUpdater.action.CANCEL")) {
					if(task != null) task.cancel();

					stopForeground(true);
					foreground = false;

					stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * putExtras(Intent) copies all extras of the request; with a null request the broadcast
	 * carries no extras.
	 */
	private void sendErrorBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.teldedor.lagust12.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
		if(intent != null)
			broadcastIntent.putExtras(intent);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void sendCancelledBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.teldedor.lagust12.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcastIntent);				
	}
}
