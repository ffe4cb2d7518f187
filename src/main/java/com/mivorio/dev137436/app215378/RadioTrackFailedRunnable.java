package com.mivorio.dev137436.app215378;

import android.widget.Toast;

/**
 * Posted when a track's info could not be read: ends the lookup of that item, closes the
 * progress dialog and tells the user.
 */
class RadioTrackFailedRunnable implements Runnable {
    private final Radio20863 activity;
    private final AudioItem item;

    RadioTrackFailedRunnable(Radio20863 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Cleared only while they still belong to this item.
        if (activity.pendingTrackItem == item) {
            activity.pendingTask = null;
            activity.pendingTrackItem = null;
        }
        activity.removeDialog(Radio20863.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
