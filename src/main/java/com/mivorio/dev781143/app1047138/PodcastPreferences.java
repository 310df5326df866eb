/*
 * Supplies the playlist screens' playback settings; the context is never read, because the player
 * type is fixed.
 */
package com.mivorio.dev781143.app1047138;

import android.content.Context;

// Playback preferences read by the playlist screens.
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	// The app offers no choice of player, so every screen gets the streaming player.
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
