/*
 * Loads one cache file per request on the IntentService worker thread, one request at a time. The
 * map read from the file is registered with AudioCacheService under the file name before the reply
 * goes out, so a receiver of LOADED can take it from there. MERGE_AND_DELETE is never acted on
 * here; it is echoed back unchanged for the receiver.
 */
package com.mivorio.dev781143.app1047138;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it under the file's name and replies LOADED,
 * FILE_NOT_FOUND or ERROR with the file name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_LOADED = "com.mivorio.dev781143.app1047138.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev781143.app1047138.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1047138.AudioCacheLoader.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1047138.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev781143.app1047138.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
		// ERROR is the default, so a missing or empty file name and any read failure other than a
		// missing file all reply ERROR.
		String reply = BROADCAST_ERROR;
		if (filename != null && filename.length() > 0) {
			try {
				// Registered before the reply: the cache service takes the loaded map from the
				// registry. Merging and deleting a merged file are the service's part.
				AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
				reply = BROADCAST_LOADED;
			} catch (FileNotFoundException e) {
				reply = BROADCAST_FILE_NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent(reply);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name is echoed even when the request had none, so a receiver may get a null
		// FILENAME with ERROR.
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
