/*
 * Starts SetRingtoneService with an intent built like the activity's, then checks the outcome in
 * the ringtone settings, the media store, the copied file and local broadcasts. The @Before method
 * registers a receiver for the service's RINGTONE_SET and ERROR actions, and each received action
 * name is appended to results in order. Tests can therefore assert which outcomes were broadcast
 * and how many. One test sets chime.mp3 as ringtone, notification and alarm, and the other asks
 * for a missing asset and expects an error with no changes.
 */
package com.mivorio.dev137436.app215378;

import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; a mismatch here makes the service
     * miss extras and the receiver miss broadcasts.
     */
    private static final String P = "com.mivorio.dev137436.app215378.SetRingtoneService.";
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();
    private AppHost host;

    @Before
    public void launch() {
        host = AppHost.launch();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Intents with no categories still match a filter that lists categories, because matching
        // only requires the intent's categories to be among the filter's.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as Radio20863.setRingtone does. */
    private void setRingtone(String uri, int type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Chime";
        builder.mediaType = AudioItem.MediaType.AUDIO_FILE;
        Intent intent = new Intent(host.activity, SetRingtoneService.class);
        // AUDIO_FOLDER names the assets folder, so the uri chime.mp3 refers to the asset
        // sounds/chime.mp3 that the first test reads for comparison.
        intent.putExtra(P + "AUDIO_ITEM", builder.build());
        intent.putExtra(P + "AUDIO_FOLDER", "sounds");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        host.activity.startService(intent);
        host.pump();
    }

    @Test
    public void copiesAddsAndSetsTheDefaultForEachType() throws Exception {
        byte[] sound;
        // The reference bytes are read straight from the asset and later compared with the
        // service's copy.
        try (InputStream in = host.activity.getAssets().open("sounds/chime.mp3")) {
            sound = in.readAllBytes();
        }
        // These are three parallel arrays: index i gives the ringtone type, the public directory
        // its copy must land in, and the media-store flag column that must read 1. For example, i
        // = 2 is an alarm copied under Alarms with IS_ALARM set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            setRingtone("chime.mp3", types[i]);
            // The default URI for the type points at the media-store row the service added, and
            // querying it gives the path, title, MIME type and flag.
            Uri chosen = getActualDefaultRingtoneUri(host.activity, types[i]);
            String[] columns = {Media.DATA, Media.TITLE, Media.MIME_TYPE, flags[i]};
            try (Cursor row = host.activity.getContentResolver().query(chosen, columns, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(0));
                // Only the copy's parent directory name is checked, not its full path.
                assertEquals(dirs[i], copy.getParentFile().getName());
                assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
                assertEquals("Chime", row.getString(1));
                assertEquals("audio/mpeg", row.getString(2));
                assertEquals(1, row.getInt(3));
            }
        }
        // Each of the three calls must broadcast exactly one RINGTONE_SET and no ERROR.
        assertEquals(asList(P + "RINGTONE_SET", P + "RINGTONE_SET", P + "RINGTONE_SET"), results);
    }

    @Test
    public void missingAssetSendsError() {
        setRingtone("missing.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals(asList(P + "ERROR"), results);
        // After the failure the alarm default stays unset, and the external audio table is empty,
        // so no row was inserted.
        assertNull(getActualDefaultRingtoneUri(host.activity, RingtoneManager.TYPE_ALARM));
        try (Cursor rows = host.activity.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
