/*
 * Launches the radio activity through AppHost and checks its main screen from the view tree:
 * toolbar title, one list row per entry of the title and description string arrays, the player
 * controls, the ad area and row selection. A second test uses the toolbar menu with no current
 * track. The third test taps and long-presses rows, opens track info and scrolls, then recreates
 * the activity and checks that the title, current track, scroll position and open info dialog all
 * come back. Each test launches its own host, and host.pump() runs after each interaction before
 * its effects are asserted.
 */
package com.mivorio.dev137436.app215378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Casts the found view to TextView, so a wrong view kind throws ClassCastException and a
     * missing id throws NullPointerException; either fails the test.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Toolbar title, one row per station, the player bar and the ad area. */
    @Test
    public void opensTheRadioScreen() {
        AppHost host = AppHost.launch();
        Radio20863 activity = host.activity;
        View screen = activity.getWindow().getDecorView();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Radio20863_activity_title), toolbar.getTitle().toString());

        String[] titles = activity.getResources().getStringArray(R.array.Radio20863_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Radio20863_track_descriptions);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts attached rows, not adapter items, so this holds only while every
        // station row fits on the screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.item_title));
            assertEquals(descriptions[i], text(list.getChildAt(i), R.id.item_description));
        }

        // isShown needs the view and each of its ancestors to be visible and attached, so a hidden
        // player bar fails all four controls.
        for (int id : new int[]{R.id.play, R.id.stop, R.id.prev, R.id.next}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals("0:00", text(screen, R.id.time_current));
        ViewGroup ad = (ViewGroup) activity.findViewById(R.id.contentAdLayout);
        // The ad area must be visible and already hold at least one child view right after launch.
        assertTrue(ad.isShown() && ad.getChildCount() > 0);

        // A tapped row becomes the current one and is marked.
        list.getChildAt(1).performClick();
        host.pump();
        // Row 0 must lose its mark, so a tap moves the activation instead of adding a second one.
        assertTrue(list.getChildAt(1).isActivated() && !list.getChildAt(0).isActivated());
    }

    /** The toolbar's go-to-current-track item tells that there is no current track. */
    @Test
    public void goToCurrentTrackToasts() {
        AppHost host = AppHost.launch();
        Toolbar toolbar = (Toolbar) host.activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only if the item exists and its action was handled;
        // flags 0 asks for no extra behaviour.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals(host.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** A rotation keeps the titles, the list position and an open track-info dialog. */
    @Test
    @Config(qualifiers = "h400dp")
    public void recreationKeepsTitlesListPositionAndTrackInfo() {
        AppHost host = AppHost.launch();
        RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        host.pump();
        String trackTitle = text(list.getRootView(), R.id.track_title);
        assertFalse(trackTitle.isEmpty());
        // Long press on the first row, then "Track info" in its context menu.
        list.getChildAt(0).performLongClick();
        // The long press opens its context menu as an AlertDialog; item 0 of its list is the Track
        // info entry.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        host.pump();
        assertTrue(host.activity.showingTrackInfo);

        list.scrollToPosition(2);
        host.pump();
        // Recorded before recreation so it can be compared with the position the new activity
        // restores.
        int position = host.activity.layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(position > 0);

        // recreate puts a new instance in host.activity, so the checks below look views up again
        // instead of reusing list or the old activity.
        host.recreate();
        Toolbar toolbar = (Toolbar) host.activity.findViewById(R.id.toolbar);
        assertEquals(host.activity.getString(R.string.Radio20863_activity_title), toolbar.getTitle().toString());
        assertEquals(trackTitle, text(toolbar.getRootView(), R.id.track_title));
        assertEquals(position, host.activity.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertTrue(host.activity.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The dialog that is latest after recreation must be showing, and its title must start
        // with the station name of the row that was long-pressed.
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).startsWith("Jazz Radio"));
    }
}
