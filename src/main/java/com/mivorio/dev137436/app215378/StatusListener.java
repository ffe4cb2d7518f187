package com.mivorio.dev137436.app215378;

/**
 * Told by an AudioCacheMap each time an item's status is set.
 */
public interface StatusListener {
	void onStatusChanged(String fileName, CacheItem.Status itemStatus);
}
