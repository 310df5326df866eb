/*
 * Opens Audio607852 through ScreenHost and keeps its bound AudioService, so each test can drive
 * the screen and check both the views and the service's state. The tests cover the four tracks
 * from the arrays, button-driven playback, the current row's contrast and scrolling, stored repeat
 * and shuffle modes, share texts, the live stream's info dialog, the two-permission ringtone path
 * and the screen's error messages.
 */
package com.mivorio.dev781143.app1047138;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Audio607852, a plain playlist built from its arrays: playback, modes, share, track info, ringtones. */
@RunWith(RobolectricTestRunner.class)
public class Audio607852Test {
	private ScreenHost<Audio607852> screen;
	private AudioService service;

	@Before
	public void open() throws Exception {
		screen = new ScreenHost<>(Audio607852.class);
		// Fetched once after the screen opens, so later assertions read the live service that the
		// screen drives.
		service = screen.services.service(AudioService.class);
	}

	@After
	public void close() {
		screen.close();
	}

	@Test
	public void theArraysTracksShowAndTheButtonsDrivePlayback() {
		assertEquals(Arrays.asList("Tone", "Sweep", "Song", "Live Radio"), screen.titles());
		assertEquals("No track", screen.text(R.id.track_title));

		screen.tap(0);
		assertEquals("Tone", screen.text(R.id.track_title));
		// The total time 1:15 is TimeFormatter's m:ss form of Tone's duration, which is under an
		// hour.
		assertEquals("1:15", screen.text(R.id.time_total));
		assertTrue(screen.shows(R.id.pause));
		assertFalse(screen.shows(R.id.play));

		screen.click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(screen.shows(R.id.play));
		screen.click(R.id.play);
		assertTrue(service.isPlaying());

		screen.click(R.id.next);
		assertEquals("Sweep", screen.text(R.id.track_title));
		// run advances the simulated clock 3000 ms, which the clock label shows as 0:03.
		screen.run(3000);
		assertEquals("0:03", screen.text(R.id.time_current));
		// prev 3 s into Sweep goes back to Tone, not to the start of Sweep.
		screen.click(R.id.prev);
		assertEquals("Tone", screen.text(R.id.track_title));

		screen.click(R.id.stop);
		assertTrue(service.isStopped());
		// Stopping also resets the shown position to zero.
		assertEquals("0:00", screen.text(R.id.time_current));
		assertTrue(screen.shows(R.id.play));
	}

	@Test
	public void theCurrentRowReadsClearlyAndGoToCurrentTrackScrollsItIntoView() {
		screen.tap(2);
		View current = screen.rows().get(2);
		assertTrue(current.isActivated());
		// getCurrent gives the drawable for the activated state, so this is the highlight colour.
		int background = ((ColorDrawable) current.getBackground().getCurrent()).getColor();
		for (int text : new int[]{R.id.row_title, R.id.row_description}) {
			int color = ((TextView) current.findViewById(text)).getCurrentTextColor();
			// Text is composited over the background first, so a translucent text colour is judged
			// by what actually shows; 4.5:1 is the WCAG minimum for normal text.
			assertTrue(contrast(ColorUtils.compositeColors(color, background), background) >= 4.5);
		}
		// The seek bar has the same colour: it shows on the window.
		assertTrue(contrast(background, ((ColorDrawable) screen.activity.getWindow().getDecorView().getBackground()).getColor()) >= 3);

		RecyclerView list = (RecyclerView) screen.activity.findViewById(R.id.recycler);
		// One row's height, so the list laid out below shows exactly one row.
		int oneRow = list.getLayoutManager().getDecoratedMeasuredHeight(current);
		assertTrue(screen.activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
		// Measuring and laying out a 480 px wide, one-row-tall list makes the scroll take effect;
		// only row 2 can then be fully visible.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(oneRow, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, oneRow);
		assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition());
	}

	/**
	 * WCAG contrast ratio of two colours, (lighter + 0.05) / (darker + 0.05); white on black gives
	 * 1.05 / 0.05 = 21.
	 */
	private static double contrast(int a, int b) {
		double la = ColorUtils.calculateLuminance(a), lb = ColorUtils.calculateLuminance(b);
		return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
	}

	@Test
	public void repeatCyclesAndShuffleTogglesAndBothAreRemembered() throws Exception {
		// The test reads the screen's preferences file directly to see what each click stored.
		SharedPreferences prefs = screen.activity.getSharedPreferences("com.mivorio.dev781143.app1047138.AudioActivity", Context.MODE_PRIVATE);
		// Starting from OFF, each click advances repeat one step through ONE_TRACK, ALL_TRACKS and
		// OFF, and the stored name and the service must agree after every step.
		for (String mode : new String[]{"ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK"}) {
			screen.click(R.id.indicator_repeat);
			assertEquals(mode, prefs.getString("REPEAT_MODE", null));
			assertEquals(mode, service.getRepeatMode().name());
		}
		// The latest toast belongs to the final click, which set ONE_TRACK.
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		screen.click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Choosing repeat-all from the menu stores ALL_TRACKS, which the second screen must show
		// checked.
		screen.menu(R.id.repeat_mode_all);

		// A screen opened later shows the stored modes in its menu.
		ScreenHost<Audio607852> second = new ScreenHost<>(Audio607852.class);
		Audio607852 again = second.activity;
		// A PopupMenu's menu serves as a blank Menu for the screen to inflate into.
		Menu menu = new PopupMenu(again, again.findViewById(R.id.play)).getMenu();
		again.onCreateOptionsMenu(menu);
		// Create and then prepare are called in the order Android uses, before the checked states
		// are read.
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
		// This plain playlist has no refresh item, unlike the expandable one.
		assertTrue(menu.findItem(R.id.refresh) == null);
		second.close();
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenTrack() {
		// Before any tap no track is current, so the text carries no track name or uri.
		assertEquals("Listening to Audio", shared(() -> screen.menu(R.id.share)));
		screen.tap(2);
		assertEquals("Listening to Song https://audio.example.org/music/song.mp3", shared(() -> screen.menu(R.id.share)));

		// The screen reads this same item from the service's playlist, so adding tags one at a
		// time shows their order in the parentheses: artist, album, year.
		AudioItem tone = service.getPlaylist().getItem(0);
		tone.year = "1999";
		assertEquals("Listening to Tone (1999)", shared(() -> screen.context(4, 0)));
		tone.album = "B";
		assertEquals("Listening to Tone (B, 1999)", shared(() -> screen.context(4, 0)));
		tone.artist = "A";
		assertEquals("Listening to Tone (A, B, 1999)", shared(() -> screen.context(4, 0)));
	}

	/**
	 * Each call takes one started activity, so every share action must start exactly one send
	 * intent.
	 */
	private String shared(Runnable action) {
		action.run();
		Intent sent = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusPageAfterTheProgressDialog() {
		// The assertions below rely on 12 being read as the listener count and 9 as the unique
		// count, on the song text keeping its comma, and on &amp; being unescaped.
		Loopback.page("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Artist &amp; Band - Song, Part 2</body></html>");
		screen.context(6, 3);
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// The first dialog shown is the progress dialog during the fetch, and the latest is the
		// info dialog, so the progress dialog came first.
		assertTrue(dialogs.get(0) instanceof ProgressDialog);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog && info.isShowing());
		assertEquals("Live Radio\n\nArtist & Band - Song, Part 2", ScreenHost.text(info.getWindow().getDecorView(), R.id.title_text));
		assertTrue(ScreenHost.text(info.getWindow().getDecorView(), R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		// Both track-info tests expect dialog id 2.
		assertEquals(Integer.valueOf(2), shadowOf(screen.activity).getLastShownDialogId());
	}

	@Test
	public void aRingtoneWaitsForBothPermissionsThenIsSet() {
		// Mounted storage lets the copy go ahead, while write-settings access is refused through
		// app ops so canWrite is false.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ERRORED);
		assertFalse(Settings.System.canWrite(screen.activity));

		// Item 1 on row 0 starts the ringtone request; without write-settings access a dialog asks
		// first, and its positive button opens the settings screen.
		screen.context(1, 0);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// run lets work posted to the main looper finish before the started activity is read.
		screen.run();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen.activity).getNextStartedActivityForResult().intent.getAction());

		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen.activity).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Returning from settings with access now allowed but storage denied makes the screen
		// request storage with code 1.
		screen.activity.onActivityResult(50, 0, null);
		assertEquals(1, shadowOf(screen.activity).getLastRequestedPermission().requestCode);

		// Granting storage resumes the request; run lets the service's work finish, after which
		// the default ringtone points at Tone's row.
		screen.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		screen.run();
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_RINGTONE);
		// The default ringtone uri's id keys the fake media store's rows.
		assertEquals("Tone", screen.services.mediaStore.rows.get(ContentUris.parseId(ringtone)).getAsString("title"));
	}

	@Test
	public void whatTheScreenCannotDoShowsItsMessage() {
		shadowOf(screen.activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage permission is granted but storage is not mounted, so the storage message appears
		// for row 3 before any live-stream check.
		screen.context(2, 3);
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.context(3, 3);
		assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
		// Row 9 lies past the four tracks, so the item cannot be found.
		screen.context(3, 9);
		assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
		// With nothing played, going to the current track shows a message instead of scrolling.
		screen.menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}
}
