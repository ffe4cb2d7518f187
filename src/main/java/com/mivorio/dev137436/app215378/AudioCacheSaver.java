package com.mivorio.dev137436.app215378;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file of the app's private
 * files. Reports SAVED, CANCELLED or ERROR with the request's extras. It is started as a
 * foreground service, in the "audio_cache" channel AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
	private volatile CancelToken pendingTask;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();
			startForeground(R.id.audio_cache_save_notification, notification);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Stops a save still running on the worker thread; the old file is kept.
		if (pendingTask != null) {
			pendingTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev137436.app215378.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			CancelToken token = new DownloadCancelToken();
			pendingTask = token;
			try {
				map.save(this, filename, token);
				result = token.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
			pendingTask = null;
		}
		Intent bcast = new Intent("com.mivorio.dev137436.app215378.AudioCacheSaver.broadcast." + result);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(bcast);
	}
}
