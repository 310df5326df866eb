/*
 * Runs AudioService under Robolectric with a shadow MediaPlayer whose every source lasts 1000 ms
 * and prepares at once, and checks the states, texts and errors that the service broadcasts. Tests
 * build playlists with musicList or fileList and hand them to the bound service. They drive it
 * with intents through command(), which clears the log, starts the intent and runs the host, so
 * states() sees only that command's broadcasts. finishTrack advances the main looper by one track
 * length, which lets completion fire. Further tests cover audio focus, playing from a cached file,
 * retries on a live stream, and a PLAY that first has to load its playlist through its manager.
 */
package com.mivorio.dev781143.app1047138;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Used both as the playlist id and, in the notification check, as the class name that the
	 * content intent opens.
	 */
	static final String MUSIC_ID = "com.mivorio.dev781143.app1047138.Audio607852";
	/**
	 * File under which the playlist-loading test saves the full list for the manager to read back.
	 */
	static final String MUSIC_FILE = "Audio607852_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;
	private ServiceHost host;
	private AudioService service;
	/**
	 * Shadow of the newest MediaPlayer, so after a track change it refers to the new player.
	 */
	private ShadowMediaPlayer shadowPlayer;

	@Before
	public void setUp() {
		// Every source lasts one second and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 0));
		// The create listener updates shadowPlayer for every player the service creates.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadowPlayer = shadow);
		host = new ServiceHost();
		service = host.bindable(AudioService.class);
		// Listening starts once the service exists; command() clears this list before each
		// command.
		broadcasts = listen(app);
	}

	/** Collects the service's broadcasts, as the screens register for them. */
	static List<Intent> listen(Context context) {
		List<Intent> received = new ArrayList<>();
		// The filter takes the default category too, so broadcasts carrying it still match.
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** Audio607852's list as the screen builds it: two assets, a remote file and a live stream. */
	static Playlist musicList(Context context) {
		// Built from the app's resource arrays under the asset path; the tests rely on track 0
		// being titled Tone, 1 Sweep, 2 a remote Song and 3 Live Radio.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = "Audio607852/playlist_1047138_781143_607852";
		builder.id = MUSIC_ID;
		return builder.addTracks(context, R.array.Audio607852_track_files, R.array.Audio607852_track_titles,
			R.array.Audio607852_track_descriptions, R.array.Audio607852_track_types).build();
	}

	/**
	 * Each title becomes a file track whose URL under files.test ends in the title plus .mp3; no
	 * descriptions are passed.
	 */
	static Playlist fileList(String id, String... titles) {
		String[] files = new String[titles.length];
		String[] types = new String[titles.length];
		for(int i = 0; i < titles.length; i++) {
			files[i] = "https://files.test/" + titles[i] + ".mp3";
			types[i] = "file";
		}
		return new Playlist.PlaylistBuilder(id, id).addTracks(files, titles, null, types).build();
	}

	/**
	 * Clears the log first, so assertions see only this command's broadcasts; -1 is passed for
	 * commands that pick no track.
	 */
	private void command(String action, int trackIndex) {
		broadcasts.clear();
		host.start(new Intent(action, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex));
		host.run();
	}

	/** The STATE extras of the STATE_CHANGED broadcasts since the last command, joined by spaces. */
	static String states(List<Intent> received) {
		StringBuilder text = new StringBuilder();
		for(Intent intent : received) {
			if(AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
				text.append(text.length() > 0 ? " " : "").append(intent.getStringExtra(AudioService.EXTRA_STATE));
		}
		return text.toString();
	}

	/**
	 * Returns the extra of the last matching broadcast as text, or null when none matched; a
	 * missing extra gives "null".
	 */
	static String extra(List<Intent> received, String action, String extra) {
		String value = null;
		for(Intent intent : received) {
			if(action.equals(intent.getAction()))
				value = String.valueOf(intent.getExtras().get(extra));
		}
		return value;
	}

	/** Lets the playing track run to its end. */
	static void finishTrack() {
		// 1000 ms of main-looper time matches the 1000 ms length from the media info provider, so
		// the shadow player completes; ServiceHost.idle then lets the service act on it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		ServiceHost.idle();
	}

	@Test
	public void playsPausesSkipsAndStopsTheListByIntent() {
		Playlist list = musicList(app);
		service.setPlaylist(list);

		command(AudioService.ACTION_PLAY, 0);
		// The shadow prepares at once, so one PLAY gives Preparing and then Playing.
		assertEquals("Preparing Playing", states(broadcasts));
		assertEquals("Tone", extra(broadcasts, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
		assertTrue(service.hasTrack());
		assertEquals(1000, service.getDuration());
		assertFalse(service.isStreaming());
		assertEquals(AudioService.PlaybackState.Playing, list.playerState);
		// The foreground notification must open the class named by MUSIC_ID, with fromNotification
		// set.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MUSIC_ID, opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));

		command(service.getPauseAction(), -1);
		assertEquals("Paused", states(broadcasts));
		assertFalse(shadowPlayer.isReallyPlaying());
		// The same track resumes without preparing again.
		command(service.getPlayAction(), 0);
		assertEquals("Playing", states(broadcasts));

		// Next moves to index 1 and prepares it again; previous then returns to index 0.
		command(service.getNextAction(), -1);
		assertEquals(1, list.getCurrentIndex());
		assertEquals("Preparing Playing", states(broadcasts));
		command(service.getPrevAction(), -1);
		assertEquals(0, list.getCurrentIndex());
		assertEquals("Tone", service.getNowPlayingText());

		command(service.getStopAction(), -1);
		assertEquals("Stopped", states(broadcasts));
		// Stop broadcasts position 0, while getPosition gives -1 once no track is held; foreground
		// and audio focus are both given up.
		assertEquals("0", extra(broadcasts, AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION));
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(AudioService.AudioFocus.NO_FOCUS, service.audioFocusState);
	}

	@Test
	public void completionAdvancesByRepeatAndShuffle() {
		Playlist list = fileList("files", "a", "b", "c");
		service.setPlaylist(list);
		// Finishing track 0 moves on to index 1 and keeps playing.
		command(AudioService.ACTION_PLAY, 0);
		finishTrack();
		assertEquals(1, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		// At the end of the list: OFF stops there, ALL_TRACKS wraps, ONE_TRACK plays it again.
		command(AudioService.ACTION_PLAY, 2);
		finishTrack();
		assertTrue(service.isStopped());
		assertEquals(2, list.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command(AudioService.ACTION_PLAY, 2);
		finishTrack();
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// With ONE_TRACK, completion restarts index 0 at position 0 and the player keeps playing.
		finishTrack();
		assertEquals(0, list.getCurrentIndex());
		assertEquals(0, service.getPosition());
		assertTrue(shadowPlayer.isReallyPlaying());

		// Shuffled, the list's play order decides: 2 comes after 0.
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// In the order {1, 0, 2}, track 0 sits at position 1, so the next position, 2, holds track
		// 2.
		list.order = new int[] {1, 0, 2};
		finishTrack();
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void unplayableSourcesEndInErrorUnlessCached() throws IOException {
		String song = "https://audio.example.org/music/song.mp3";
		// Every prepare of this URL throws, so track 2 fails straight away.
		ShadowMediaPlayer.addException(DataSource.toDataSource(song), new IOException("gone"));
		service.setPlaylist(musicList(app));
		command(AudioService.ACTION_PLAY, 2);
		// Only Stopped is broadcast, together with an error naming the track's title.
		assertEquals("Stopped", states(broadcasts));
		assertEquals("Unable to play Song", extra(broadcasts, AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));

		// Once downloaded into the screens' cache, the track plays from its file.
		AudioCacheMap.init(app);
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFilename(song, "song.mp3");
		cache.setDownloaded(song, true);
		File file = new File(cache.getPath(song));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// Registered for this one command and cleared right after it, so no later command can find
		// it; the service must play track 2 from this file, not stream it.
		AudioCacheService.registerCache("audio_cache.dat", cache);
		command(AudioService.ACTION_PLAY, 2);
		AudioCacheService.registerCache("audio_cache.dat", null);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());

		// A live stream cannot seek, and it is prepared again after an error, three times at most.
		command(AudioService.ACTION_PLAY, 3);
		assertTrue(service.isStreaming());
		// A stream reports duration -1, and seekTo leaves no pending seek (-1).
		assertEquals(-1, service.getDuration());
		service.seekTo(500);
		assertEquals(-1, shadowPlayer.getPendingSeek());
		// Each of the first three errors raises retryCount by one and leaves the stream playing
		// again; the fourth stops it.
		for(int retry = 1; retry <= 3; retry++) {
			shadowPlayer.invokeErrorListener(1, 0);
			ServiceHost.idle();
			assertEquals(retry, service.retryCount);
			assertTrue(service.isPlaying());
		}
		// Cleared so states() sees only what the fourth error brings.
		broadcasts.clear();
		shadowPlayer.invokeErrorListener(1, 0);
		ServiceHost.idle();
		assertEquals("Stopped", states(broadcasts));
		assertEquals("Unable to play Live Radio", extra(broadcasts, AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void audioFocusGatesPlayback() {
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		service.setPlaylist(musicList(app));
		// Focus is refused for the next request: the track prepares but ends Paused, the player
		// does not run and no foreground notification is posted.
		shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		command(AudioService.ACTION_PLAY, 0);
		assertEquals("Preparing Paused", states(broadcasts));
		assertFalse(shadowPlayer.isReallyPlaying());
		assertNull(shadowOf(service).getLastForegroundNotification());

		shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		command(AudioService.ACTION_PLAY, 0);
		assertTrue(shadowPlayer.isReallyPlaying());
		// The granted request asks for AUDIOFOCUS_GAIN.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

		// A transient loss resumes on gain, a lasting one does not; ducking lowers the volume.
		AudioFocusHelper focus = service.audioFocusHelper;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// 0.2 is the ducked volume; after a gain that follows a transient loss the volume is back
		// at 1.0.
		assertEquals(0.2f, shadowPlayer.getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		assertEquals(1.0f, shadowPlayer.getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	@Test
	public void playForAnUnloadedPlaylistLoadsItThroughItsManager() throws Exception {
		// The full list is saved to MUSIC_FILE so the manager's load intent can read it back.
		Playlist saved = musicList(app);
		new Playlist.PlaylistLoader(saved).save(app, MUSIC_FILE);
		// A different playlist is current, so a PLAY for MUSIC_ID has to go through loading.
		service.setPlaylist(fileList("other", "x"));
		// A SoundboardService started later is no AudioService that the screens bind.
		host.service(SoundboardService.class);

		// As the cache service sends it after a download: index 0, but the title is now at 1.
		PendingIntent.getService(app, 1, playIntent(MUSIC_FILE, "Sweep"), PendingIntent.FLAG_IMMUTABLE).send();
		host.run();
		assertEquals(MUSIC_ID, service.getPlaylist().id);
		// The title Sweep decides over index 0: the service plays the track carrying that title,
		// at index 1.
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("Sweep", service.getNowPlayingText());

		// No saved file: the manager reports PLAYLIST_NOT_LOADED, which ends the request.
		service.setPlaylist(null);
		broadcasts.clear();
		PendingIntent.getService(app, 2, playIntent("missing.json", null), PendingIntent.FLAG_IMMUTABLE).send();
		host.run();
		// The failed load leaves no playlist and sends the load error message.
		assertNull(service.getPlaylist());
		assertEquals("Unable to load the playlist", extra(broadcasts, AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));

		// A refresh expands the list while a PLAY waits for it: the service plays from the expanded list.
		Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(MUSIC_ID, "Music");
		shell.path = saved.assetFolder;
		// The manager is given an empty list with the same id and asset folder as the saved
		// playlist.
		Audio607852_PlaylistManager.setLoadedPlaylist(shell.build());
		// This PLAY and the EXPAND are both started before host.run(), so the PLAY is still
		// pending when the expansion arrives.
		host.start(playIntent("missing.json", null));
		String extra = "com.mivorio.dev781143.app1047138.PlaylistManager.extra.";
		host.start(new Intent("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.action.EXPAND", null, app, Audio607852_PlaylistManager.class)
			.putExtra(extra + "FILES_RES_ID", R.array.Audio607852_track_files).putExtra(extra + "TITLES_RES_ID", R.array.Audio607852_track_titles)
			.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio607852_track_descriptions).putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio607852_track_types));
		host.run();
		// The expanded list has the four tracks, and index 0, Tone, is playing.
		assertEquals(4, service.getPlaylist().size());
		assertEquals("Tone", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	/**
	 * Builds the PLAY the cache service sends after a download: index 0, the playlist id, the
	 * manager's action prefix, an optional title and a PendingIntent to the manager's load intent
	 * for the file.
	 */
	private Intent playIntent(String file, String title) {
		Intent intent = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, MUSIC_ID);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, "com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.");
		intent.putExtra(AudioService.EXTRA_TITLE, title);
		Intent load = Audio607852_PlaylistManager.createLoadIntent(app, file);
		// FLAG_UPDATE_CURRENT makes a matching earlier PendingIntent under request code 3 take
		// this call's extras, so a PLAY never carries an older file's load intent.
		intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 3, load, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return intent;
	}
}
