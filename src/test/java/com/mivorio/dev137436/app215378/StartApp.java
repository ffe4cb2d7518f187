/*
 * Launches the radio activity through AppHost and prints what it shows: the toolbar title, each
 * attached list row's title and description, the player bar's view class and the time label. It
 * then draws the whole window into an ARGB_8888 bitmap and saves that as target/radio20863.png.
 * NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.mivorio.dev137436.app215378;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): opens Radio20863 through the host, prints what the screen shows and
 * writes a screenshot to target/radio20863.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Radio20863 activity = AppHost.launch().activity;
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Only rows attached as child views are printed, not every adapter item.
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.item_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.item_description)).getText());
        }
        System.out.println("Player bar: " + activity.findViewById(R.id.music_controls).getClass().getSimpleName()
                + ", time " + ((TextView) activity.findViewById(R.id.time_current)).getText());
        View root = activity.getWindow().getDecorView();
        // The size comes from the decor view's layout; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/radio20863.png")) {
            // compress returns false when the bitmap can't be written; the quality of 100 is
            // ignored for PNG, which is lossless.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot: target/radio20863.png");
    }
}
