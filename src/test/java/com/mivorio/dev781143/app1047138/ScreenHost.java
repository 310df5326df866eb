/*
 * Hosts one playlist screen for a test: the constructor calls Loopback.start, gives every
 * MediaPlayer 75000 ms of duration and a 100 ms preparation delay, registers AudioService for
 * binding, then creates, starts and resumes the activity and runs until idle. tap, click, menu and
 * context act as a user would and then let 500 ms pass, so delayed work lands before the test
 * looks. rows lays the list out at a fixed size so its row views exist.
 */
package com.mivorio.dev781143.app1047138;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a playlist screen as Android would, with AudioService bindable and every started service
 * run by a ServiceHost, and acts on it as a user: taps, buttons, menu and context menu items.
 */
final class ScreenHost<A extends Activity> {
	final ServiceHost services = new ServiceHost();
	final ActivityController<A> controller;
	final A activity;

	ScreenHost(Class<A> screen) throws Exception {
		Loopback.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 100));
		// Done before setup so a bindService made while the activity starts finds the binder.
		services.bindable(AudioService.class);
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		run();
	}

	// Closes the screen as Android would, so its receivers leave the (static) LocalBroadcastManager.
	void close() {
		controller.pause().stop().destroy();
		run();
	}

	// Runs the started services and lets the given time pass.
	void run(long millisecs) {
		services.run();
		// Services run before time passes and again after, to deliver intents started by what the
		// passing time ran.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecs));
		services.run();
	}

	void run() {
		run(0);
	}

	List<View> rows() {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Measuring and laying out at 480 by 1600 makes the RecyclerView create its row views;
		// without it there are no children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (View row : rows())
			titles.add(text(row, R.id.row_title));
		return titles;
	}

	void tap(int row) {
		rows().get(row).performClick();
		run(500);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		run(500);
	}

	boolean menu(int id) {
		// Returns whether the activity handled the item.
		boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
		run(500);
		return handled;
	}

	// Picks the item of the group from the row's context menu, as a long press shows it; a position
	// with no row gets an item made up.
	boolean context(int group, int position) {
		// For a position without a row, this made-up item with id equal to the position is what
		// the activity receives.
		MenuItem item = new RoboMenuItem(position);
		((RoboMenuItem) item).setGroupId(group);
		List<View> rows = rows();
		if (position >= 0 && position < rows.size()) {
			RoboMenu menu = new RoboMenu(activity);
			// ContextMenu's own methods return null; Menu methods go to the RoboMenu, so items the
			// listener adds land there.
			ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class},
				(proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? null : method.invoke(menu, args));
			// Runs the row's own listener, as a long press would, with null menu info.
			shadowOf(rows.get(position)).getOnCreateContextMenuListener().onCreateContextMenu(contextMenu, rows.get(position), null);
			item = null;
			// When several items share the group, the last one is picked.
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i).getGroupId() == group)
					item = menu.getItem(i);
			if (item == null)
				throw new AssertionError("row " + position + " has no context menu item of group " + group);
		}
		boolean handled = activity.onContextItemSelected(item);
		run(500);
		return handled;
	}

	String text(int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(View parent, int id) {
		View v = parent.findViewById(id);
		// "-" marks a missing or non-text view.
		return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "-";
	}
}
