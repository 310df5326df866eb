package com.mivorio.dev781143.app1047138;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON written by the lead so that the model compiles; the audio helper replaces it whole.
public class AudioService extends Service {
	enum PlaybackState { Preparing, Stopped, Playing, Paused }

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist original) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
