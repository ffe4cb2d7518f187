package com.mivorio.dev137436.app215378;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Executed with the URI of a track that is not a live stream (a web URL or a local file): reads
 * its title, artist, album and year, and hands them, or null when the track can't be read, to the
 * callback.
 */
class StreamInfoTask extends TrackInfoTask<String, String[]> {
    private final RadioTrackInfoCallback callback;

    StreamInfoTask(RadioTrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web sources go through the form that takes request headers; paths and file URIs
            // through the plain one.
            if (urls[0].startsWith("http://") || urls[0].startsWith("https://")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
            else retriever.setDataSource(urls[0]);
            return readMetadata(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        callback.onTrackInfo(metadata);
    }

    /**
     * Title, artist, album and year of the retriever's source; an entry is null when the source
     * lacks it.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
