/*
 * Drives the three playlist manager services through their intents under Robolectric and checks
 * what they broadcast and the status they report afterwards. Each Manager bundles a service class
 * with its action and broadcast prefix, its static playlist setter and getter, and three status
 * readers, so job can run one script against all three. send builds an explicit intent, starts it
 * through the shared ServiceHost, runs until idle and returns the newest broadcast caught by the
 * receiver that listen registers, so listen must come before the first send. The received list
 * lasts the whole test, so steps that count broadcasts clear it first.
 */
package com.mivorio.dev781143.app1047138;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The three PlaylistManager services, started by intent: LOAD, EXPAND (and save), SAVE, CANCEL,
 * their broadcasts and stored status; then the loader's and manager's fault paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Common start of every extra key; unlike the action prefix, it is the same for all three
	 * managers.
	 */
	private static final String EXTRA = "com.mivorio.dev781143.app1047138.PlaylistManager.extra.";
	/**
	 * One day in milliseconds; two of them put a saved playlist past the age at which LOAD reports
	 * STALE.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	/**
	 * Every broadcast caught by the receiver from listen, in arrival order; last() reads its tail.
	 */
	private final List<Intent> received = new ArrayList<>();

	/** One manager: its class, its action prefix, its static playlist and its status readers. */
	private static class Manager {
		final Class<?> type;
		final String prefix;
		final Consumer<Playlist> setPlaylist;
		final Supplier<Playlist> playlist;
		/**
		 * Readers for loading, expanding and saving, in that order, as assertStatus indexes them
		 * 0, 1, 2; for M2 the third reads isSavingOrExpanding.
		 */
		final List<Predicate<ContextWrapper>> loadingExpandingSaving;

		Manager(Class<?> type, String screen, Consumer<Playlist> set, Supplier<Playlist> get, List<Predicate<ContextWrapper>> status) {
			this.type = type;
			// For example, screen "Audio607851" gives
			// "com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.", to which send
			// appends "action.LOAD" and listen appends "broadcast.ERROR".
			this.prefix = "com.mivorio.dev781143.app1047138." + screen + ".PlaylistManager.";
			this.setPlaylist = set;
			this.playlist = get;
			this.loadingExpandingSaving = status;
		}
	}

	/**
	 * The managers name their playlist accessors differently; method references hide that from
	 * job.
	 */
	private static final Manager M7 = new Manager(Audio607847_PlaylistManager.class, "Audio607847",
		Audio607847_PlaylistManager::setCurrentPlaylist, Audio607847_PlaylistManager::getCurrentPlaylist,
		java.util.Arrays.asList(Audio607847_PlaylistManager::isLoading, Audio607847_PlaylistManager::isExpanding, Audio607847_PlaylistManager::isSaving));
	private static final Manager M1 = new Manager(Audio607851_PlaylistManager.class, "Audio607851",
		Audio607851_PlaylistManager::setLoadedPlaylist, Audio607851_PlaylistManager::getLoadedPlaylist,
		java.util.Arrays.asList(Audio607851_PlaylistManager::isLoading, Audio607851_PlaylistManager::isExpanding, Audio607851_PlaylistManager::isSaving));
	private static final Manager M2 = new Manager(Audio607852_PlaylistManager.class, "Audio607852",
		Audio607852_PlaylistManager::setLoadedPlaylist, Audio607852_PlaylistManager::getLoadedPlaylist,
		java.util.Arrays.asList(Audio607852_PlaylistManager::isLoading, Audio607852_PlaylistManager::isExpanding, Audio607852_PlaylistManager::isSavingOrExpanding));

	@Test
	public void manager607847Job() throws Exception {
		job(M7);
	}

	@Test
	public void manager607851Job() throws Exception {
		job(M1);
	}

	@Test
	public void manager607852Job() throws Exception {
		job(M2);
	}

	/**
	 * Each step relies on files or the playlist left by the one before: fresh.json is reused after
	 * the cancel, and "list" is the playlist EXPAND names at the end.
	 */
	private void job(Manager m) throws Exception {
		listen(m);
		Playlist list = resourceList("list");
		// Gives LOAD a fresh file to open.
		save(list, "fresh.json");
		Intent b = send(m, "LOAD", "fresh.json", null);
		assertEquals(m.prefix + "broadcast.PLAYLIST_LOADED", b.getAction());
		assertEquals("list", b.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// matches compares content, so the freshly built copy passes although it is a different
		// object.
		assertTrue(m.playlist.get().matches(list));
		assertStatus(m, false, false, false);

		// Two days back is beyond the default age limit, so the same content now reports STALE
		// instead of loading.
		list.timestamp = System.currentTimeMillis() - 2 * DAY;
		save(list, "stale.json");
		assertNotLoaded(m, send(m, "LOAD", "stale.json", null), "STALE");
		// A name with no file behind it is PLAYLIST_NOT_LOADED with NOT_FOUND, not an ERROR
		// broadcast.
		assertNotLoaded(m, send(m, "LOAD", "missing.json", null), "NOT_FOUND");
		// An empty name, unlike a missing file, is an ERROR broadcast with ERROR_LOADING.
		b = send(m, "LOAD", "", null);
		assertEquals(m.prefix + "broadcast.ERROR", b.getAction());
		assertEquals("ERROR_LOADING", b.getStringExtra(EXTRA + "STATUS"));

		// EXPAND rebuilds the activity's empty placeholder from the arrays, then saves it.
		Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
		shell.id = "shell";
		// An empty placeholder with only an id; EXPAND works on the playlist the manager holds,
		// not on a file.
		m.setPlaylist.accept(shell.build());
		// Cleared so the count below holds only EXPAND's broadcasts.
		received.clear();
		send(m, "EXPAND", "expanded.json", intent -> {
			intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio607852_track_files);
			intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio607852_track_titles);
			intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio607852_track_descriptions);
			intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio607852_track_types);
			intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		});
		// Exactly two: EXPANDED first, then SAVED, because SAVE_AFTER_EXPANDING chains the save
		// after the expansion.
		assertEquals(2, received.size());
		assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals("shell", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(m.prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
		// The shell, empty before, holds four items once expanded from the arrays.
		assertEquals(4, m.playlist.get().size());
		// Reading the file back gives the expanded content, so the save wrote what was expanded.
		assertTrue(open("expanded.json").matches(m.playlist.get()));

		m.setPlaylist.accept(list);
		assertEquals(m.prefix + "broadcast.PLAYLIST_SAVED", send(m, "SAVE", "saved.json", null).getAction());
		assertTrue(open("saved.json").matches(list));
		assertStatus(m, false, false, false);

		// A CANCEL lasts for the service instance: later work reports cancelled.
		send(m, "CANCEL", null, null);
		// fresh.json is still present and fresh, so the cancel alone explains this error.
		b = send(m, "LOAD", "fresh.json", null);
		assertEquals(m.prefix + "broadcast.ERROR", b.getAction());
		assertEquals("CANCELLED_LOADING", b.getStringExtra(EXTRA + "STATUS"));
		received.clear();
		// Even with an empty name and no arrays, a cancelled EXPAND sends just one broadcast,
		// naming the playlist "list" set before SAVE.
		b = send(m, "EXPAND", "", null);
		assertEquals(1, received.size());
		assertEquals("CANCELLED_EXPANDING", b.getStringExtra(EXTRA + "STATUS"));
		assertEquals("list", b.getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void ageCheckBothWaysAndItsOffSwitch() throws Exception {
		listen(M2);
		Playlist list = resourceList("aged");
		list.timestamp = System.currentTimeMillis() + 3600000L;
		save(list, "future.json");
		assertNotLoaded(M2, send(M2, "LOAD", "future.json", null), "STALE");
		list.timestamp = System.currentTimeMillis() - 2 * DAY;
		save(list, "old.json");
		assertEquals(M2.prefix + "broadcast.PLAYLIST_LOADED",
			send(M2, "LOAD", "old.json", i -> i.putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * DAY)).getAction());
		// The activity's own load intent turns the check off.
		app.startService(Audio607852_PlaylistManager.createLoadIntent(app, "old.json"));
		// Started directly rather than through send, so running and reading the result are done by
		// hand.
		host.run();
		assertEquals(M2.prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
	}

	@Test
	public void badFileIsAnErrorLoading() throws Exception {
		listen(M1);
		try(FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("{\"id\": \"x\", \"items\": [".getBytes("UTF-8"));
		}
		assertNotLoaded(M1, send(M1, "LOAD", "bad.json", null), "ERROR_LOADING");
		assertStatus(M1, false, false, false);
	}

	@Test
	public void expandOrSaveWithoutPlaylistIsAnError() throws Exception {
		listen(M7);
		// With no playlist held, EXPAND broadcasts ERROR_EXPANDING.
		M7.setPlaylist.accept(null);
		assertEquals("ERROR_EXPANDING", send(M7, "EXPAND", "", null).getStringExtra(EXTRA + "STATUS"));
		// Saving with no playlist is an error too.
		assertEquals("ERROR_SAVING", send(M7, "SAVE", "x.json", null).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelIsNeverOverwritten() throws Exception {
		save(resourceList("c"), "c.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		loader.open(app, "c.json");
		assertTrue(loader.isCancelled());

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("c", "C");
		builder.cancel();
		Playlist built = builder.addTracks(new String[]{"a.ogg"}, null, null, new String[]{"asset"}).build();
		assertTrue(builder.isCancelled());
		assertNull(built);
	}

	/**
	 * Builds from the Audio607852 resource arrays; the id set here is what LOAD later broadcasts
	 * as PLAYLIST_ID.
	 */
	private Playlist resourceList(String id) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio607852_track_files,
			R.array.Audio607852_track_titles, R.array.Audio607852_track_descriptions, R.array.Audio607852_track_types);
		builder.id = id;
		return builder.build();
	}

	private void save(Playlist list, String file) throws Exception {
		// Writes through the same loader class the services read with.
		new Playlist.PlaylistLoader(list).save(app, file);
	}

	/**
	 * open must precede read; returns the playlist stored in the file.
	 */
	private Playlist open(String file) throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, file);
		return loader.read(app);
	}

	private void listen(Manager m) {
		IntentFilter filter = new IntentFilter();
		// All five broadcasts of one manager; the receiver stays registered for the rest of the
		// test.
		for(String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(m.prefix + "broadcast." + name);
		// Broadcasts carrying CATEGORY_DEFAULT match only if the filter lists it; those without
		// categories match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private Intent send(Manager m, String action, String file, Consumer<Intent> extras) {
		// Explicit intent to the manager class, action prefix + "action." + name, e.g.
		// "...PlaylistManager.action.SAVE".
		Intent intent = new Intent(m.prefix + "action." + action, null, app, m.type);
		// A null file leaves FILENAME unset, as for CANCEL; an empty string is still sent and
		// exercises the empty-name case.
		if(file != null)
			intent.putExtra(EXTRA + "FILENAME", file);
		if(extras != null)
			extras.accept(intent);
		app.startService(intent);
		host.run();
		// The newest broadcast, or null when none came; callers that need all of them read
		// received.
		return last();
	}

	private Intent last() {
		return received.isEmpty() ? null : received.get(received.size() - 1);
	}

	private void assertNotLoaded(Manager m, Intent b, String status) {
		assertEquals(m.prefix + "broadcast.PLAYLIST_NOT_LOADED", b.getAction());
		assertEquals(status, b.getStringExtra(EXTRA + "STATUS"));
	}

	private void assertStatus(Manager m, boolean loading, boolean expanding, boolean saving) {
		// Index 0, 1, 2 follow the loading, expanding, saving order of the Manager's list.
		assertEquals(loading, m.loadingExpandingSaving.get(0).test(app));
		assertEquals(expanding, m.loadingExpandingSaving.get(1).test(app));
		assertEquals(saving, m.loadingExpandingSaving.get(2).test(app));
	}
}
