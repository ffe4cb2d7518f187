/*
 * Drives the player bar in Robolectric: each test launches the app, taps a station row or a bar
 * control, advances the clock through the host, then checks the service's player state, the bar's
 * views and the shadow MediaPlayers. A create listener set before launch records every player the
 * service makes, so the newest entry in that list is the one that should be playing. Its data
 * source is mapped back to an entry of the track file array to name the station. The row and click
 * helpers pump the host after each action so posted work has run before any assert.
 */
package com.mivorio.dev137436.app215378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The player bar's jobs, from the app's start through Radio20863 and the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private AppHost host;
    /**
     * Station URLs from the track file array; tapping row n is expected to play urls[n].
     */
    private String[] urls;
    /** Every MediaPlayer the service creates, in order. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void launch() {
        // Set before launch so the very first player is recorded too; the pause test reads
        // players.get(0) and relies on that.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host = AppHost.launch();
        urls = host.activity.getResources().getStringArray(R.array.Radio20863_track_files);
    }

    private void tapRow(int position) {
        RecyclerView list = host.activity.findViewById(R.id.recycler);
        // Returns null for a row that is not laid out, so only the rows on screen (0 to 2 here)
        // can be tapped.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.pump();
    }

    private void click(int id) {
        host.activity.findViewById(id).performClick();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return host.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService.PlayerState state() {
        return host.service(AudioService.class).getPlayerState();
    }

    /** The URL the newest player plays, and checks that it does play it. */
    private String playing() {
        // Throws IndexOutOfBoundsException if no player has been created yet, which fails the
        // test.
        ShadowMediaPlayer last = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
        return urlOf(last.getDataSource());
    }

    /**
     * The shadow keeps a DataSource rather than the string, so each URL is converted and compared
     * by equality; a source that matches no station falls back to its string form, so a failed
     * assert still shows what was played.
     */
    private String urlOf(DataSource source) {
        for (String url : urls) {
            if (DataSource.toDataSource(url).equals(source)) return url;
        }
        return String.valueOf(source);
    }

    private void assertStopped() {
        assertEquals(AudioService.PlayerState.Stopped, state());
        assertTrue(shown(R.id.play));
        assertTrue(!shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingAStationPlaysItInTheBar() {
        tapRow(1);
        // Right after the tap the service is still Preparing, yet the bar already shows pause
        // rather than play.
        assertEquals(AudioService.PlayerState.Preparing, state());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        host.idleFor(Duration.ofMillis(3200));
        assertEquals(urls[1], playing());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("News Radio", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndStopResetsTheBar() {
        tapRow(0);
        host.idleFor(Duration.ofMillis(2200));
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, state());
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        String pausedAt = text(R.id.time_current);
        Set<Integer> seen = new HashSet<>();
        // After a 500 ms wait, twelve samples 250 ms apart cover 3 s, enough to catch the time
        // view both shown and hidden while the text stays frozen at the pause position.
        host.idleFor(Duration.ofMillis(500));
        for (int i = 0; i < 12; i++) {
            host.idleFor(Duration.ofMillis(250));
            seen.add(host.activity.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        assertEquals(pausedAt, text(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, state());
        // Resuming leaves the newest player started on the first station.
        assertEquals(urls[0], playing());
        assertTrue(shown(R.id.pause) && shown(R.id.time_current));
        click(R.id.stop);
        assertStopped();
        // Stop also clears the title to an empty string.
        assertEquals("", text(R.id.track_title));

        tapRow(2);
        host.idleFor(Duration.ofSeconds(1));
        // The same stop id is reached a second way, through the activity's menu, while the third
        // station is still in its first second.
        shadowOf(host.activity).clickMenuItem(R.id.stop);
        host.pump();
        assertStopped();
    }

    @Test
    public void nextAndPreviousMoveToTheNeighbouringStation() {
        tapRow(0);
        host.idleFor(Duration.ofSeconds(1));
        // Each move gets a second of clock before its newest player is checked.
        click(R.id.next);
        host.idleFor(Duration.ofSeconds(1));
        assertEquals(urls[1], playing());
        assertEquals("News Radio", text(R.id.track_title));
        click(R.id.prev);
        host.idleFor(Duration.ofSeconds(1));
        assertEquals(urls[0], playing());
        assertEquals("Jazz Radio", text(R.id.track_title));
    }

    @Test
    public void anUntitledTrackShowsNoTrackAsItsNowPlayingText() {
        tapRow(0);
        // Built with only a URI and a media type, so the item has no title; it replaces index 1 in
        // the service's own playlist before next moves there.
        AudioItem.Builder untitled = new AudioItem.Builder();
        untitled.uri = urls[1];
        untitled.mediaType = AudioItem.MediaType.LIVE_STREAM;
        host.service(AudioService.class).getPlaylist().items.set(1, untitled.build());
        click(R.id.next);
        // Asserted straight after the click, without idling the clock.
        assertEquals(host.activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatIndicatorsToggleAndAreKept() {
        tapRow(0);
        AudioService service = host.service(AudioService.class);
        // Starting from sequential order, each tap flips the order and toasts the new state, so
        // three taps end in SHUFFLE.
        String[] shuffleToasts = {"Shuffle is on", "Shuffle is off", "Shuffle is on"};
        for (String toast : shuffleToasts) {
            click(R.id.indicator_shuffle);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            assertEquals(toast.endsWith("on") ? Playlist.PlayOrder.SHUFFLE : Playlist.PlayOrder.SEQUENTIAL,
                    service.getPlaylist().playOrder);
        }
        // From OFF the repeat control cycles ONE_TRACK, ALL_TRACKS, then back to OFF.
        String[] repeatToasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] repeatModes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < repeatToasts.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(repeatToasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(repeatModes[i], service.getPlaylist().repeatMode);
        }
        android.content.SharedPreferences prefs =
                host.activity.getSharedPreferences(Radio20863.AUDIO_PREFS, Context.MODE_PRIVATE);
        // Both modes are stored by enum name, so the stored values after the cycles are SHUFFLE
        // and OFF.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // Leaving the screen reloads the saved playlist; a new launch loads it again.
        Playlist before = service.getPlaylist();
        host.restart();
        // The playlist object is a new one after the restart, yet it keeps the saved order.
        assertTrue(before != service.getPlaylist());
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlaylist().playOrder);
        // A full teardown and fresh launch still read SHUFFLE, and the first tap then turns it
        // off, so the indicator follows the loaded order.
        host.controller.pause().stop().destroy();
        host = AppHost.launch();
        assertEquals(Playlist.PlayOrder.SHUFFLE, host.service(AudioService.class).getPlaylist().playOrder);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableStationPutsTheErrorInTheBar() {
        // Makes the shadow player throw on that URL's data source; the bar then shows the station
        // title followed by the exception message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[2]), new IOException("Connection refused"));
        tapRow(2);
        assertStopped();
        assertEquals("Classic Radio: Connection refused", text(R.id.track_title));
    }

    /** Each station now ends after two seconds. */
    private void shortTracks() {
        for (String url : urls) {
            // Duration 2000 ms with a 100 ms preparation delay for every station.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(2000, 100));
        }
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        shortTracks();
        tapRow(1);
        // With repeat off, 2.5 s on station 1 ends it and moves to station 2; another 2.5 s ends
        // the last station and stops instead of wrapping.
        host.idleFor(Duration.ofMillis(2500));
        assertEquals("repeat off: the next station", urls[2], playing());
        host.idleFor(Duration.ofMillis(2500));
        assertStopped();

        shadowOf(host.activity).clickMenuItem(R.id.repeat_mode_all);
        tapRow(2);
        host.idleFor(Duration.ofMillis(2500));
        // Repeat all wraps from the last station to the first.
        assertEquals("repeat all: back to the first", urls[0], playing());

        shadowOf(host.activity).clickMenuItem(R.id.repeat_mode_single);
        int created = players.size();
        host.idleFor(Duration.ofMillis(2500));
        assertEquals("repeat one: the same station again", urls[0], playing());
        // Replaying one station creates exactly one new MediaPlayer rather than restarting the old
        // one.
        assertEquals(created + 1, players.size());
    }

    @Test
    public void aPlayerErrorStopsWithItsMessage() {
        tapRow(0);
        host.idleFor(Duration.ofSeconds(2));
        // MEDIA_ERROR_SERVER_DIED is 100 and the extra is 0, which the bar shows as "error 100
        // (0)" after the station title.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        host.pump();
        assertStopped();
        assertEquals("Jazz Radio: MediaPlayer error 100 (0)", text(R.id.track_title));
    }
}
