package com.mivorio.dev137436.app215378;

/**
 * Figures of a SHOUTcast v1 station's stats page (/7.html). empty() is the one shared "no stream
 * info" instance, which Radio20863.fillTrackInfo compares by identity.
 */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, "");

    // Stream status: 1 when the station's source is on the air, 0 otherwise.
    final int online;
    final int currentListeners;
    // The server's listener limit; the page has one "max listeners" figure, which is both.
    final int listenerLimit;
    final int peakListeners;
    final int maxListeners;
    // In kbps.
    final int bitrate;
    private final String streamName;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int bitrate, String streamName) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.listenerLimit = maxListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamName = streamName;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song title the station reports as playing now, or "" when it reports none.
     */
    String getStreamName() {
        return streamName;
    }
}
