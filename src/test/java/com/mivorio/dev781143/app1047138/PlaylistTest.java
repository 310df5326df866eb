/*
 * Checks the Playlist model and its helpers directly, without services: play order under each
 * repeat mode, shuffling, identity versus content matching, which resource arrays count as
 * expandable, expanding feed entries served by a local HTTP server, parceling an AudioItem and the
 * rows PlaylistAdapter shows. list builds n tracks named t0.ogg, t1.ogg and so on, with the file
 * names as titles, which the adapter test reads back.
 */
package com.mivorio.dev781143.app1047138;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The playlist model's rules: play order and repeat, shuffle, identity, the file, feeds, parcels, rows. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The id doubles as title; descriptions and types are null.
	 */
	private static Playlist list(String id, int n) {
		String[] files = new String[n];
		for(int i = 0; i < n; i++)
			files[i] = "t" + i + ".ogg";
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, id);
		builder.addTracks(files, files, null, null);
		return builder.build();
	}

	@Test
	public void nextAndPreviousFollowRepeatMode() {
		Playlist p = list("p", 3);
		// A fresh playlist moves to 0 on completion.
		assertEquals(0, p.next(Playlist.AdvanceReason.COMPLETED));
		p.setCurrentIndex(7);
		// After 7 and then -1 on three tracks the index reads 0, so neither out-of-range value is
		// kept as given.
		p.setCurrentIndex(-1);
		assertEquals(0, p.getCurrentIndex());
		// Without repeat, previous from the first track and next from the last return -1 and leave
		// the index where it was.
		assertEquals(-1, p.previous());
		p.setCurrentIndex(2);
		assertEquals(-1, p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());

		// ONE_TRACK repeats only on completion: COMPLETED stays at 2, while previous and a MANUAL
		// next still move, 2 to 1 and back to 2.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(2, p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, p.previous());
		assertEquals(2, p.next(Playlist.AdvanceReason.MANUAL));

		// ALL_TRACKS wraps both ways: completion at 2 goes to 0, and previous from 0 goes to 2.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(0, p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.previous());
	}

	@Test
	public void shuffleKeepsItemsAndIsFollowed() {
		Playlist p = list("p", 20);
		p.setCurrentIndex(5);
		Playlist same = list("p", 20);
		assertTrue(p.hasSameOrder(same));
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		assertFalse(p.hasSameOrder(same));
		// Shuffling keeps the current track index at 5; only the order array changes.
		assertEquals(5, p.getCurrentIndex());
		assertTrue(p.matches(same));
		// order is a permutation of the indexes: sorted, it equals the unshuffled order.
		int[] sorted = p.order.clone();
		java.util.Arrays.sort(sorted);
		assertArrayEquals(same.order, sorted);
		// From the current track, next() walks the shuffled order to its end.
		int position = 0;
		// Finds where track 5 sits in the shuffled order.
		while(p.order[position] != 5)
			position++;
		for(int i = position + 1; i < 20; i++)
			assertEquals(p.order[i], p.next(Playlist.AdvanceReason.MANUAL));
		// Past the end of the order, without repeat, next returns -1.
		assertEquals(-1, p.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void identityIsTheIdAndMatchingIsTheContent() {
		Playlist p = list("p", 2);
		Playlist expanded = list("p", 3);
		assertTrue(p.isSamePlaylist(expanded));
		assertFalse(p.matches(expanded));
		assertFalse(list(null, 2).isSamePlaylist(list(null, 2)));
		assertFalse(p.isSamePlaylist(null));
		AudioItem second = p.getItem(1);
		assertEquals(1, expanded.indexOf(second));
		// Same uri, different title: indexOf on the item misses it, while indexOf on the uri finds
		// it at 1.
		AudioItem other = new AudioItem(second.uri, "renamed", null, AudioItem.TrackType.ASSET);
		assertEquals(-1, expanded.indexOf(other));
		assertEquals(1, expanded.indexOf(other.uri));
		assertFalse(AudioItem.areSame(AudioItem.none(), new AudioItem(null, null, null, null)));
		// Index 2 of two tracks has no uri.
		assertNull(p.getItemUri(2));
	}

	@Test
	public void expandableMeansAFeedEntry() {
		// Only the Audio607851 arrays count as expandable; an array of class names and resource id
		// 0 both give false.
		assertTrue(Playlist.isExpandable(app, R.array.Audio607851_track_types, R.array.Audio607851_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio607852_track_types, R.array.Audio607852_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.activity_000_classes, R.array.activity_000_classes));
		assertFalse(Playlist.isExpandable(app, 0, 0));
	}

	@Test
	public void feedsExpandIntoTheirEnclosures() throws Exception {
		// Port 0 lets the system pick a free port, read back into base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			// The middle item has no enclosure and yields no track.
			byte[] rss = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
				+ "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Notes</title></item>"
				+ "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, rss.length);
			exchange.getResponseBody().write(rss);
			exchange.close();
		});
		server.createContext("/gone.xml", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist p = new Playlist.PlaylistBuilder("pod", "Pod").addTracks(
				new String[]{"a.ogg", base + "/feed.xml", base + "/gone.xml"},
				new String[]{"A", "Feed", "Gone"}, new String[]{"a", "f", "g"},
				new String[]{"ASSET", "feed", "feed"}).build();
			// Three tracks: the asset plus the feed's two enclosures, and nothing from the 404
			// feed.
			assertEquals(3, p.size());
			assertEquals("A", p.getItem(0).title);
			AudioItem one = p.getItem(1);
			// An enclosure becomes a track with its url, and the item's title and description.
			assertEquals("http://127.0.0.1/1.mp3", one.uri);
			assertEquals("One", one.title);
			assertEquals("First", one.description);
			assertTrue(one.isDownloadable());
			assertEquals("Two", p.getItem(2).title);

			// A builder whose only entry is a failing feed builds null, not an empty playlist.
			assertNull(new Playlist.PlaylistBuilder("pod", "Pod").addTracks(new String[]{base + "/gone.xml"},
				null, null, new String[]{"feed"}).build());
		} finally {
			// In finally, so the server stops even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "desc", AudioItem.TrackType.STREAM);
		item.artist = "artist";
		item.year = "2001";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Rewinds so the read starts at what was written.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertTrue(copy.isSameAs(item));
		assertEquals("desc", copy.description);
		assertEquals("artist", copy.artist);
		// album was never set and comes back null.
		assertNull(copy.album);
		assertEquals("2001", copy.year);
		assertTrue(copy.trackType.isLiveStream());
		assertFalse(copy.isDownloadable());
	}

	@Test
	public void adapterRowsShowTracksAndReportClicks() {
		List<Integer> clicks = new ArrayList<>();
		Playlist p = list("p", 3);
		// clicks::add records the position given to the click callback; the second callback
		// ignores its calls.
		PlaylistAdapter adapter = new PlaylistAdapter(app, clicks::add, (menu, position) -> { }, null,
			R.layout.audio_list_row_audio607851);
		RecyclerView view = new RecyclerView(app);
		view.setLayoutManager(new LinearLayoutManager(app));
		view.setAdapter(adapter);
		// Set before setPlaylist, so row 1 is drawn activated and row 0 is not.
		p.setCurrentIndex(1);
		adapter.setPlaylist(p);
		view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 500, 2000);
		assertEquals(3, view.getChildCount());
		View row = view.getChildAt(1);
		assertEquals("t1.ogg", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertTrue(row.isActivated() && !view.getChildAt(0).isActivated());
		row.performClick();
		assertEquals(1, (int) clicks.get(0));
		// A position past the end gives null.
		assertNull(adapter.getItem(3));
	}
}
