/*
 * The cache operations a screen calls, all keyed by a track's URL: reading and setting an item's
 * stored state, finding its downloaded file, running and removing downloads, and merging or
 * switching the cache file. StatusListener is how changes to an item's state reach a screen.
 */
package com.mivorio.dev781143.app1047138;

import android.app.PendingIntent;

/**
 * The operations a screen may call on the audio cache: item state, cached file paths, downloads,
 * deletes and the choice of cache file.
 */
public interface AudioCacheManager {
	/**
	 * Told the current status of an item whenever one of its stored fields changes.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setItemStatus(String key, CacheItem.Status status);

	void setItemProgress(String key, int percentComplete);

	void setItemStale(String key, boolean stale);

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isCached(String key);

	String getItemPath(String key);

	void mergeCache(String filename);

	boolean download(String key);

	boolean startDownload(String key, boolean overwriteCache, boolean autoPlay, PendingIntent autoPlayIntent);

	void cancelDownload(String key);

	boolean deleteCachedFile(String key);

	void changeFile(String filename);
}
