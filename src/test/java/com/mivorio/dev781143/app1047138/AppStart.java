package com.mivorio.dev781143.app1047138;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Starts the app as Android would: AudioService bindable, the launcher screen (Audio607851, or
 * -Dscreen=Audio607852) opened, its playlist loaded or expanded by its manager, a row tapped to
 * play, and prints what the screen shows. Run with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Audio607852]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Loopback.start();
		Loopback.serveFeed();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 100));

		ServiceHost host = new ServiceHost();
		host.bindable(AudioService.class);
		String screen = System.getProperty("screen", "Audio607851");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
		Activity activity = Robolectric.buildActivity(type).setup().get();
		host.run();
		show("opened", activity);

		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.getChildAt(0).performClick();
		host.run();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		host.run();
		show("after a tap on the first row and 3 s", activity);
	}

	private static void show(String when, Activity activity) {
		StringBuilder out = new StringBuilder("== " + when + "\n");
		out.append("title: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			out.append("  row ").append(i).append(": ").append(text(row, R.id.row_title)).append(" | ").append(text(row, R.id.row_description)).append('\n');
		}
		out.append("track: ").append(text(activity.getWindow().getDecorView(), R.id.track_title)).append('\n');
		SeekBar seek = (SeekBar) activity.findViewById(R.id.seekbar);
		out.append("time: ").append(text(activity.getWindow().getDecorView(), R.id.time_current)).append(" / ")
			.append(text(activity.getWindow().getDecorView(), R.id.time_total))
			.append("  seek bar ").append(seek.getProgress()).append('/').append(seek.getMax()).append(seek.isEnabled() ? "" : " (disabled)").append('\n');
		out.append("buttons:");
		for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat}) {
			View b = activity.findViewById(id);
			out.append(' ').append(activity.getResources().getResourceEntryName(id)).append(b.getVisibility() == View.VISIBLE ? "" : "(hidden)");
		}
		System.out.println(out.append('\n'));
	}

	private static String text(View parent, int id) {
		View v = parent.findViewById(id);
		return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "-";
	}
}
