/*
 * Saves one registered cache map per request, in request order on the IntentService worker thread.
 * It writes whatever map AudioCacheService holds under the given name to the app's private file of
 * that name, so the map must be registered before a save is asked for; an unknown name replies
 * ERROR without touching the file.
 */
package com.mivorio.dev781143.app1047138;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that cache file, in the foreground, and
 * replies SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_SAVED = "com.mivorio.dev781143.app1047138.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1047138.AudioCacheSaver.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1047138.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService: in the foreground before the request waits its turn.
		startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	// The notification that keeps a cache file's writer in the foreground, on the cache's channel.
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(context.getString(R.string.app_name))
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String reply = BROADCAST_ERROR;
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// A failed write replies ERROR and, since writeTo goes through AtomicFile, leaves the
		// previous file readable.
		if (cache != null) {
			try {
				cache.writeTo(getFileStreamPath(filename));
				reply = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent(reply);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
