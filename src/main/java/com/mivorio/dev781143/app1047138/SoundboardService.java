/*
 * Audio service for soundboard clips built on AudioService: start intents carrying soundboard
 * actions are dispatched in onStartCommand to the base class's play, pause, skip, stop, rewind and
 * URL operations. It supplies the action strings, restarts a clip that is already playing, and
 * requests and abandons transient audio focus with the call that fits the Android version. A
 * receiver registered in onCreate and removed in onDestroy pauses playback when audio becomes
 * noisy, and onPrepared marks playback as playing, updates the notification and starts the player.
 */
package com.mivorio.dev781143.app1047138;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    public SoundboardService() {
    }

    @Override
    final void play(Intent i) {
        // Restart the sound from the beginning if it is already playing
        if (playbackState == PlaybackState.Playing) {
            if (playbackController != null) {
                if (playbackController.isActionSupported(PlaybackController.Action.SEEK_TO)) {
                    // Seeking before super.play means tapping a playing sound restarts it; with no
                    // controller or no seek support, super.play gets the intent unchanged.
                    playbackController.seekTo(0);
                }
            }
        }

        super.play(i);
    }

    /**
     * These base-class callbacks are left empty, so the soundboard reacts to none of these play,
     * pause, stop, source, track or completion events.
     */
    @Override
    protected final void onPlayRequested() {
    }

    @Override
    protected final void onPauseRequested() {
    }

    @Override
    protected final void onStopRequested() {
    }

    @Override
    protected final void onSourceChanged(String newSource) {
    }

    @Override
    protected final void onTrackChanged(String title, long duration) {
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    final int getSourceType() {
        return 1;
    }

    @Override
    final int getDefaultSourceType() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev781143.app1047138.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev781143.app1047138.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.mivorio.dev781143.app1047138.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev781143.app1047138.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev781143.app1047138.soundboard.action.REWIND";
    }

    @Override
    final void requestAudioFocus() {
        // API 26 and later request focus through the cached AudioFocusRequest; older versions
        // request it for the music stream. Both branches do nothing when focus is already held or
        // there is no helper, and audioFocusState becomes FOCUSED only if the helper reports
        // success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState != AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocusRequest(createAudioFocusRequest())) {
                    audioFocusState = AudioFocus.FOCUSED;
                }
            }
        } else {
            if (audioFocusState != AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    audioFocusState = AudioFocus.FOCUSED;
                }
            }
        }
    }

    @Override
    final AudioFocusRequest createAudioFocusRequest() {
        // Built once and cached, so abandonAudioFocus passes the same object that requested focus.
        // It asks for transient focus that lets others duck and accepts a delayed grant. With
        // setWillPauseWhenDucked, the system leaves ducking to the listener, audioFocusHelper,
        // instead of lowering volume itself.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        // Mirrors requestAudioFocus; the state returns to NO_FOCUS only when the helper reports
        // that focus was released.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocusRequest(createAudioFocusRequest())) {
                    audioFocusState = AudioFocus.NO_FOCUS;
                }
            }
        } else {
            if (audioFocusState == AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus()) {
                    audioFocusState = AudioFocus.NO_FOCUS;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Fires when output is about to move to the speaker, such as when headphones are
            // unplugged. The pause intent is handed straight to onStartCommand rather than sent
            // through the system, so it runs within this callback.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.mivorio.dev781143.app1047138.soundboard.action.PAUSE", null, ctx, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev781143.app1047138.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context and unregistered on the same context in
            // onDestroy. Exceptions are swallowed in both places, so a failed registration does
            // not stop startup and unregistering a never-registered receiver does not break
            // onDestroy.
            getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Runs once the MediaPlayer has prepared: the state changes to Playing before startPlayer,
        // and the notification shows the title followed by the playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1047138.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev781143.app1047138.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev781143.app1047138.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev781143.app1047138.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev781143.app1047138.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev781143.app1047138.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev781143.app1047138.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev781143.app1047138.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated unless start
        // requests are pending.
        return Service.START_NOT_STICKY;
    }
}
