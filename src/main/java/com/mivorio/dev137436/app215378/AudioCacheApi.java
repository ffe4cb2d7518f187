package com.mivorio.dev137436.app215378;

/**
 * What a client may ask of the audio cache for one source URI.
 */
public interface AudioCacheApi {
	boolean downloadItem(String fromUri);

	boolean deleteItem(String fromUri);

	void setItemProgress(String fromUri, int progress);

	void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status);

	void setItemKeep(String fromUri, boolean keep);

	void setItemStatus(String fromUri, CacheItem.Status status);

	CacheItem getItem(String fromUri);

	boolean hasItem(String fromUri);

	boolean isItemStored(String fromUri);

	String getItemPath(String fromUri);

	String getItemName(String fromUri);

	String getCacheDirectory();
}
