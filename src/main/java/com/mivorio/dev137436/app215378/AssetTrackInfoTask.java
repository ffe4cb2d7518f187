package com.mivorio.dev137436.app215378;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Executed with the opened file of a track packed in the app's assets: reads its title, artist,
 * album and year like StreamInfoTask, then closes the file.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final RadioTrackInfoCallback callback;

    AssetTrackInfoTask(RadioTrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return StreamInfoTask.readMetadata(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            StreamInfoTask.release(retriever);
            try {
                files[0].close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        callback.onTrackInfo(metadata);
    }
}
