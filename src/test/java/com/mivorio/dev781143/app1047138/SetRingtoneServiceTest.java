package com.mivorio.dev781143.app1047138;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService: a track becomes the default sound of its type, or ERROR is broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/** Stands in for the device's MediaStore: keeps the rows it is given and tells their type. */
	public static class MediaStoreStandIn extends ContentProvider {
		static final List<ContentValues> rows = new ArrayList<>();

		static void install() {
			rows.clear();
			Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		}

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return Uri.withAppendedPath(uri, String.valueOf(rows.size())); }
		@Override public String getType(Uri uri) { return "audio/ogg"; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> replies = new ArrayList<>();

	@Before
	public void listen() {
		MediaStoreStandIn.install();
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
		ServiceHost host = new ServiceHost();
		host.start(intent);
		ServiceHost.idle();
		return replies.remove(replies.size() - 1);
	}

	@Test
	public void anAssetBecomesTheDefaultNotificationSound() {
		Intent reply = set("tone.ogg", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(SetRingtoneService.RINGTONE_SET, reply.getAction());
		assertEquals(reply.getParcelableExtra(SetRingtoneService.RINGTONE_URI), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.ogg");
		assertTrue(copy.length() > 0);
		ContentValues row = MediaStoreStandIn.rows.get(0);
		assertEquals(copy.getAbsolutePath(), row.getAsString("_data"));
		assertTrue(row.getAsBoolean("is_notification") && !row.getAsBoolean("is_ringtone") && !row.getAsBoolean("is_alarm"));
	}

	@Test
	public void aTrackThatCannotBeReadIsAnError() {
		Intent reply = set("missing.ogg", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.ERROR, reply.getAction());
		assertEquals(RingtoneManager.TYPE_ALARM, reply.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		assertEquals(0, MediaStoreStandIn.rows.size());
	}
}
