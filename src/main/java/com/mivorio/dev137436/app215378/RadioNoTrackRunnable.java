package com.mivorio.dev137436.app215378;

import android.widget.Toast;

/**
 * Posted when the track-info progress dialog opens with no item to look up: closes the dialog
 * and tells the user.
 */
class RadioNoTrackRunnable implements Runnable {
    private final Radio20863 activity;

    RadioNoTrackRunnable(Radio20863 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Radio20863.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.no_track, Toast.LENGTH_LONG).show();
    }
}
