/*
 * Runs the track-info flow: long-press row 0, pick the first context-menu entry, expect a
 * ProgressDialog, then after host.pump() expect an info dialog, a toast or nothing. Live stations
 * are checked three ways: against StationServer's stats page, against a port with nothing
 * listening, and by cancelling through the progress dialog's cancel listener. File items get their
 * metadata or exception from ShadowMediaMetadataRetriever, registered by uri. The activity's
 * pendingTask, lastBadHtml and showingTrackInfo fields are read to check lookup state, and the
 * last test feeds stats bodies to TrackLookupTask.parse directly.
 */
package com.mivorio.dev137436.app215378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Track info, from a long press on a station row through the real lookups to the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest {
    private AppHost host;

    @Before
    public void launch() {
        host = AppHost.launch();
    }

    /**
     * Returns the adapter's own item, so changing its uri or mediaType changes what the next
     * lookup uses.
     */
    private AudioItem row0() {
        RecyclerView list = host.activity.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(0);
    }

    /** Long-presses row 0 and picks the "Track info" entry of its context menu. */
    private Dialog requestTrackInfo() {
        RecyclerView list = host.activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null when row 0 is not laid out, which fails
        // here with NullPointerException.
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The lookup must still be running on return, which shows as an open ProgressDialog.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    // Robolectric's removeDialog only forgets the managed dialog (Android's also dismisses it).
    private void assertProgressGone() {
        // Because of that, the check is that the activity no longer holds a managed dialog under
        // this id, not that the dialog stopped showing.
        assertNull(shadowOf(host.activity).getDialogById(Radio20863.DIALOG_GETTING_TRACK_INFO));
    }

    private String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Null stands for a field the dialog hides (INVISIBLE or GONE), so asserts can tell a
        // hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private int figure(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        // The searched text is the failure message, so a mismatch prints the whole stats string.
        assertTrue(text, matcher.find());
        // group(1) is the captured digits; for example "Listeners: 1 of 32" with the listeners
        // pattern gives 1.
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    public void liveStationShowsStatsOfItsServer() throws Exception {
        // One listener tuned in to the station server.
        InputStream listener = new URL("http://localhost:" + StationServer.port() + "/jazz").openStream();
        // The server counts a listener before it writes the first frame, so reading one byte
        // ensures the stats page will count this connection.
        assertTrue(listener.read() >= 0);
        try {
            requestTrackInfo();
            host.pump();
            assertProgressGone();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            String stats = text(info, R.id.shoutcast_text);
            assertTrue(stats, stats.startsWith("Status: online"));
            int current = figure(Pattern.compile("Listeners: (\\d+) of 32"), stats);
            // Peak is the most listeners seen at once, so it can't be below the current count.
            assertTrue(current >= 1 && figure(Pattern.compile("Peak listeners: (\\d+)"), stats) >= current);
            assertTrue(stats, stats.contains("Max listeners: 32") && stats.contains("Bitrate: 128 kbps"));
            // The title is the station's, then the song the server says it plays.
            assertTrue(text(info, R.id.title_text).matches("(?s)Jazz Radio\\s+\\S.*"));
            assertEquals("Jazz around the clock", text(info, R.id.description_text));
            // A finished lookup leaves no pending task behind.
            assertNull(host.activity.pendingTask);
        }
        finally {
            listener.close();
        }
    }

    @Test
    public void stationDownShowsNoStreamInfoAndIsNotAskedAgain() throws Exception {
        // Binding to port 0 takes a free port, and closing it leaves that port with no listener,
        // so connecting to it is refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        row0().uri = "http://localhost:" + socket.getLocalPort() + "/jazz";
        requestTrackInfo();
        host.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Jazz Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // lastBadHtml records the uri whose stats lookup failed.
        assertEquals(row0().uri, host.activity.lastBadHtml);
        info.dismiss();

        requestTrackInfo();
        // The second request for the same failing uri starts no lookup, yet after pump the info
        // dialog still shows the station title.
        assertNull("no lookup started", host.activity.pendingTask);
        host.pump();
        assertEquals("Jazz Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void cancellingProgressCancelsLookup() {
        Dialog progress = requestTrackInfo();
        // The task is captured before cancelling, since the checks afterwards need the task object
        // itself.
        TrackInfoTask task = host.activity.pendingTask;
        assertNotNull(task);
        // The user backs out while the lookup runs (Dialog.cancel() would queue the listener
        // behind the result that the host's direct executor has already posted).
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        host.pump();
        assertTrue(task.isCancelled());
        assertProgressGone();
        assertFalse(host.activity.showingTrackInfo);
        // Reference comparison: the progress dialog is still the latest, so no info dialog opened
        // after the cancel.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void fileItemShowsItsMetadataOrToastsWhenUnreadable() {
        AudioItem item = row0();
        item.mediaType = AudioItem.MediaType.AUDIO_FILE;
        item.uri = "http://localhost:" + StationServer.port() + "/evening.mp3";
        // Metadata is registered per uri; no album is given, so the album field must come out
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Blue Evening");
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quartet");
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1959");
        requestTrackInfo();
        host.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Blue Evening", text(info, R.id.title_text));
        assertEquals("The Quartet", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("1959", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        info.dismiss();

        item.uri = "http://localhost:" + StationServer.port() + "/broken.mp3";
        // addException is keyed by a DataSource built from the uri, so reading this item throws
        // IllegalArgumentException and the activity answers with a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri), new IllegalArgumentException());
        Dialog progress = requestTrackInfo();
        host.pump();
        assertProgressGone();
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        assertTrue("no info dialog", ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void statsPageParser() {
        // The body holds current, status, peak, max, unique and bitrate, then the song: 3
        // listeners, online 1, peak 9, max 50, unique 7 and 96 kbps. Everything after the sixth
        // comma, commas included, is the song.
        ShoutcastInfo info = TrackLookupTask.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,9,50,7,96,Song, with comma</BODY></HTML>");
        assertNotNull(info);
        assertEquals(1, info.online);
        assertEquals(3, info.currentListeners);
        // listenerLimit and maxListeners both take the fourth figure, 50.
        assertEquals(50, info.listenerLimit);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(96, info.bitrate);
        assertEquals("Song, with comma", info.getStreamName());
        // An empty song after the sixth comma gives an empty stream name, not null.
        assertEquals("", TrackLookupTask.parse("<body>0,0,0,32,0,128,</body>").getStreamName());
        // Malformed: no body, too few figures, a figure that is not a number.
        assertNull(TrackLookupTask.parse("<html>ICY 200 OK</html>"));
        assertNull(TrackLookupTask.parse("<body>3,1,9,50</body>"));
        assertNull(TrackLookupTask.parse("<body>3,1,x,50,7,96,Song</body>"));
    }
}
