/*
 * Unit tests for small widgets and helpers: MivorioActivity.ParentChecker, TimeFormatter,
 * ScrollingTextView focus, the list dropping its adapter when detached, the three ScrimInsets
 * layouts, ColumnGridLayoutManager spans and Glide's decode format. Most tests build the widget
 * directly from the application context. The adapter test launches the activity through AppHost,
 * and the grid test switches qualifiers to landscape partway through.
 */
package com.mivorio.dev137436.app215378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * The application context used by every widget this class builds.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A screen naming the given classes as its parents. */
    static class Child extends MivorioActivity {
        /**
         * Returned unchanged by getParentClassNamesArray; the third parent check passes no names,
         * giving an empty array.
         */
        private final String[] parents;
        Child(String... parents) { this.parents = parents; }
        @Override public String[] getParentClassNamesArray() { return parents; }
        /**
         * The other overrides return empty or false values; only the parent list matters to these
         * checks.
         */
        @Override protected void setContentView() {}
        @Override protected boolean isToolbarEnabled() { return false; }
        @Override protected boolean isParentReachable() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTypeForAnalytics() { return ""; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
    }

    @Test
    public void parentCheckerAllowsOnlyAParentClassThatExists() {
        // One existing class among the parents is enough; a missing name listed first doesn't stop
        // Radio20863 from being accepted.
        assertTrue(new MivorioActivity.ParentChecker().isAllowed(new Child("no.such.Parent", Radio20863.class.getName()), "material"));
        assertFalse(new MivorioActivity.ParentChecker().isAllowed(new Child("no.such.Parent"), "material"));
        // A screen with no parents at all is refused.
        assertFalse(new MivorioActivity.ParentChecker().isAllowed(new Child(), "material"));
    }

    @Test
    public void timeFormatterShowsMinutesAndSecondsThenHours() {
        // Milliseconds are truncated to whole seconds, so 999 shows 0:00, and 65 000 is 1 minute 5
        // seconds.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("59:59", TimeFormatter.format(3_599_999));
        // Hours appear only from 3 600 000 ms on, and the minutes then take two digits; 36 125 000
        // ms is 10 h 2 min 5 s.
        assertEquals("1:00:00", TimeFormatter.format(3_600_000));
        assertEquals("10:02:05", TimeFormatter.format(36_125_000));
    }

    @Test
    public void scrollingTextViewKeepsItsFocus() {
        ScrollingTextView view = new ScrollingTextView(context);
        List<Boolean> changes = new ArrayList<>();
        view.setOnFocusChangeListener((v, hasFocus) -> changes.add(hasFocus));
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.clearFocus();
        // Only gaining focus is reported: clearFocus leaves the view focused and fires no change.
        assertEquals(Arrays.asList(true), changes);
        assertTrue(view.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Radio20863 activity = AppHost.launch().activity;
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the view from its parent detaches it, and the adapter is gone afterwards.
        assertNull(list.getAdapter());
    }

    @Test
    public void scrimLayoutsPaintTheInsets() {
        // Setting insetForeground to the scrim color gives the draw check a paint color to match
        // on.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "@color/scrim").build();
        int scrim = context.getColor(R.color.scrim);
        for (ViewGroup layout : new ViewGroup[]{new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs)}) {
            // Before any insets arrive, the layout skips drawing.
            assertTrue(layout.willNotDraw());
            // Status bar 10 high, navigation bar 20 high, 5 and 6 on the sides.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 6, 20)).build());
            // Receiving non-zero insets turns drawing on.
            assertFalse(layout.willNotDraw());
            layout.layout(0, 0, 100, 100);
            List<Rect> painted = new ArrayList<>();
            // The canvas override records only rectangles painted in the scrim color and ignores
            // all other drawing.
            layout.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawRect(Rect rect, Paint paint) {
                    if (paint.getColor() == scrim) {
                        painted.add(new Rect(rect));
                    }
                }
            });
            // With insets left 5, top 10, right 6 and bottom 20 on a 100 by 100 layout, four bands
            // are painted in this order: top y 0..10, bottom y 80..100, then the left strip x 0..5
            // and right strip x 94..100 between y 10 and 80.
            assertEquals(Arrays.asList(new Rect(0, 0, 100, 10), new Rect(0, 80, 100, 100),
                    new Rect(0, 10, 5, 80), new Rect(94, 10, 100, 80)), painted);
        }
    }

    @Test
    public void columnGridKeepsThePortraitColumnWidth() {
        // Portrait: the desired span stays.
        assertEquals(3, span(470));
        // Landscape: columns near 320 / 3 = 106 pixels wide, the screen's portrait width.
        RuntimeEnvironment.setQualifiers("+land");
        // 470 / 106 is about 4.4 and gives 4 columns; 640 / 106 is about 6.0 and gives 6.
        assertEquals(4, span(470));
        assertEquals(6, span(640));
    }

    private int span(int width) {
        RecyclerView view = new RecyclerView(context);
        // The view gets its width from layout before the manager is attached, since the span
        // depends on that width.
        view.layout(0, 0, width, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 3);
        view.setLayoutManager(manager);
        manager.onAttachedToWindow(view);
        manager.onAttachedToWindow(view); // attached again: the same span
        return manager.getSpanCount();
    }

    @Test
    public void glideTakesTheDecodeFormatOfTheManifestModule() throws Exception {
        // getDecodeFormat is not public, so it is reached by reflection.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // The Glide instance for this context must report PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }
}
