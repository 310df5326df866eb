/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker thread. It edits the
 * map AudioCacheService has registered under the file name when there is one, so a map in memory
 * and its file stay in step, and otherwise edits a map read from disk. The file name, key and path
 * must all be present and non-empty; anything else, and any read or write failure, replies ERROR
 * with only the key. A SAVED reply also hands back the path and the request's autoplay flag and
 * PendingIntent for the receiver to act on.
 */
package com.mivorio.dev781143.app1047138;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED), in
 * the foreground, and replies SAVED or ERROR with the key.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev781143.app1047138.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev781143.app1047138.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1047138.AudioCacheUpdater.broadcast.ERROR";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev781143.app1047138.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.mivorio.dev781143.app1047138.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev781143.app1047138.extra.PATH";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev781143.app1047138.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev781143.app1047138.extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService: in the foreground before the request waits its turn.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		Intent reply = new Intent(BROADCAST_ERROR);
		// The action is checked as well, so an intent with the right extras but another action
		// still replies ERROR.
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && filename.length() > 0 &&
				key != null && key.length() > 0 && path != null && path.length() > 0) {
			try {
				// The registered map is the newest state of that file; else the file is read, and a
				// missing file starts an empty map.
				File cacheFile = getFileStreamPath(filename);
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if (cache == null) {
					try {
						cache = AudioCacheMap.readFrom(cacheFile);
					} catch (FileNotFoundException e) {
						// A corrupt file is not replaced: readFrom's IOException skips straight to
						// the ERROR reply.
						cache = new AudioCacheMap(null);
					}
				}
				// Only the bare file name is stored, the form AudioCacheMap.getPath resolves
				// inside its directory; a path ending in "/music/x.mp3" stores "x.mp3".
				cache.setFilename(key, new File(path).getName());
				cache.setDownloaded(key, true);
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
				// writeTo holds a lock shared by all maps, so this write cannot interleave with
				// AudioCacheSaver writing the same file.
				cache.writeTo(cacheFile);
				reply.setAction(BROADCAST_SAVED);
				reply.putExtra(EXTRA_PATH, path);
				reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
				reply.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
