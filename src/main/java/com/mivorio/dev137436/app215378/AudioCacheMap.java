package com.mivorio.dev137436.app215378;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: one CacheItem per source URI, at most maxSize of them. Adding one more
 * drops the least recently used entry and deletes its downloaded file. It is saved to and loaded
 * from a JSON file in the app's private files.
 */
public class AudioCacheMap {
	/**
	 * Stands for "no cache"; AudioCacheService replaces it when it starts.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Told when the map has deleted the file of an entry it dropped.
	 */
	public interface DeleteCallback {
		void onDeleteFinished(String fromUri, String path, boolean success);
	}

	public StatusListener statusCallback;
	public DeleteCallback deleteCallback;
	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap() {
		this(AudioCacheService.getCacheSize(), null);
	}

	public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
		// Access order, so the entry dropped at the bound is the one used least recently.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() > AudioCacheMap.this.maxSize) {
					dropped(eldest.getKey(), eldest.getValue());
					return true;
				}
				return false;
			}
		};
	}

	private void dropped(String fromUri, CacheItem item) {
		if (item.downloaded && item.fileName.length() > 0) {
			File file = new File(getDirectory(), item.fileName);
			boolean success = !file.exists() || file.delete();
			if (deleteCallback != null) {
				deleteCallback.onDeleteFinished(fromUri, file.getAbsolutePath(), success);
			}
		}
	}

	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * Takes in every entry of other. Where both hold a URI, other's entry wins unless only this
	 * map's entry is downloaded.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}
		for (Map.Entry<String, CacheItem> entry : entries) {
			put(entry.getKey(), entry.getValue().copy());
		}
	}

	private void put(String fromUri, CacheItem newItem) {
		CacheItem held = items.get(fromUri);
		if (held == null || !held.downloaded || newItem.downloaded) {
			items.put(fromUri, newItem);
		}
	}

	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	/**
	 * CacheItem.empty() when the URI has no entry.
	 */
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	/**
	 * Adds the entry when missing, and tells statusCallback.
	 */
	public void setStatus(String fromUri, CacheItem.Status status) {
		synchronized (this) {
			item(fromUri).status = status;
		}
		StatusListener listener = statusCallback;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	/**
	 * Sets the keep flag: the entry's file holds the downloaded source.
	 */
	public synchronized void setKeep(String fromUri, boolean keep) {
		item(fromUri).downloaded = keep;
	}

	/**
	 * True when the entry exists and is kept as downloaded.
	 */
	public synchronized boolean isStored(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.downloaded;
	}

	/**
	 * The entry's file in the cache directory, or "" when it has no file name.
	 */
	public synchronized String getPath(String fromUri) {
		String fileName = getName(fromUri);
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
	}

	/**
	 * Keeps the name of the file at path; the file lives in the cache directory.
	 */
	public synchronized void setPath(String fromUri, String path) {
		item(fromUri).fileName = new File(path).getName();
	}

	public synchronized String getName(String fromUri) {
		return getItem(fromUri).fileName;
	}

	public synchronized void setFileName(String fromUri, String fileName) {
		item(fromUri).fileName = fileName;
	}

	/**
	 * The app's external Music folder.
	 */
	public String getDirectory() {
		return NetworkChecker.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * A file name for fromUri: the last segment of its path with anything but letters, digits,
	 * '.', '-' and '_' turned into '_' ("download" when empty), made unique among the other
	 * entries by "_1", "_2", ... before the extension. Example: "http://h/a b.mp3" gives
	 * "a_b.mp3", then "a_b_1.mp3" for another URI with the same last segment.
	 */
	public synchronized String createFileName(String fromUri) {
		String path = android.net.Uri.parse(fromUri).getPath();
		String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0) {
			name = "download";
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String candidate = name;
		for (int n = 1; isNameTaken(candidate, fromUri); n++) {
			candidate = base + "_" + n + extension;
		}
		return candidate;
	}

	private boolean isNameTaken(String fileName, String fromUri) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(fromUri) && fileName.equalsIgnoreCase(entry.getValue().fileName)) {
				return true;
			}
		}
		return false;
	}

	public synchronized void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	public void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	/**
	 * Reads the file filename of the app's private files and merges its entries in as
	 * mergeFrom does. A missing file throws FileNotFoundException; a cancel leaves the map as it
	 * was.
	 */
	public void load(Context context, String filename, CancelToken token) throws IOException {
		InputStream in = context.openFileInput(filename);
		AudioCacheMap loaded = new AudioCacheMap(Integer.MAX_VALUE, null);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1 && !token.isCancelled()) {
				bytes.write(buffer, 0, count);
			}
			JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
			for (int n = 0; n < array.length() && !token.isCancelled(); n++) {
				JSONObject json = array.getJSONObject(n);
				CacheItem item = new CacheItem();
				item.status = CacheItem.Status.valueOf(json.getString("status"));
				item.downloaded = json.getBoolean("downloaded");
				item.fileName = json.getString("fileName");
				item.progress = json.getInt("progress");
				loaded.items.put(json.getString("uri"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			if (!token.isCancelled()) {
				throw new IOException("Malformed cache file " + filename, e);
			}
		} finally {
			in.close();
		}
		if (!token.isCancelled()) {
			mergeFrom(loaded);
		}
	}

	/**
	 * Writes the entries to filename in the app's private files, through a temporary file so a
	 * cancel or failure leaves the old file in place.
	 */
	public void save(Context context, String filename, CancelToken token) throws IOException {
		JSONArray array = new JSONArray();
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject()
							.put("uri", entry.getKey())
							.put("status", item.status.name())
							.put("downloaded", item.downloaded)
							.put("fileName", item.fileName)
							.put("progress", item.progress));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		File file = context.getFileStreamPath(filename);
		File temp = new File(file.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(temp);
		try {
			out.write(("{\"items\":" + array + "}").getBytes("UTF-8"));
		} finally {
			out.close();
		}
		if (token.isCancelled() || !temp.renameTo(file)) {
			temp.delete();
			if (!token.isCancelled()) {
				throw new IOException("Unable to write " + file);
			}
		}
	}
}
