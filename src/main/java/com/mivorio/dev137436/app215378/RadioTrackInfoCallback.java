package com.mivorio.dev137436.app215378;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the metadata read for a track that is not a live stream and shows it in the
 * track-info dialog of Radio20863.
 */
class RadioTrackInfoCallback {
    private final Radio20863 activity;
    private final AudioItem item;

    RadioTrackInfoCallback(Radio20863 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * metadata holds title, artist, album and year (entries may be null), or is null when the
     * track could not be read: then RadioTrackFailedRunnable is posted to the main thread.
     * Otherwise the dialog is shown as Radio20863.showTrackInfo shows it, with the item's title
     * when the track has none, the item's description and no stream info.
     */
    void onTrackInfo(String[] metadata) {
        if (metadata == null) {
            new Handler(Looper.getMainLooper()).post(new RadioTrackFailedRunnable(activity, item));
            return;
        }
        activity.pendingTask = null;
        activity.pendingTrackItem = null;
        activity.removeDialog(Radio20863.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTitle = metadata[0] != null && metadata[0].length() > 0 ? metadata[0] : item.title;
        activity.trackInfoArtist = metadata[1];
        activity.trackInfoAlbum = metadata[2];
        activity.trackInfoYear = metadata[3];
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Radio20863.DIALOG_TRACK_INFO);
    }
}
