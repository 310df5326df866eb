/*
 * Each test opens Audio607851 through ScreenHost against the loopback server serving the feed, and
 * closes it afterwards. The expected list puts the screen's own items Chime and Bell before the
 * feed's episodes, so row 2 is Episode 1 in the tap and track-info tests.
 */
package com.mivorio.dev781143.app1047138;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;

/** Audio607851, an expandable playlist: a podcast feed expanded by its manager, saved and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class Audio607851Test {
	private ScreenHost<Audio607851> screen;

	@Before
	public void open() throws Exception {
		Loopback.start();
		Loopback.serveFeed();
		screen = new ScreenHost<>(Audio607851.class);
	}

	@After
	public void close() {
		screen.close();
	}

	@Test
	public void theFeedIsExpandedSavedLoadedAgainAndRefreshed() throws Exception {
		assertEquals(Arrays.asList("Chime", "Bell", "Episode 1", "Episode 2"), screen.titles());
		// Expansion must leave the saved playlist in the app's files folder, which the second
		// start below depends on.
		assertTrue(screen.activity.getFileStreamPath("Audio607851_playlist.json").exists());

		// A second start loads the saved list: the feed, gone now, is not read.
		Loopback.pages.remove("/feed.xml");
		ScreenHost<Audio607851> again = new ScreenHost<>(Audio607851.class);
		assertEquals(Arrays.asList("Chime", "Bell", "Episode 1", "Episode 2"), again.titles());

		// Refresh replaces the expanded episodes with the new feed's single item, while Chime and
		// Bell stay.
		Loopback.page("/feed.xml", "application/rss+xml", "<rss><channel><item><title>Episode 3</title>"
			+ "<enclosure url=\"https://podcasts.example.org/ep3.mp3\"/></item></channel></rss>");

		assertTrue(again.menu(R.id.refresh));
		assertEquals(Arrays.asList("Chime", "Bell", "Episode 3"), again.titles());
		again.close();
	}

	@Test
	public void aTappedEpisodePlaysIsSharedAndStops() {
		screen.tap(2);
		assertEquals("Episode 1", screen.text(R.id.track_title));
		assertTrue(screen.shows(R.id.pause));
		screen.menu(R.id.share);
		// Sharing starts an activity, which the shadow records so its text can be read.
		Intent sent = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals("Listening to Episode 1 https://podcasts.example.org/ep1.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));

		screen.menu(R.id.stop);
		assertTrue(screen.services.service(AudioService.class).isStopped());
		assertTrue(screen.shows(R.id.play));
	}

	@Test
	public void trackInfoOfAnEpisodeShowsItsTags() {
		String episode = "https://podcasts.example.org/ep1.mp3";
		// Robolectric's retriever returns only tags registered for the exact data source, so the
		// key must match the episode's uri.
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		// The first argument picks the context item, the second the row; item 6 opens track info,
		// as in the live-stream test.
		screen.context(6, 2);

		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(Integer.valueOf(2), shadowOf(screen.activity).getLastShownDialogId());
		View view = info.getWindow().getDecorView();
		assertEquals("Episode 1", ScreenHost.text(view, R.id.title_text));
		assertEquals("The Host", ScreenHost.text(view, R.id.artist_text));
		assertEquals("2024", ScreenHost.text(view, R.id.year_text));
		assertEquals("The first", ScreenHost.text(view, R.id.description_text));
		// No album tag was registered, so the album heading is gone, and the status-page text is
		// gone as well for a file.
		assertEquals(View.GONE, view.findViewById(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
	}
}
