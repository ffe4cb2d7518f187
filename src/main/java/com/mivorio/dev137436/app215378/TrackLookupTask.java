package com.mivorio.dev137436.app215378;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Executed with a live station's URL: reads the SHOUTcast v1 stats page /7.html of the station's
 * server and hands the parsed figures, or null when the page can't be had or read, to the callback.
 */
class TrackLookupTask extends TrackInfoTask<String, ShoutcastInfo> {
    private final RadioTrackLookupCallback callback;

    TrackLookupTask(RadioTrackLookupCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL station = new URL(urls[0]);
            URL statsPage = new URL(station.getProtocol(), station.getHost(), station.getPort(), "/7.html");
            // A SHOUTcast v1 server answers /7.html only to browsers; other clients get the stream.
            connection = ConnectionHelper.openConnection(statsPage.toString(), null, "Mozilla/5.0", 15000, 15000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            return parse(page.toString("UTF-8"));
        }
        catch (IOException e) {
            return null;
        }
        finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Called here rather than from doInBackground, so a task cancelled meanwhile never reports.
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onTrackLookup(info);
    }

    /**
     * Parses "<body>current,status,peak,max,unique,bitrate,song</body>"; the song title may hold
     * commas. Returns null when the body or a figure is missing.
     */
    static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) return null;
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) return null;
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
