package com.mivorio.dev137436.app215378;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into the map AudioCacheService registers under
 * its name (a new map, registered once loaded, when there is none). Reports LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	private volatile CancelToken pendingTask;
	private LocalBroadcastManager broadcastManager;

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
		// Stops a load still running on the worker thread.
		if (pendingTask != null) {
			pendingTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev137436.app215378.extra.FILENAME");
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap();
			}
			CancelToken token = new DownloadCancelToken();
			pendingTask = token;
			try {
				map.load(this, filename, token);
				if (token.isCancelled()) {
					result = "CANCELLED";
				} else {
					AudioCacheService.putCacheMap(filename, map);
					result = "LOADED";
				}
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
			}
			pendingTask = null;
		}
		Intent bcast = new Intent("com.mivorio.dev137436.app215378.AudioCacheLoader.broadcast." + result);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(bcast);
	}
}
