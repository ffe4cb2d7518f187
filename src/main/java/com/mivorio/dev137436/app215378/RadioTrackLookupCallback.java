package com.mivorio.dev137436.app215378;

/**
 * Receives the stats of a live station looked up for the track-info dialog of Radio20863.
 */
class RadioTrackLookupCallback {
    private final Radio20863 activity;
    private final AudioItem item;

    RadioTrackLookupCallback(Radio20863 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * A null info means the stats page failed or was malformed: the station's URI is recorded in
     * lastBadHtml, so the next request skips the lookup, and the dialog shows no stream info.
     */
    void onTrackLookup(ShoutcastInfo info) {
        if (info == null) {
            activity.lastBadHtml = item.uri;
            info = ShoutcastInfo.empty();
        }
        Radio20863.showTrackInfo(activity, item, info);
    }
}
