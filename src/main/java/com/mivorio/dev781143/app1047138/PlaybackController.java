/*
 * Holds a MediaPlayer together with a seekability flag fixed at construction. Seeks reach the
 * player only when that flag is set, and SEEK_TO is the only action it answers for.
 */
package com.mivorio.dev781143.app1047138;

import android.media.MediaPlayer;

// Wraps AudioService's prepared MediaPlayer and tells which transport actions its source allows.
class PlaybackController {
	enum Action { SEEK_TO }

	private final MediaPlayer player;
	private final boolean seekable;

	// A live stream, or a source whose duration is unknown, cannot seek.
	PlaybackController(MediaPlayer player, boolean seekable) {
		this.player = player;
		this.seekable = seekable;
	}

	boolean isActionSupported(Action action) {
		return (action == Action.SEEK_TO) && seekable;
	}

	void seekTo(int milliseconds) {
		if(seekable) {
			player.seekTo(milliseconds);
		}
	}
}
