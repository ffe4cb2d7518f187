package com.mivorio.dev137436.app215378;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
		implements AudioCacheApi {
	/**
	 * Passed as the size argument to every AudioCacheMap this service constructs, and exposed to
	 * other classes through getCacheSize.
	 */
	private static final int CACHE_SIZE = 1024;
	/**
	 * Name of the cache file the active cache belongs to, assigned only in loadCache. It is the
	 * default for SAVE_CACHE and LOAD_CACHE requests without a FILENAME extra and is stamped on
	 * each download request so later downloader broadcasts can be matched against it.
	 */
	String currentFileName = "";
	/**
	 * File name of the load started by loadFile and not yet answered; loadFile skips a second
	 * request for the same name. It stays null until onCreate sets it to an empty string.
	 */
	private String loadingFileName;
	/**
	 * Load to start once the in-flight save ends; each of the saver receiver's three outcomes
	 * starts it through loadFile and then empties it.
	 */
	private String queuedFileName = "";
	/**
	 * File name of the save started by startSaver and not yet answered. A second save of the same
	 * name is skipped until the saver receiver clears it, and saver broadcasts naming any other
	 * file are ignored.
	 */
	private String savingFileName;
	/**
	 * Wall-clock millis of the last item status change or accepted load, compared with
	 * lastSaveTime in hasUnsavedChanges.
	 */
	private long lastChangeTime;
	/**
	 * Wall-clock millis at which the saver last confirmed a save of savingFileName. Example:
	 * change at 1000 and save at 900 means unsaved; a SAVED arriving at 1200 makes the cache count
	 * as saved until the next change.
	 */
	private long lastSaveTime;
	LocalBroadcastManager broadcastManager;
	/**
	 * Handed to every AudioCacheMap this service owns, so deletions driven by the map turn into
	 * DELETED broadcasts on success or an ERROR broadcast whose message names the path on failure.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleteFinished(String fromUri, String path,
				boolean success) {
			if (success) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastErrorMessage(fromUri,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built when the instance is constructed; onCreate replaces it only if it is null or the
	 * shared EMPTY map. cacheStatusCallback is declared further down, so it is still null at this
	 * point and is attached later.
	 */
	AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteCallback);
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private StatusListener statusListener;
	/**
	 * Static, so it outlives any one service instance in the process and lets a restarted service
	 * reuse a map instead of reading the file again. Created lazily in putCacheMap as a
	 * ConcurrentHashMap, which rejects null keys and values, hence the guards there.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder downloadNotification;
	/**
	 * URIs whose download is in flight. Created lazily and reset to null once it empties, so every
	 * reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of download requests holding the foreground notification; finishActiveDownload clamps
	 * it so it never stays below zero.
	 */
	private int activeDownloadCount;

	static int getCacheSize() {
		return CACHE_SIZE;
	}

	/**
	 * Every bind gets a new ServiceBinder wrapping this instance, through which clients reach the
	 * AudioCacheApi methods.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before the receivers below are registered and before any broadcast helper
		// runs.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
		// NetworkChecker gets the application context here, before downloadFile or deleteItem can
		// call isAvailable.
		NetworkChecker.context = getApplicationContext();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From Android O on, notifications need a channel; its ID must match the one used in
		// getDownloadNotification. Low importance, no badge, lights or vibration, and hidden on
		// the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			CharSequence channelName = this.getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Reuses the map built by the field initializer unless it is missing or is the EMPTY map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(CACHE_SIZE, deleteCallback);
		}

		// Attached here because the field initializer ran before cacheStatusCallback was assigned.
		cache.statusCallback = cacheStatusCallback;

		// Each receiver is created and registered only when absent, so a second onCreate on the
		// same instance cannot register a duplicate; onDestroy unregisters and nulls them.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app215378.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app215378.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app215378.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app215378.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app215378.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(
						downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app215378.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app215378.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app215378.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(
						saverReceiver, filter);
				// Starts from an empty name so no save counts as in flight.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app215378.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app215378.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev137436.app215378.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app215378.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(
						loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app215378.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app215378.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app215378.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(
						updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * With no map registered for filename, it creates an empty map, registers it, makes it current
	 * and starts an asynchronous load whose LOADED broadcast calls back here with saveOld true.
	 * Otherwise it adopts the registered map, rewires both callbacks to this service, and, when
	 * saveOld is set and the map differs from the current one, merges the current entries into it
	 * first. currentFileName is updated in both branches, which is what lets the loader receiver
	 * accept the matching LOADED broadcast.
	 */
	void loadCache(String filename, boolean saveOld) {
		AudioCacheMap existingCacheMap = AudioCacheService
				.getCacheMap(filename);
		if (existingCacheMap == null) {
			cache = new AudioCacheMap(CACHE_SIZE, deleteCallback);
			cache.statusCallback = cacheStatusCallback;
			AudioCacheService.putCacheMap(filename, cache);
			loadFile(filename);
		} else {
			existingCacheMap.deleteCallback = deleteCallback;
			existingCacheMap.statusCallback = cacheStatusCallback;
			if (saveOld && cache != null && existingCacheMap != cache) {
				existingCacheMap.mergeFrom(cache);
			}
			cache = existingCacheMap;
		}
		currentFileName = filename;
	}

	/**
	 * Does nothing on a null or empty name, a null cache, or a name whose save is already running;
	 * see startSaver.
	 */
	void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when
	 * the FILENAME extra is missing or empty. START_NOT_STICKY tells the system not to recreate
	 * the service after it is killed unless new start requests arrive.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev137436.app215378.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev137436.app215378.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436.app215378.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null
						&& currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra(
					"com.mivorio.dev137436.app215378.extra.ONLY_IF_CHANGED",
					false);
			// With ONLY_IF_CHANGED absent or false the save runs regardless of the timestamps.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev137436.app215378.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436.app215378.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null
						&& currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			loadFile(filename);
		} else if (action.equals("com.mivorio.dev137436.app215378.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev137436.app215378.AudioCache.action.DOWNLOAD")) {
			// Missing OVERWRITE and AUTOPLAY extras default to false, and a missing
			// AUTOPLAY_INTENT passes null.
			String fromUri = intent
					.getStringExtra("com.mivorio.dev137436.app215378.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
					"com.mivorio.dev137436.app215378.extra.OVERWRITE",
					false);
			boolean autoplay = intent.getBooleanExtra(
					"com.mivorio.dev137436.app215378.extra.AUTOPLAY",
					false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app215378.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev137436.app215378.AudioCache.action.DELETE")) {
			String fromUri = intent
					.getStringExtra("com.mivorio.dev137436.app215378.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Receivers are unregistered first so no broadcast reaches the service while it is being torn
	 * down. The callbacks are cut from the map afterwards because it may still sit in the static
	 * cacheMaps and later be adopted by another instance.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(
					downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(
					loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(
					updaterReceiver);
			updaterReceiver = null;
		}
		// Runs before cache is nulled because the save reads it. savingFileName was just reset, so
		// this save is not skipped as a duplicate of one still running.
		saveIfChanged();
		if (cache != null) {
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Starts a save of the current file only when hasUnsavedChanges reports a change newer than
	 * the last confirmed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * Returning true asks the system to call onRebind, rather than onBind, when clients bind
	 * again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Registers value under filename, or removes the entry when value is null. Null or empty names
	 * are ignored and the map is created on first use.
	 */
	public static void putCacheMap(String filename,
			AudioCacheMap value) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (value != null) {
					cacheMaps.put(filename,
							value);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything has been registered, or when no map
	 * is stored under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap existingCacheMap = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				existingCacheMap = cacheMaps.get(filename);
			}
		}
		return existingCacheMap;
	}

	/**
	 * Handles a LOADED broadcast with MERGE_AND_DELETE for a file other than the current one. If
	 * that file's map is registered, the current entries are merged into it, it becomes the
	 * current cache under currentFileName, its backing file in the app's files directory is
	 * deleted asynchronously, the name is marked not found, and its own registry entry is dropped.
	 * Example: current a, loaded b leaves cacheMaps holding a mapped to the merged map, nothing
	 * under b, and notfound_b set. Returns true only in that case.
	 */
	private boolean mergeCache(String filename) {
		boolean merged = false;
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(currentFileName)) {
				AudioCacheMap existingCacheMap = AudioCacheService
						.getCacheMap(filename);
				if (existingCacheMap != null) {
					merged = true;
					existingCacheMap.deleteCallback = deleteCallback;
					existingCacheMap.statusCallback = cacheStatusCallback;
					if (existingCacheMap != cache && cache != null) {
						existingCacheMap.mergeFrom(cache);
					}
					cache = existingCacheMap;
					AudioCacheService.putCacheMap(currentFileName,
							cache);
					File file = getFileStreamPath(filename);
					final String filePath = file.getAbsolutePath();
					if (file.exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
							@Override
							public void onDeleteFinished(boolean status) {
							}
						});
						task.execute(filePath);
					}
					markNotFound(this, filename);
					if (cacheMaps != null) {
						cacheMaps.remove(filename);
					}
				}
			}
		}
		return merged;
	}

	/**
	 * Strictly greater, so equal stamps count as saved; both start at 0, so a fresh instance
	 * reports nothing to save.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Stores true under notfound_ followed by the file name in the private preferences file
	 * AudioCacheService; apply writes asynchronously. Null or empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPref = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					String key = "notfound_" + filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver intent carries only the file name; the map itself is published in cacheMaps under
	 * that name just before. savingFileName is set before the saver starts so a second request for
	 * the same file in the meantime is skipped.
	 */
	private void startSaver(String filename,
			AudioCacheMap newCache) {
		if (filename != null && filename.length() > 0 && newCache != null) {
			if (!filename.equals(savingFileName)) {
				Intent saverIntent = new Intent(this,
						AudioCacheSaver.class);
				putCacheMap(filename, newCache);
				saverIntent.putExtra("com.mivorio.dev137436.app215378.extra.FILENAME", filename);
				savingFileName = filename;
				android.support.v4.content.ContextCompat.startForegroundService(
						this, saverIntent);
			}
		}
	}

	/**
	 * Used for a finished download whose request came from a cache file other than the current
	 * one, so AudioCacheUpdater records it in that file. All three strings must be non-empty. The
	 * downloader broadcast's extras are copied first and the cache file name, KEY and PATH extras
	 * are then set over them.
	 */
	private void startSetDownloaded(String filename,
			String fromUri, String path, Intent intent) {
		if (filename != null && !filename.isEmpty()) {
			if (fromUri != null && !fromUri.isEmpty()) {
				if (path != null && !path.isEmpty()) {
					Intent setDownloadedIntent = new Intent(
							"com.mivorio.dev137436.app215378.AudioCacheUpdater.action.SET_DOWNLOADED",
							null, getApplicationContext(),
							AudioCacheUpdater.class);
					if (intent != null) {
						setDownloadedIntent.putExtras(intent.getExtras());
					}
					setDownloadedIntent.putExtra("com.mivorio.dev137436.app215378.extra.AUDIO_CACHE_FILENAME", filename);
					setDownloadedIntent.putExtra("com.mivorio.dev137436.app215378.extra.KEY", fromUri);
					setDownloadedIntent.putExtra("com.mivorio.dev137436.app215378.extra.PATH", path);
					android.support.v4.content.ContextCompat.startForegroundService(this, setDownloadedIntent);
				}
			}
		}
	}

	/**
	 * Every item status change reported by the map marks the cache unsaved, broadcasts
	 * STATUS_CHANGE with the status enum name and the item's file, and is passed to statusListener
	 * when one is set.
	 */
	private StatusListener cacheStatusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String fileName,
				CacheItem.Status itemStatus) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev137436.app215378.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.STATUS", itemStatus.name());
			broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.FILE", fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
			if (statusListener != null) {
				statusListener.onStatusChanged(fileName, itemStatus);
			}
		}
	};

	/**
	 * Handles the downloader's broadcasts. The AUDIO_CACHE_FILENAME extra is the currentFileName
	 * stamped when the request was made, so isCurrent means the cache has not switched files
	 * since. Each event is acted on only if isCurrent holds or the current cache already has the
	 * URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean decrease = false;
			final String action = intent.getAction();
			final String filename = intent
					.getStringExtra("com.mivorio.dev137436.app215378.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (filename != null && filename
					.equals(currentFileName));
			// Marks the item DOWNLOADING, records the URI as pending, which is harmless if
			// downloadFile already did, and relays the event with its target path.
			if ("com.mivorio.dev137436.app215378.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.hasItem(fromUri)) {
						String path = intent
								.getStringExtra("com.mivorio.dev137436.app215378.extra.TO_PATH");
						cache.setStatus(fromUri,
								CacheItem.Status.DOWNLOADING);
						addPendingDownload(fromUri);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app215378.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			// Fires the autoplay PendingIntent when requested, ignoring one that was cancelled.
			// decrease is computed before removePendingDownload, which would otherwise always make
			// isDownloadPending false, so the foreground slot is released for a current or still
			// pending request.
			if ("com.mivorio.dev137436.app215378.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.hasItem(fromUri)) {
						String path = intent
								.getStringExtra("com.mivorio.dev137436.app215378.extra.TO_PATH");
						cache.setKeep(fromUri, true);
						cache.setStatus(fromUri,
							CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(
							"com.mivorio.dev137436.app215378.extra.AUTOPLAY",
							false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app215378.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
									// ignore
								}
							}
						}
						decrease = isCurrent || isDownloadPending(fromUri);
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, path);
						if (decrease) {
							finishActiveDownload();
						}
					}
					// Runs even when the current cache lacks the URI. Example: requested while a
					// was current and now b is current: b is updated only if it holds the item,
					// while the updater records the download in a.
					if (!isCurrent) {
						String path = intent
								.getStringExtra("com.mivorio.dev137436.app215378.extra.TO_PATH");
						startSetDownloaded(filename, fromUri, path, intent);
					}
				}
			}
			// Example: a TO_PATH ending in song.mp3 shows song.mp3 under a bar sized by the byte
			// totals. The notification ID is the one passed to startForeground, so this replaces
			// the foreground notification in place.
			if ("com.mivorio.dev137436.app215378.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.hasItem(fromUri)) {
						long progressBytes = intent.getLongExtra(
								"com.mivorio.dev137436.app215378.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra(
								"com.mivorio.dev137436.app215378.extra.TOTAL_BYTES", 0);
						String path = intent
								.getStringExtra("com.mivorio.dev137436.app215378.extra.TO_PATH");
						String fileName = path != null
								? AudioCacheService.baseName(path)
								: "";
						Notification notification = getDownloadNotification()
								.setContentText(fileName)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification,
								notification);
					}
				}
			}
			// The item is marked CANCELLED, and the count is lowered only for a request that
			// belongs to the current cache or is still pending.
			if ("com.mivorio.dev137436.app215378.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.hasItem(fromUri)) {
						cache.setStatus(fromUri,
								CacheItem.Status.CANCELLED);
						decrease = isCurrent || isDownloadPending(fromUri);
						if (decrease) {
							removePendingDownload(fromUri);
							finishActiveDownload();
						}
					}
				}
			}
			// A non-empty ERROR_MESSAGE is relayed with the URI; otherwise a generic ERROR with an
			// empty FILE is sent. The count is released under the same rule as for cancellation.
			if ("com.mivorio.dev137436.app215378.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.hasItem(fromUri)) {
						cache.setStatus(fromUri,
								CacheItem.Status.ERROR);
						String errorMessage = intent
								.getStringExtra("com.mivorio.dev137436.app215378.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(fromUri, errorMessage);
						} else {
							broadcastError();
						}
						decrease = isCurrent || isDownloadPending(fromUri);
						if (decrease) {
							removePendingDownload(fromUri);
							finishActiveDownload();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater's broadcasts, whose KEY extra holds the source URI set by
	 * startSetDownloaded. SAVED fires any autoplay intent and always relays DOWNLOADED; a pending
	 * URI is also removed and its foreground slot released. CANCELLED and ERROR only release a
	 * pending URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app215378.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String path = intent
							.getStringExtra("com.mivorio.dev137436.app215378.extra.PATH");
					boolean autoplay = intent
							.getBooleanExtra("com.mivorio.dev137436.app215378.extra.AUTOPLAY",
									false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.mivorio.dev137436.app215378.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// ignore
							}
						}
					}
					if (isDownloadPending(fromUri)) {
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, path);
						finishActiveDownload();
					} else {
						broadcastDownloaded(fromUri, path);
					}
				}
			}
			if ("com.mivorio.dev137436.app215378.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isDownloadPending(fromUri)) {
						removePendingDownload(fromUri);
						finishActiveDownload();
					}
				}
			}
			if ("com.mivorio.dev137436.app215378.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isDownloadPending(fromUri)) {
						removePendingDownload(fromUri);
						finishActiveDownload();
					}
				}
			}
		}
	}

	/**
	 * Broadcasts are accepted only for the file in savingFileName. Only SAVED stamps lastSaveTime
	 * and relays a SAVED broadcast; every outcome clears savingFileName and then starts any queued
	 * load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app215378.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev137436.app215378.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			if ("com.mivorio.dev137436.app215378.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			if ("com.mivorio.dev137436.app215378.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's broadcasts. A plain LOADED is applied only if the file is still
	 * current, so a load overtaken by a switch to another file is dropped. A merge-mode LOADED
	 * goes through mergeCache and is announced only if a merge happened.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app215378.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(
							"com.mivorio.dev137436.app215378.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (mergeCache(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if (filename.equals(currentFileName)) {
							loadCache(filename, true);
							if (filename.equals(queuedFileName)) {
								queuedFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
			}
			// Only the load still being tracked is reported as cancelled.
			if ("com.mivorio.dev137436.app215378.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			// In merge mode a missing file is only recorded in preferences; otherwise a missing
			// tracked file is reported as a generic error.
			if ("com.mivorio.dev137436.app215378.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.mivorio.dev137436.app215378.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			// Errors from merge-mode loads are ignored entirely.
			if ("com.mivorio.dev137436.app215378.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev137436.app215378.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.mivorio.dev137436.app215378.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Ignores null or empty names and a repeat of the load already in flight. loadingFileName is
	 * set before the loader starts, and a matching queued load is emptied since this call covers
	 * it.
	 */
	void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFileName)) {
				Intent cacheLoaderIntent = new Intent(this,
						AudioCacheLoader.class);
				cacheLoaderIntent.putExtra("com.mivorio.dev137436.app215378.extra.FILENAME",
						filename);
				loadingFileName = filename;
				startService(cacheLoaderIntent);
				if (filename.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Takes the text after the last slash, or after the last backslash when there is no slash.
	 * Examples: music/song.mp3 gives song.mp3, a name without separators comes back unchanged, a
	 * trailing slash gives an empty string, and null gives an empty string.
	 */
	private static String baseName(String str) {
		String fileName = "";
		if (str != null) {
			int pos = str.lastIndexOf('/');
			if (pos < 0) {
				pos = str.lastIndexOf('\\');
			}
			fileName = (pos >= 0) ? str.substring(pos + 1) : str;
		}
		return fileName;
	}

	/**
	 * The broadcast helpers below send on the local manager only, so just receivers registered in
	 * this process see them.
	 */
	void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app215378.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	void broadcastDownloaded(String fromUri, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app215378.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app215378.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * FILE is set to an empty string so receivers reading it get a non-null value;
	 * broadcastErrorMessage shares this action but carries the URI and a message.
	 */
	void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app215378.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app215378.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	void broadcastDeleted(String fromUri, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app215378.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastAlreadyInCache(String fromUri, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app215378.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev137436.app215378.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * ArraySet ignores duplicates, so adding a URI twice keeps one entry.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Drops the set once it is empty so an idle service holds no collection.
	 */
	private void removePendingDownload(String fromUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	boolean isDownloadPending(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	/**
	 * Each call raises the count and reposts under the same notification ID, so several downloads
	 * share one notification.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloadCount += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * One builder is created lazily and reused; callers change its content text and progress
	 * before each build. The channel ID must match the channel created in onCreate.
	 */
	private NotificationCompat.Builder getDownloadNotification() {
		if (downloadNotification == null) {
			downloadNotification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return downloadNotification;
	}

	/**
	 * Clamps at zero, then, once no download holds the slot, saves if changed and removes the
	 * foreground notification.
	 */
	private void finishActiveDownload() {
		activeDownloadCount -= 1;
		if (activeDownloadCount <= 0) {
			activeDownloadCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Plain download: no overwrite, no autoplay and no autoplay intent.
	 */
	@Override
	public boolean downloadItem(String fromUri) {
		return downloadFile(fromUri, false, false, null);
	}

	/**
	 * Returns true whenever the cache, a non-empty URI and an available network are present and
	 * the item is stored, even if the path is empty or the asynchronous delete later fails;
	 * failures are reported only by broadcast. When the file is already gone the item is reset to
	 * READY with keep off and no DELETED broadcast is sent.
	 */
	@Override
	public boolean deleteItem(final String fromUri) {
		boolean deleted = false;
		if (cache != null && fromUri != null && fromUri.length() > 0
				&& NetworkChecker.isAvailable()) {
			if (cache.isStored(fromUri)) {
				final String path = cache.getPath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
							@Override
							public void onDeleteFinished(boolean status) {
								if (status) {
									cache.setKeep(fromUri, false);
									cache.setStatus(fromUri,
											CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(fromUri,
											getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					} else {
						cache.setKeep(fromUri, false);
						cache.setStatus(fromUri,
								CacheItem.Status.READY);
					}
				}
				deleted = true;
			}
		}
		return deleted;
	}

	/**
	 * A pending URI returns true without touching the count. Otherwise the count is raised before
	 * any check, so every exit must release it: the already-stored path and the failure path
	 * release it here, while a started download keeps it until a receiver does. Example: two URIs
	 * raise it to 2; the first DOWNLOADED lowers it to 1 and the service stays in the foreground,
	 * and the second brings it to 0.
	 */
	public boolean downloadFile(String fromUri, boolean overwrite,
								boolean autoplay, PendingIntent autoplayIntent) {
		if (isDownloadPending(fromUri)) {
			return true; // already downloading
		}
		Notification foregroundNotification = getDownloadNotification()
				.setContentText("")
				.build();
		showForegroundNotification(foregroundNotification);
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Without overwrite, a stored item whose file still exists is reported
			// ALREADY_IN_CACHE; if the file is gone it falls through and is downloaded again.
			if ((!overwrite) && cache.isStored(fromUri)) {
				String path = cache.getPath(fromUri);
				if ((new File(path)).exists()) {
					cache.setStatus(fromUri,
							CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, path);
					finishActiveDownload();
					return true;
				}
			}
			// With no network, result stays false and the count is released below.
			if (NetworkChecker.isAvailable()) {
				cache.setStatus(fromUri,
						CacheItem.Status.QUEUED);
				(new File(cache.getDirectory())).mkdirs();
				String fileName = cache.createFileName(fromUri);
				cache.setFileName(fromUri, fileName);
				Intent intent = new Intent(this,
						FileDownloader.class);
				intent.putExtra("com.mivorio.dev137436.app215378.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev137436.app215378.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.mivorio.dev137436.app215378.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev137436.app215378.extra.AUTOPLAY", autoplay);
				// Stamped so the downloader's broadcasts can tell whether the cache has since
				// switched to another file.
				intent.putExtra("com.mivorio.dev137436.app215378.extra.AUDIO_CACHE_FILENAME",
						currentFileName);
				intent.putExtra("com.mivorio.dev137436.app215378.extra.TIMESTAMP",
						System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.mivorio.dev137436.app215378.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.mivorio.dev137436.app215378.extra.OVERWRITE", false);
				// Accept asks for audio and text/html is passed as the one unacceptable MIME type.
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra(
					"com.mivorio.dev137436.app215378.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(intent);
				// Marked pending only after the downloader has been started, so the early return
				// at the top of this method blocks further requests for the URI.
				addPendingDownload(fromUri);
				result = true;
			}
		}
		if (!result) {
			finishActiveDownload();
		}
		return result;
	}

	/**
	 * The item setters below do nothing while cache is null, as after onDestroy.
	 */
	@Override
	public void setItemProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public void setItemProgressStatus(String fromUri, int progress,
			CacheItem.Status status) {
		if (cache != null) {
			cache.setProgressStatus(fromUri, progress, status);
		}
	}

	@Override
	public void setItemKeep(String fromUri, boolean keep) {
		if (cache != null) {
			cache.setKeep(fromUri, keep);
		}
	}

	@Override
	public void setItemStatus(String fromUri, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no cache.
	 */
	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item;
		if (cache != null) {
			item = cache.getItem(fromUri);
		} else {
			item = CacheItem.empty();
		}
		return item;
	}

	@Override
	public boolean hasItem(String fromUri) {
		boolean itemExists = false;
		if (cache != null) {
			itemExists = cache.hasItem(fromUri);
		}
		return itemExists;
	}

	@Override
	public boolean isItemStored(String fromUri) {
		boolean itemStored = false;
		if (cache != null) {
			itemStored = cache.isStored(fromUri);
		}
		return itemStored;
	}

	/**
	 * The string getters below return an empty string while cache is null.
	 */
	@Override
	public String getItemPath(String fromUri) {
		String itemPath = "";
		if (cache != null) {
			itemPath = cache.getPath(fromUri);
		}
		return itemPath;
	}

	@Override
	public String getItemName(String fromUri) {
		String itemName = "";
		if (cache != null) {
			itemName = cache.getName(fromUri);
		}
		return itemName;
	}

	@Override
	public String getCacheDirectory() {
		String cacheDirectory = "";
		if (cache != null) {
			cacheDirectory = cache.getDirectory();
		}
		return cacheDirectory;
	}
}
