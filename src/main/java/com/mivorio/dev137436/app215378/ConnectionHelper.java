package com.mivorio.dev137436.app215378;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader: open a connection, check its content type, copy its body to a
 * file.
 */
public class ConnectionHelper {
	/**
	 * Told the size of the body, asked for a buffer size, and told the bytes written so far after
	 * each read; returning true from reportProgress stops the copy.
	 */
	public interface ProgressCallback {
		void setTotalBytes(long totalBytes);

		int getBufferSize();

		boolean reportProgress(long progressBytes);
	}

	/**
	 * Connects to uri with the given Accept header (and User-Agent, when not null) and timeouts
	 * in milliseconds. An answer other than 2xx throws.
	 */
	public static HttpURLConnection openConnection(String uri, String accept, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		int code = connection.getResponseCode();
		if (code < 200 || code > 299) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
		}
		return connection;
	}

	/**
	 * True when the media type of the answer (without parameters such as charset) is one of
	 * types, ignoring case.
	 */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		String mediaType = contentType.split(";")[0].trim();
		for (String type : types) {
			if (mediaType.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the body to file. When the callback asks to stop, or the copy fails, the partial
	 * file is deleted.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file,
			ProgressCallback callback) throws IOException {
		callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
		byte[] buffer = new byte[callback.getBufferSize()];
		long progressBytes = 0;
		boolean complete = false;
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				progressBytes += count;
				if (callback.reportProgress(progressBytes)) {
					break;
				}
			}
			complete = count == -1;
		} finally {
			out.close();
			in.close();
			connection.disconnect();
			if (!complete) {
				file.delete();
			}
		}
	}
}
