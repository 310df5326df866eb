/*
 * Starts SetRingtoneService with an AudioItem, a folder and a sound type through ServiceHost and
 * takes its newest local broadcast. A readable asset is copied to the public notifications folder,
 * and the default notification uri then points at a media row for that copy flagged as
 * notification only. An unreadable asset gives ERROR and inserts no row.
 */
package com.mivorio.dev781143.app1047138;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService: a track becomes the default sound of its type, or ERROR is broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> replies = new ArrayList<>();
	/**
	 * The rows the service inserts are read from this host's mediaStore.
	 */
	private final ServiceHost host = new ServiceHost();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent);
			}
		}, filter);
	}

	private Intent set(String uri, AudioItem.TrackType type, int soundType) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "Tone", null, type));
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio607852/playlist_1047138_781143_607852");
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, soundType);
		host.start(intent);
		// start hands the intent over at once, so only idle is needed for the background work.
		ServiceHost.idle();
		// Takes the newest reply; with no reply at all, remove(-1) throws.
		return replies.remove(replies.size() - 1);
	}

	@Test
	public void anAssetBecomesTheDefaultNotificationSound() {
		Intent reply = set("tone.ogg", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(SetRingtoneService.RINGTONE_SET, reply.getAction());
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.ogg");
		assertTrue(copy.length() > 0);
		// parseId takes the row id from the last segment of the default uri; rows is keyed by that
		// id.
		ContentValues row = host.mediaStore.rows.get(ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
		assertEquals(copy.getAbsolutePath(), row.getAsString("_data"));
		assertTrue(row.getAsBoolean("is_notification") && !row.getAsBoolean("is_ringtone") && !row.getAsBoolean("is_alarm"));
	}

	@Test
	public void aTrackThatCannotBeReadIsAnError() {
		Intent reply = set("missing.ogg", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.ERROR, reply.getAction());
		assertEquals(0, host.mediaStore.rows.size());
	}
}
