package com.mivorio.dev137436.app215378;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets one playlist item as the ringtone, notification or alarm sound: adds a MediaStore row with
 * the flag for the type in the shared Ringtones, Notifications or Alarms folder, copies the item's
 * sound (an asset under the playlist folder, or the file its URI names) into that row's file and
 * makes it the default. The outcome is a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcast(String action) {
        Intent bcast = new Intent();
        bcast.setAction(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(bcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app215378.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.mivorio.dev137436.app215378.SetRingtoneService.AUDIO_FOLDER");
        final int type = intent.getIntExtra("com.mivorio.dev137436.app215378.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.mivorio.dev137436.app215378.SetRingtoneService.ERROR";
        try {
            if (item != null && setRingtone(item, folder, type)) {
                action = "com.mivorio.dev137436.app215378.SetRingtoneService.RINGTONE_SET";
            }
        }
        catch (IOException | IllegalArgumentException | SecurityException e) {
            // A missing asset or file, a row the MediaStore refuses, a failed copy, or no
            // permission to change the settings.
            e.printStackTrace();
        }
        broadcast(action);
    }

    /**
     * Returns false when the MediaStore refuses the row.
     */
    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
            break;
        default:
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
            break;
        }

        try (InputStream in = open(item, folder)) {
            // The MediaStore makes the file in the shared folder and hands out a stream to fill
            // it. Before Android 10 the row names the file's path; from Android 10 on, its folder.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else values.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(directory), name).getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(flag, true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        return true;
    }

    /**
     * Assets are opened as Radio20863.onPrepareDialog opens them: "folder/uri", or the URI alone
     * when the folder is null or empty. Other items are read from the file their URI names.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open((folder == null || "".equals(folder)) ? item.uri : folder + "/" + item.uri);
        }
        return getContentResolver().openInputStream(Uri.parse(item.uri));
    }
}
