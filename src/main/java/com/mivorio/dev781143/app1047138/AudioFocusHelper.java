/*
 * Wraps the AudioManager focus calls in both forms: the AudioFocusRequest ones for API 26 and up,
 * and the older listener-and-stream ones, with this object as the change listener. Each result is
 * reduced to a boolean that AudioService uses to track whether it holds focus, and each focus
 * change becomes one of its gain, loss or duck callbacks.
 */
package com.mivorio.dev781143.app1047138;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

// Requests and abandons audio focus for AudioService and hands focus changes back to it.
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	// Each request and abandon is true only when granted; a delayed gain counts as not granted.
	boolean requestFocusRequest(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocusRequest(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only these four changes are passed on; any other value is ignored.
		switch(focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				service.onAudioFocusGained();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// A permanent loss passes false, so the service does not resume when focus
				// returns.
				service.onAudioFocusLost(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				service.onAudioFocusLost(true);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				service.onAudioFocusDucked();
				break;
		}
	}
}
