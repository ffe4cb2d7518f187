/*
 * Unit tests for the playlist rules, run against a fixed three-item playlist that has two live
 * streams and one asset in the middle. They cover the age check the manager applies on LOAD, a
 * save and load round trip, a file that is not JSON, expander cancel and array mismatch, playlist
 * identity, and moving forward and back under each repeat and order mode. The age check is called
 * synchronously through onHandleIntent on a built IntentService, and its result is read back with
 * readStatus.
 */
package com.mivorio.dev137436.app215378;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;

/** The rules of the playlist and its file: age, save/load, expansion, identity, moving. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final long DAY = 86_400_000L;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Four parallel arrays of length three; "b.mp3" has no scheme and its type is AUDIO_FILE, and
     * it later reads back as an asset.
     */
    private static Playlist.PlaylistExpander expander(String id, String name) {
        return new Playlist.PlaylistExpander(id, name).withArrays(new String[] {"http://localhost/a", "b.mp3", "http://localhost/c"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"},
                new String[] {"LIVE_STREAM", "AUDIO_FILE", "LIVE_STREAM"});
    }

    /**
     * Saves the playlist with its timestamp set age ms in the past, runs one LOAD with the given
     * maximum age, then reads the status the manager stored; for example an age of 30 days with a
     * maximum of 0 gives FRESH.
     */
    private PlaylistStatus loadWithAge(long age, long maxAge) throws Exception {
        Playlist p = expander("list", "key").build();
        p.timestamp = System.currentTimeMillis() - age;
        new Playlist.PlaylistLoader(p).save(app, "age.json");
        IntentServiceController<Radio20863_PlaylistManager> manager = Robolectric.buildIntentService(Radio20863_PlaylistManager.class).create();
        Intent load = Radio20863_PlaylistManager.createLoadIntent(app, "age.json");
        manager.get().onHandleIntent(load.putExtra(Radio20863_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
        PlaylistStatus status = Radio20863_PlaylistManager.readStatus(manager.get());
        manager.destroy();
        return status;
    }

    @Test
    public void ageRule() throws Exception {
        // A negative age is a timestamp in the future, which counts as STALE even though it is
        // younger than a day.
        assertEquals(PlaylistStatus.STALE, loadWithAge(-60_000, DAY)); // saved "in the future"
        assertEquals(PlaylistStatus.FRESH, loadWithAge(30 * DAY, 0)); // 0 turns the check off
    }

    @Test
    public void saveLoadRoundTripAndBadFiles() throws Exception {
        Playlist p = expander("list", "key").build();
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(p).save(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        Playlist read = new Playlist(loader, app);
        // The load keeps the saved timestamp, items, identity, current index, repeat mode and each
        // item's media type.
        assertEquals(p.timestamp, loader.timestamp);
        assertEquals(p.items, read.items);
        assertTrue(read.matches(p));
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertTrue(read.getItem(0).mediaType.isLiveStream() && read.getItem(1).isAsset());

        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }
        loader.load(app, "bad.json");
        assertEquals(Playlist.PlaylistLoader.LoadStatus.ERROR, loader.status);
    }

    @Test
    public void expanderCancelMismatchAndMatches() {
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("list", "key");
        cancelled.cancel();
        cancelled.withArrays(new String[] {"x"}, new String[] {"X"}, new String[] {"x"}, new String[] {"AUDIO_FILE"});
        assertTrue(cancelled.isCancelled());
        // Cancelled before withArrays, the expander still has a timestamp of 0.
        assertEquals(0, cancelled.timestamp);

        Playlist.PlaylistExpander mismatch = new Playlist.PlaylistExpander("list", "key")
                .withArrays(new String[] {"x"}, new String[0], new String[] {"x"}, new String[] {"AUDIO_FILE"});
        assertEquals(Playlist.PlaylistExpander.ExpansionState.DONE, mismatch.status);
        // With one URI but no titles, expansion still ends DONE, yet the built playlist has null
        // items.
        assertNull(mismatch.build().items);

        // The screen's placeholder and the manager's expansion from its id and name are one playlist.
        Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
        screen.key = "key";
        screen.playlistId = "list";
        // A placeholder built from the app context with only key and id set.
        Playlist placeholder = screen.build();
        Playlist expanded = expander(placeholder.id, placeholder.name).build();
        assertTrue(expanded.matches(placeholder));
        // A different second argument gives a different playlist, and null never matches.
        assertFalse(expanded.matches(expander("list", "other").build()));
        assertFalse(expanded.matches(null));
    }

    @Test
    public void advanceAndBack() {
        Playlist p = expander("list", "key").build();
        // The first manual advance lands on index 0, and back from there returns -1 without
        // wrapping while repeat is off.
        assertEquals(0, p.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, p.back()); // repeat OFF: no wrap, stays
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, p.back());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK; // the next button still moves
        // From index 2 a manual advance wraps to 0 even in ONE_TRACK mode.
        assertEquals(0, p.advance(Playlist.AdvanceMode.MANUAL));

        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        for (int i = 0; i < 50; i++) {
            // Even steps call advance and odd steps call back; every result must be in range,
            // differ from the index before it and become the current index.
            int before = p.getCurrentIndex(), next = i % 2 == 0 ? p.advance(Playlist.AdvanceMode.MANUAL) : p.back();
            assertTrue(next >= 0 && next < 3 && next != before && next == p.getCurrentIndex());
        }
    }
}
