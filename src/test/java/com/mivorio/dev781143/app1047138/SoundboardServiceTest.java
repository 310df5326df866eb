/*
 * Drives SoundboardService with PLAY and STOP on track 0 of a two-clip list and checks its
 * playback states, position and audio focus handling. setUp gives every MediaPlayer one second of
 * duration and no preparation delay; AudioServiceTest's helpers build the list, collect the state
 * broadcasts and join their names. command clears the broadcasts before each intent, so states
 * shows only what that command caused.
 */
package com.mivorio.dev781143.app1047138;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	private static final String PLAY = "com.mivorio.dev781143.app1047138.soundboard.action.PLAY";
	private static final String STOP = "com.mivorio.dev781143.app1047138.soundboard.action.STOP";

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;
	private ServiceHost host;
	private SoundboardService service;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 0));
		host = new ServiceHost();
		service = host.service(SoundboardService.class);
		service.setPlaylist(AudioServiceTest.fileList("clips", "honk", "boing"));
		broadcasts = AudioServiceTest.listen(app);
	}

	private void command(String action) {
		broadcasts.clear();
		host.start(new Intent(action, null, app, SoundboardService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
		host.run();
	}

	@Test
	public void playRestartsAPlayingClipUnderTransientFocus() {
		command(PLAY);
		assertEquals("Preparing Playing", AudioServiceTest.states(broadcasts));
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// A clip asks for transient focus that may duck, not full focus.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

		// 400 ms on the main looper moves the player's position to 400.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(400, service.getPosition());
		// A second PLAY on the playing clip restarts it at 0 and broadcasts no new state.
		command(PLAY);
		assertEquals("", AudioServiceTest.states(broadcasts));
		assertEquals(0, service.getPosition());
		assertTrue(service.isPlaying());

		// Its focus request pauses when it would be ducked, and a gain resumes it.
		service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// Unlike ducking, a duckable transient loss pauses the clip.
		assertTrue(service.isPaused());
		service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
	}

	@Test
	public void becomingNoisyPausesAPlayingClipOnly() {
		// Noise with nothing playing changes no state.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		ServiceHost.idle();
		assertEquals("", AudioServiceTest.states(broadcasts));

		command(PLAY);
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		ServiceHost.idle();
		assertTrue(service.isPaused());
		assertEquals("Preparing Playing Paused", AudioServiceTest.states(broadcasts));

		// A clip waiting for delayed focus stays paused when the focus comes after the noise.
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		command(STOP);
		// The next focus request is answered DELAYED, so this PLAY waits for focus.
		shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
		command(PLAY);
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		ServiceHost.idle();
		service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// The noise that came first keeps the clip paused despite the gain.
		assertTrue(service.isPaused());
	}
}
