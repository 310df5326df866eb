/*
 * A Robolectric test used as a launcher: it picks the screen class by name from a system property,
 * starts the local server with the feed, opens the screen through ScreenHost, taps one row, lets
 * 2500 ms of simulated time pass and prints the screen's state before and after. It asserts
 * nothing, and show casts to AppCompatActivity, so the chosen screen must be one.
 */
package com.mivorio.dev781143.app1047138;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would: AudioService bindable, the launcher screen (Audio607851, or
 * -Dscreen=Audio607852) opened, its playlist loaded or expanded by its manager, a row tapped to
 * play (the first, or -Drow=N), and prints what the screen shows. Run with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Audio607852] [-Drow=N]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		@SuppressWarnings("unchecked")
		Class<Activity> screen = (Class<Activity>) Class.forName(getClass().getPackage().getName() + "." + System.getProperty("screen", "Audio607851"));
		// The loopback server must be up and serving the feed before the screen opens, since
		// opening loads or expands its playlist.
		Loopback.start();
		Loopback.serveFeed();
		ScreenHost<Activity> app = new ScreenHost<>(screen);
		show("opened", app);
		// Integer.getInteger reads -Drow and gives 0 when it is unset or not a number.
		int row = Integer.getInteger("row", 0);
		app.tap(row);
		app.run(2500);
		show("3 s after a tap on row " + row, app);
	}

	private static void show(String when, ScreenHost<Activity> app) {
		StringBuilder out = new StringBuilder("== " + when + "\n");
		out.append("title: ").append(((AppCompatActivity) app.activity).getSupportActionBar().getTitle()).append('\n');
		int i = 0;
		for (View row : app.rows())
			out.append("  row ").append(i++).append(": ").append(ScreenHost.text(row, R.id.row_title)).append(" | ").append(ScreenHost.text(row, R.id.row_description)).append(row.isActivated() ? "  (current)" : "").append('\n');
		out.append("track: ").append(app.text(R.id.track_title)).append('\n');
		SeekBar seek = (SeekBar) app.activity.findViewById(R.id.seekbar);
		out.append("time: ").append(app.text(R.id.time_current)).append(" / ").append(app.text(R.id.time_total))
			.append("  seek bar ").append(seek.getProgress()).append('/').append(seek.getMax()).append(seek.isEnabled() ? "" : " (disabled)").append('\n');
		out.append("buttons:");
		// Each button is printed by its resource entry name and marked hidden when shows reports
		// it not visible.
		for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat})
			out.append(' ').append(app.activity.getResources().getResourceEntryName(id)).append(app.shows(id) ? "" : "(hidden)");
		System.out.println(out.append('\n'));
	}
}
