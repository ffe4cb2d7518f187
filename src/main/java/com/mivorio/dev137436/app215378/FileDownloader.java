/*
 * Runs downloads one at a time on the IntentService worker thread and reports each stage through
 * local broadcasts. A caller starts a download with an intent carrying the source URI and target
 * path. onHandleIntent resolves the target file, then downloadFile holds a Wi-Fi lock while
 * ConnectionHelper streams the body and ProgressListener sends progress broadcasts. A CANCEL
 * intent is handled on the main thread in onStartCommand, which sets the volatile cancelled flag
 * on the service and on the current listener. Each broadcast copies the extras of the starting
 * intent so receivers can tell which request it belongs to.
 */
package com.mivorio.dev137436.app215378;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>Helper class for downloading files from a URI to a location on the device.</p>
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	private final static String ACTION = "com.mivorio.dev137436.app215378.FileDownloader.action";
	private final static String BROADCAST = "com.mivorio.dev137436.app215378.FileDownloader.broadcast";
	private final static String EXTRA = "com.mivorio.dev137436.app215378.extra";

	public final static String ACTION_CANCEL   = ACTION + ".CANCEL";

	public final static String BROADCAST_PROGRESS    = BROADCAST + ".PROGRESS";
	public final static String BROADCAST_ERROR       = BROADCAST + ".ERROR";
	public final static String BROADCAST_CANCELLED   = BROADCAST + ".CANCELLED";
	public final static String BROADCAST_DOWNLOADING = BROADCAST + ".DOWNLOADING";
	public final static String BROADCAST_DOWNLOADED  = BROADCAST + ".DOWNLOADED";

	public final static String EXTRA_FROM_URI = EXTRA + ".FROM_URI";
	public final static String EXTRA_TO_PATH = EXTRA + ".TO_PATH";
	public final static String EXTRA_ACCEPT_HEADER = EXTRA + ".ACCEPT_HEADER";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA + ".UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_OVERWRITE = EXTRA + ".OVERWRITE";

	public final static String EXTRA_PROGRESS_BYTES = EXTRA + ".PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = EXTRA + ".TOTAL_BYTES";
	public final static String EXTRA_ERROR_MESSAGE = EXTRA + ".ERROR_MESSAGE";

	/**
	 * Optional request stamp. A value of 0, the getLongExtra default, means none was given.
	 */
	public final static String EXTRA_TIMESTAMP = EXTRA + ".TIMESTAMP";

	/**
	 * These describe the download in progress. They are written by the worker thread in
	 * onHandleIntent and read by onStartCommand on the main thread.
	 */
	private volatile String downloadUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A zero on either side skips the comparison. Otherwise a cancel stamped 5 stops a
				// download stamped 5 or less but not one stamped 7, so a stale cancel cannot stop
				// a newer request.
				final boolean timestampOk = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
				// A cancel with no URI stops whatever is running, and an empty URI stops nothing;
				// otherwise the URI must match the current download.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(downloadUri) && timestampOk)) {
					cancelled = true;
					// The listener keeps its own flag, so it is updated here too; its next
					// progress report then returns true.
					if (progressListener != null) {
						progressListener.cancelled = cancelled;
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Marks any running download cancelled when the service is torn down.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = cancelled;
		}
		super.onDestroy();
	}

	ProgressListener progressListener;

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL was acted on in onStartCommand; its queued copy has nothing left to do.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		// These fields are volatile because onStartCommand uses them on the main thread.
		cancelled   = false;
		downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp   = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String uri = downloadUri;
		final String path = intent.getStringExtra(EXTRA_TO_PATH);
		final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (uri == null || path == null) {
			sendErrorBroadcast(downloadUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		final File file = downloadFile(uri, path, accept, unacceptable, overwrite, intent);

		// Checked after downloadFile returns, so a cancel that arrives mid-transfer yields
		// CANCELLED rather than DOWNLOADED, even if a file was written.
		if (cancelled) {
			sendCancelledBroadcast(downloadUri, intent);
			return;
		}

		// A null file means an error broadcast was already sent. A non-null file is reported even
		// when it already existed and was not fetched again.
		if (file != null) {
			sendDownloadedBroadcast(downloadUri, file.getAbsolutePath(), intent);
		}
	}

	private File downloadFile(final String _uri, final String _path,
							  final String _accept,
							  final Collection<String> _unacceptable,
							  final boolean _overwrite,
							  final Intent _intent) {
		if (_uri == null || _path == null) {
			return null;
		}

		File download = new File(_path);
		// When the target is a directory, the file name is guessed from the URI by URLUtil.
		if (download.isDirectory()) {
			final String filename = URLUtil.guessFileName(_uri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			download = new File(download, filename);
		}

		final File result = download;

		// When overwriting is off, an existing file is left untouched and its path is still
		// returned.
		if (_overwrite || !result.exists()) {

			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

			try {
				if (wifilock != null) {
					// The lock is not reference counted, so the one release in finally frees it.
					wifilock.setReferenceCounted(false);
					try {
						wifilock.acquire();
					} catch (final UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				sendDownloadingBroadcast(_uri, result.getAbsolutePath(), _intent);

				// A fresh listener is made for each download and holds a copy of the starting
				// intent. onStartCommand reaches it through this field to pass on a cancel.
				progressListener = new ProgressListener(_uri, new Intent(_intent));
				final ProgressListener listener = progressListener;
				if (_uri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				final HttpURLConnection connection = ConnectionHelper.openConnection(_uri, _accept, null, 30000, 60000);
				if (connection != null) {
					// A response whose content type is in the rejected list is dropped and
					// reported as an error through the IOException handler below.
					if (_unacceptable != null && ConnectionHelper.hasContentType(connection, _unacceptable)) {
						connection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					ConnectionHelper.downloadToFile(connection, result, listener);
				}

			} catch (IOException e) {
				e.printStackTrace();
				sendErrorBroadcast(_uri, e.getMessage(), _intent);
				return null;
			} finally {
				// Runs whether the transfer succeeded or failed.
				if (wifilock != null && wifilock.isHeld()) {
					wifilock.release();
				}
			}
		}

		return result;
	}

	/**
	 * Turns ConnectionHelper's callbacks into progress broadcasts and answers whether to stop.
	 */
	final class ProgressListener implements ConnectionHelper.ProgressCallback {
		volatile boolean cancelled;

		private String fromUri;
		private Intent sourceIntent;
		private long totalBytes;

		ProgressListener(String _fromUri, Intent _sourceIntent) {
			fromUri = _fromUri;
			sourceIntent = _sourceIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;

		}

		@Override
		public final int getBufferSize() {
			// The buffer is 5 percent of the total, but at least 2097152 bytes: 100 MB gives 5 MB,
			// and 10 MB gives the minimum. Before setTotalBytes is called, totalBytes is 0, so the
			// minimum applies.
			return Math.max((int) (totalBytes * 0.05d), 2097152);
		}

		@Override
		public final boolean reportProgress(long progressBytes) {
			if (!cancelled) {
				sendProgressBroadcast(fromUri, progressBytes, totalBytes, sourceIntent);
			}
			// Returns true once cancelled, and no progress is sent after that.
			return cancelled;
		}

	}

	/**
	 * Each sender below copies the starting intent's extras first, then sets the URI and event
	 * fields, so these keys override any extras with the same names.
	 */
	private void sendProgressBroadcast(String fromUri, long byteCount, long totalBytes, Intent sourceIntent) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, byteCount);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

		broadcastManager.sendBroadcast(intent);
	}

	private void sendDownloadingBroadcast(String fromUri, String toPath, Intent sourceIntent) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	private void sendDownloadedBroadcast(String fromUri, String toPath, Intent sourceIntent) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String fromUri, String message, Intent sourceIntent) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);

		broadcastManager.sendBroadcast(intent);
	}

	private void sendCancelledBroadcast(String fromUri, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);

		broadcastManager.sendBroadcast(intent);
	}
}
