/*
 * Holds one cache entry's mutable state; callers change the public fields directly.
 */
package com.mivorio.dev781143.app1047138;

/**
 * One entry of the audio cache: the state of a remote track, whether its file is downloaded, the
 * file's name in the cache directory and the progress kept for it.
 */
public class CacheItem {
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public Status status = Status.NONE;
	public boolean downloaded;
	/**
	 * The name starts empty rather than null, so callers can read it before any file is assigned.
	 */
	public String fileName = "";
	public int progress;

	/**
	 * A new item that is in no cache: status NONE, not downloaded, no file.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
