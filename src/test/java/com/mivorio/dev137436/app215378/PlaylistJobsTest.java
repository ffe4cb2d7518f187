/*
 * Tests the playlist manager's file handling as the app starts, stops and restarts, by recording
 * the manager's local broadcasts in the order they arrive. A receiver registered before each test
 * turns every broadcast into the last dotted segment of its action, plus ":" and the status extra
 * when one is present. Tests clear that record before the step they check and compare it to an
 * exact list, so both extra and missing broadcasts fail. Two tests call service methods directly:
 * one sends a play request that waits for a load, and the other uses the manager's worker looper
 * to order a load and a cancel.
 */
package com.mivorio.dev137436.app215378;

import static com.mivorio.dev137436.app215378.Radio20863_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The playlist kept in a file by Radio20863_PlaylistManager, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Playlist file in the app's files dir that a launch writes and later launches read.
     */
    private static final String FILE = "Radio20863_playlist.json";
    private final Context app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts, as "ACTION" or "ACTION:STATUS". */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        // The support LocalBroadcastManager is a static singleton: drop the one an earlier test left,
        // whose activities would still receive, and answer, the manager's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // CATEGORY_DEFAULT is added so broadcasts carrying that category still match; an intent
        // with no categories matches regardless.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction(), status = intent.getStringExtra(EXTRA_STATUS);
                // For example an action ending ".PLAYLIST_NOT_LOADED" with status NOT_FOUND is
                // recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND".
                seen.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private AppHost relaunch(AppHost host) {
        // Tears the old activity all the way down and pumps so its stop-time save runs before the
        // record is cleared, leaving only the new launch's broadcasts.
        host.controller.pause().stop().destroy();
        host.pump();
        seen.clear();
        return AppHost.launch();
    }

    @Test
    public void firstLaunchExpandsAndSavesLaterStartsLoadTheFile() {
        AppHost host = AppHost.launch();
        // With no file yet, loading reports NOT_FOUND, so the list is expanded from resources and
        // then saved, giving three rows.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
        assertEquals(3, host.activity.playlistView.getAdapter().getItemCount());

        host = relaunch(host);
        // The file from the first launch now loads, and the launch saves it again.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
        assertEquals(3, host.activity.playlistView.getAdapter().getItemCount());

        seen.clear();
        host.restart(); // onStop saves, onRestart reloads the saved file
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
    }

    @Test
    public void fileOlderThanADayIsStaleAndReExpanded() throws Exception {
        AppHost host = AppHost.launch();
        host.controller.pause().stop().destroy();
        host.pump();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Round-trips the saved file to push its timestamp back two days, then writes it back
        // under the same name.
        loader.load(app, FILE);
        Playlist saved = new Playlist(loader, app);
        saved.timestamp -= 2 * 86_400_000L;
        new Playlist.PlaylistLoader(saved).save(app, FILE);

        seen.clear();
        AppHost.launch();
        // A file two days old is reported STALE and is expanded and saved again; the fresh file's
        // timestamp is within a minute of now.
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        loader.load(app, FILE);
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60_000);
    }

    @Test
    public void aPlayWaitingForItsPlaylistPlaysTheExpandedOne() {
        AppHost host = AppHost.launch();
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(null); // as in a restarted service
        assertTrue(new File(app.getFilesDir(), FILE).delete());
        String p = "com.mivorio.dev137436.app215378.";
        // The play request names track 1 and the screen's playlist id and carries a PendingIntent
        // that starts the manager's LOAD of the deleted file.
        host.activity.startService(new Intent(p + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(p + "extra.TRACK_INDEX", 1).putExtra(p + "extra.PLAYLIST_ID", Radio20863.class.getName())
                .putExtra(p + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, createLoadIntent(app, FILE), 0)));
        host.pump(); // LOAD finds no file, so the screen has the playlist expanded
        // The service ends up on item 1 of the expanded station list.
        assertEquals(app.getResources().getStringArray(R.array.Radio20863_track_files)[1], service.getCurrentItem().uri);
    }

    @Test
    public void refreshItemShowsSpinnerAndReExpands() {
        AppHost host = AppHost.launch();
        MenuItem refresh = ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        seen.clear();
        host.activity.onOptionsItemSelected(refresh);
        // The refresh action view is expanded at once, before any broadcast has been handled, and
        // collapses only after the expand and save have arrived.
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void missingFileNameAndCancelReportErrors() throws Exception {
        AppHost host = AppHost.launch();
        seen.clear();
        // A LOAD intent without a file name reports ERROR_LOADING.
        host.activity.startService(new Intent(ACTION_LOAD, null, app, Radio20863_PlaylistManager.class));
        host.pump();
        assertEquals(asList("ERROR:ERROR_LOADING"), seen);

        // CANCEL reaches onStartCommand while the worker is still busy with the LOAD before it.
        Radio20863_PlaylistManager manager = host.service(Radio20863_PlaylistManager.class);
        // The IntentService's private worker looper is reached by reflection so a task can be
        // posted ahead of the LOAD.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper worker = (Looper) field.get(manager);
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the worker until the latch opens, so the LOAD below waits in its queue while
        // CANCEL is delivered.
        new Handler(worker).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        seen.clear();
        manager.onStartCommand(createLoadIntent(app, FILE), 0, 100);
        manager.onStartCommand(new Intent(ACTION_CANCEL, null, app, Radio20863_PlaylistManager.class), 0, 101);
        busy.countDown();
        shadowOf(worker).idle();
        host.pump();
        // Only the cancel error is broadcast for that LOAD, and the same status is stored where
        // readStatus finds it.
        assertEquals(asList("ERROR:CANCELLED_LOADING"), seen);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(host.activity));
    }
}
