package com.mivorio.dev137436.app215378;

/**
 * One entry of an AudioCacheMap: the state of a source URI in the download cache.
 */
public class CacheItem {
	/**
	 * NONE and READY mean nothing is on its way; QUEUED to DOWNLOADED follow a download, CANCELLED
	 * and ERROR end one; PLAYING, STREAMING, PAUSED and STOPPED mirror the player for the row.
	 */
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED
	}

	public Status status = Status.NONE;
	/**
	 * The keep flag: the file named by fileName holds the downloaded source.
	 */
	public boolean downloaded;
	/**
	 * Name of the file inside the cache directory, "" until one is chosen.
	 */
	public String fileName = "";
	public int progress;

	/**
	 * A new item with no file, status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = status;
		item.downloaded = downloaded;
		item.fileName = fileName;
		item.progress = progress;
		return item;
	}
}
