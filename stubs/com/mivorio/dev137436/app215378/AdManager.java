package com.mivorio.dev137436.app215378;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad-network client, which is not part of this project. It shows a plain
 * placeholder in the screen's ad area, so the area can be seen, and loads nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Context context, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        adLayout.removeAllViews();
        TextView placeholder = new TextView(context);
        placeholder.setText(R.string.advertisement);
        adLayout.addView(placeholder);
    }

    /**
     * The real client fetches a new ad when the screen comes back; the stand-in has none to fetch.
     */
    public static void restart() {
    }
}
