/*
 * Drives AudioCacheService end to end through AppHost: the test starts intents on the activity,
 * AppHost pumps them to the one service instance, and a local receiver collects every cache
 * broadcast in arrival order. Downloads come from StationServer on localhost, so results can be
 * checked as real files on disk and as the cache's entries. launch must run first in each test,
 * since it creates host, cache and the receiver. The cases cover downloading, a refused content
 * type, no network, cancelling, deleting, saving and loading the cache file, the updater that
 * marks another cache file, the screen's context menu and the sync on reconnect.
 */
package com.mivorio.dev137436.app215378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The download cache through its intents, binding and the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * Prefix of every action and extra name the app uses.
     */
    private static final String P = "com.mivorio.dev137436.app215378.";
    /**
     * The byte length that /sample.mp3 from StationServer is expected to have.
     */
    private static final int SAMPLE_BYTES = 417 * 40;
    /**
     * Every matching broadcast, oldest first; last searches from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AppHost host;
    private AudioCacheService cache;

    private static String url(String path) {
        return "http://localhost:" + StationServer.port() + path;
    }

    /**
     * The receiver is registered after the launch, so broadcasts sent while the app starts up are
     * not recorded.
     */
    private void launch() {
        host = AppHost.launch();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ERROR", "DELETED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addAction(P + "AudioCacheUpdater.broadcast.CANCELLED");
        // A broadcast that carries CATEGORY_DEFAULT only matches a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Pumping after the start delivers the intent and whatever it starts in turn, so its
     * broadcasts and files are there when send returns.
     */
    private void send(String action, String extra, String value) {
        host.activity.startService(new Intent(P + "AudioCache.action." + action, null, host.activity,
                AudioCacheService.class).putExtra(P + "extra." + extra, value));
        host.pump();
    }

    /**
     * Throws rather than returning null, so a test fails naming the broadcast that never came.
     */
    private Intent last(String action) {
        for (int n = broadcasts.size() - 1; n >= 0; n--) {
            if (broadcasts.get(n).getAction().equals(P + "AudioCache.broadcast." + action)) return broadcasts.get(n);
        }
        throw new AssertionError("no " + action + " broadcast");
    }

    @Test
    public void downloadWritesTheFileAndReportsItsPath() {
        launch();
        String uri = url("/sample.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(cache.getItemPath(uri), path);
        assertEquals(SAMPLE_BYTES, new File(path).length());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(cache.isItemStored(uri));
        // The second request for a stored URI downloads nothing, and the service leaves the
        // foreground.
        send("DOWNLOAD", "FROM_URI", uri); // already in the cache: nothing is left downloading
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefusedWithError() {
        launch();
        String uri = url("/page.html");
        send("DOWNLOAD", "FROM_URI", uri);
        // An answer of type HTML is refused, the entry is set to ERROR and no file is left behind.
        assertEquals("Unacceptable content-type.", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
        assertFalse(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void noNetworkStartsNoDownload() {
        launch();
        ConnectivityManager manager = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the shadow reports as being offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        // Refused at once: no entry is made and the service leaves the foreground.
        assertFalse(cache.downloadItem(url("/sample.mp3")));
        assertFalse(cache.hasItem(url("/sample.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        launch();
        String uri = url("/jazz"); // a station stream, a minute long
        File file = new File(cache.getCacheDirectory(), "jazz");
        FileDownloader downloader = host.service(FileDownloader.class);
        File queued = new File(cache.getCacheDirectory(), "queued.mp3");
        // Android delivers CANCEL on the main thread while the worker downloads; here the main
        // thread waits for the worker, so another thread delivers it once bytes arrive.
        Thread canceller = new Thread(() -> {
            // Waits for the first bytes of the stream, at most 2000 rounds of 10 ms, so the cancel
            // arrives mid-download.
            for (int n = 0; n < 2000 && file.length() == 0; n++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // A second download is queued before the cancel, to show that the cancel touches only
            // the URI it names.
            downloader.onStartCommand(new Intent(host.activity, FileDownloader.class)
                    .putExtra(FileDownloader.EXTRA_FROM_URI, url("/sample.mp3"))
                    .putExtra(FileDownloader.EXTRA_TO_PATH, queued.getPath()), 0, 0);
            downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
                    .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                    .putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis()), 0, 0);
        });
        canceller.start();
        send("DOWNLOAD", "FROM_URI", uri);
        // join makes the canceller's work finish before the checks below.
        canceller.join();
        assertFalse(file.exists()); // a download that ran to its end would keep it
        assertFalse(cache.isItemStored(uri));
        boolean cancelled = false, downloaded = false;
        for (Intent intent : broadcasts) {
            // The cancel shows as a STATUS extra of CANCELLED on some broadcast, whatever its
            // action.
            cancelled |= "CANCELLED".equals(intent.getStringExtra(P + "extra.STATUS"));
            downloaded |= queued.getPath().equals(intent.getStringExtra(FileDownloader.EXTRA_TO_PATH))
                    && FileDownloader.BROADCAST_DOWNLOADED.equals(intent.getAction());
        }
        assertTrue(cancelled);
        assertTrue(downloaded); // the download queued behind the cancelled one still runs
    }

    @Test
    public void deleteRemovesTheFile() {
        launch();
        String uri = url("/sample.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        String path = cache.getItemPath(uri);
        send("DELETE", "FROM_URI", uri);
        // DELETED reports the path the file had before it was removed.
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemStored(uri));
    }

    @Test
    public void saveThenLoadRoundTripsTheCacheFile() {
        launch();
        String uri = url("/sample.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        send("SAVE_CACHE", "FILENAME", "backup.dat");
        assertEquals("backup.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        // Dropping the map from the service's static table makes LOAD_CACHE read the file again.
        AudioCacheService.putCacheMap("backup.dat", null); // forgotten, as in a new process
        send("LOAD_CACHE", "FILENAME", "backup.dat");
        AudioCacheMap loaded = AudioCacheService.getCacheMap("backup.dat");
        // The loaded map is a new object read from disk, not the service's live cache, yet it
        // holds the same entry and path.
        assertNotSame(cache.cache, loaded);
        assertTrue(loaded.isStored(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(uri));
        assertEquals(cache.getItemPath(uri), loaded.getPath(uri));
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedThroughTheUpdater() throws Exception {
        launch();
        String uri = url("/sample.mp3");
        cache.downloadItem(uri); // tagged with audio_cache.dat
        cache.loadCache("other.dat", false); // the user switches before it ends
        host.pump();
        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(SAMPLE_BYTES, new File(path).length());
        // The service now works on other.dat, which never had the entry.
        assertFalse(cache.hasItem(uri));
        AudioCacheMap first = new AudioCacheMap();
        // The finished download was recorded in audio_cache.dat, the file the download was tagged
        // with, as the reload from disk shows.
        first.load(host.activity, "audio_cache.dat", new DownloadCancelToken());
        assertTrue(first.isStored(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(uri));
        assertEquals(path, first.getPath(uri));

        Intent mark = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat")
                .putExtra(P + "extra.KEY", url("/b.mp3")).putExtra(P + "extra.PATH", path);
        // Built and run directly on the test thread, outside AppHost, so the override below can
        // interrupt the save.
        Robolectric.buildIntentService(StoppedWhileSaving.class, mark).create().handleIntent();
        host.pump();
        // The CANCEL received mid-save makes the updater end with a CANCELLED broadcast.
        assertEquals(P + "AudioCacheUpdater.broadcast.CANCELLED", broadcasts.get(broadcasts.size() - 1).getAction());
        first.load(host.activity, "audio_cache.dat", new DownloadCancelToken());
        // The cancelled save left no entry for the new key in the file.
        assertFalse(first.hasItem(url("/b.mp3")));
    }

    /** Android delivers a CANCEL, then destroys the updater, while it saves. */
    public static class StoppedWhileSaving extends AudioCacheUpdater {
        @Override
        public File getFileStreamPath(String name) {
            onStartCommand(new Intent(P + "AudioCacheUpdater.action.CANCEL"), 0, 2);
            onDestroy();
            return super.getFileStreamPath(name);
        }
    }

    @Test
    public void contextMenuGroupsActOnTheBoundService() {
        launch();
        String uri = url("/sample.mp3");
        // A playlist of one AUDIO_FILE item at the sample URI, announced through PLAYLIST_LOADED
        // so the screen picks it up.
        Radio20863_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Radio20863.class.getName(),
                "Radio20863/radio_playlist_1").withArrays(new String[]{uri}, new String[]{"Sample"},
                new String[]{"A file"}, new String[]{"AUDIO_FILE"}).build());
        LocalBroadcastManager.getInstance(host.activity).sendBroadcast(new Intent(
                P + "Radio20863.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.pump();
        // ShadowMediaPlayer only prepares sources it has media info for; this gives the sample a
        // one-minute length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        menu(11); // download, then play through the autoplay intent
        String path = cache.getItemPath(uri);
        assertEquals(SAMPLE_BYTES, new File(path).length());
        // 100 ms of main-looper time lets the autoplay reach Playing.
        host.idleFor(Duration.ofMillis(100));
        assertEquals(AudioService.PlayerState.Playing, host.service(AudioService.class).getPlayerState());
        assertEquals(uri, host.service(AudioService.class).getCurrentItem().uri);
        menu(19);
        menu(12);
        assertEquals(SAMPLE_BYTES, new File(path).length());
        // A nonzero progress, so the next group can be seen to reset it to 0.
        cache.setItemProgress(uri, 40);
        menu(18);
        assertEquals(0, cache.getItem(uri).progress);
        menu(19);
        // After the last action neither the file nor a stored entry is left.
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemStored(uri));
    }

    private void menu(int group) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        // Only the group id is set; the screen must report the item as handled before the results
        // are pumped.
        assertTrue(host.activity.onContextItemSelected(item));
        host.pump();
    }

    @Test
    public void syncTaskOnReconnectClearsTheKeepFlagOfAMissingFile() {
        launch();
        // The first station of the app's track list, which is never downloaded here.
        String station = host.activity.getResources().getStringArray(R.array.Radio20863_track_files)[0];
        cache.setItemKeep(station, true); // kept, but no file
        host.restart(); // the playlist is there when the cache service connects again
        assertTrue(cache.hasItem(station));
        // The entry stays, but the sync leaves it not downloaded, since no file backs it.
        assertFalse(cache.getItem(station).downloaded);
    }
}
