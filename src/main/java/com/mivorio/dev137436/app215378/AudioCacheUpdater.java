/*
 * Marks one audio cache entry as downloaded on the IntentService worker thread. It loads the cache
 * map from a named file, sets the entry's path, keep flag and DOWNLOADED status, and saves the map
 * back. The outcome goes out as a local SAVED, CANCELLED or ERROR broadcast that carries the
 * request's extras. onStartCommand runs on the main thread for each request, puts the service in
 * the foreground on Oreo and later, and handles CANCEL by cancelling the token that onHandleIntent
 * keeps in pendingTask during each load and save.
 */
package com.mivorio.dev137436.app215378;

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

    /**
     * Shared by the channel created in onCreate and the notification built in onStartCommand, so
     * the two must stay the same.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Token of the load or save now running, or null between steps; the worker thread writes it
     * and the main thread reads it to cancel.
     */
    private CancelToken pendingTask;
    /**
     * Set by onStartCommand on Oreo and later; cleared by whichever of onHandleIntent, onDestroy
     * or a CANCEL request stops the foreground state first.
     */
    private boolean foreground;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras (filename, key, path) into the broadcast so receivers can tell
     * which entry was cancelled.
     */
    private void broadcastCancelled(Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev137436.app215378.AudioCacheUpdater.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Same shape as broadcastCancelled, with the ERROR action.
     */
    private void broadcastError(Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev137436.app215378.AudioCacheUpdater.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(bcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here, before any request is handled, because every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // If we're running on Oreo or later, create a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance, no badge, lights or vibration, and secret lock-screen visibility
            // keep the saving notification quiet.
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load or save still running on the worker thread when the service is torn down.
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            // All three extras must be non-empty; if any is missing, control falls through to
            // broadcastError below.
            if ("com.mivorio.dev137436.app215378.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.mivorio.dev137436.app215378.extra.AUDIO_CACHE_FILENAME");
                if (cacheFilename != null && cacheFilename.length()>0) {
                    final String cacheKey = intent.getStringExtra("com.mivorio.dev137436.app215378.extra.KEY");
                    if (cacheKey != null && cacheKey.length()>0) {
                        final String cachePath = intent.getStringExtra("com.mivorio.dev137436.app215378.extra.PATH");
                        if (cachePath != null && cachePath.length()>0) {
                            AudioCacheMap audioCacheMap = new AudioCacheMap();
                            // Stored in a field so onStartCommand and onDestroy, on the main
                            // thread, can cancel the load while it runs here.
                            // A local copy is checked, because onDestroy sets the field to null.
                            final CancelToken loadTask = pendingTask = new DownloadCancelToken();
                            try {
                                // Reads the existing map; the token lets a CANCEL request
                                // interrupt the read.
                                audioCacheMap.load(this, cacheFilename, loadTask);
                                // A cancelled load reports CANCELLED and skips both the update and
                                // the save.
                                if (loadTask.isCancelled()) {
                                    broadcastCancelled(intent);
                                    pendingTask = null;
                                    break handle;
                                }

                                pendingTask = null;
                            } catch (FileNotFoundException e) {
                                // Ignore file not found error.
                            } catch (IOException e) {
                                // FileNotFoundException is caught first, so only other read
                                // failures reach here; they report ERROR and skip the save, while
                                // a missing file lets the update and save go ahead.
                                e.printStackTrace();
                                broadcastError(intent);
                                pendingTask = null;
                                break handle;
                            }

                            // The path, keep flag and DOWNLOADED status are all set before the
                            // single save below.
                            audioCacheMap.setPath(cacheKey, cachePath);
                            audioCacheMap.setKeep(cacheKey, true);
                            audioCacheMap.setStatus(cacheKey, CacheItem.Status.DOWNLOADED);

                            if (cacheFilename != null && cacheFilename.length() > 0) {
                                try {
                                    // A fresh token, so a cancel of the finished load cannot
                                    // affect the save.
                                    final CancelToken saveTask = pendingTask = new DownloadCancelToken();
                                    audioCacheMap.save(this, cacheFilename, saveTask);
                                    if (saveTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                    } else {
                                        pendingTask = null;
                                        final Intent bcast = new Intent();
                                        bcast.setAction("com.mivorio.dev137436.app215378.AudioCacheUpdater.broadcast.SAVED");
                                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            bcast.putExtras(intent.getExtras());
                                        }
                                        broadcastManager.sendBroadcast(bcast);
                                    }
                                    // Leaves after either CANCELLED or SAVED so the broadcastError
                                    // below is not also sent.
                                    break handle;
                                } catch (IOException e) {
                                    // A failed save drops out of this block and reaches
                                    // broadcastError.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached when an extra is missing or the save threw.
                broadcastError(intent);
            } else if ("com.mivorio.dev137436.app215378.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

        // Leaves the foreground after each request, whatever its outcome.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            // Runs before the action is checked, so every non-null request, CANCEL included, calls
            // startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // Runs on the main thread while the worker may be inside load or save; the worker then
            // sees isCancelled and sends CANCELLED.
            if (action != null && action.equals("com.mivorio.dev137436.app215378.AudioCacheUpdater.action.CANCEL")) {
                if (pendingTask != null) {
                    pendingTask.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
                // The base class still queues the CANCEL intent, which onHandleIntent ignores.
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
