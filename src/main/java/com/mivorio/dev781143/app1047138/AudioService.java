/*
 * Owns a single MediaPlayer and the Playlist the bound screens hand it, and keeps all its state on
 * the main thread: commands arrive as start intents or binder calls, media events come back
 * through the player's listeners, and each change goes out as a local broadcast. prepare is the
 * one way a track is loaded, after which the prepared listener creates the PlaybackController and,
 * unless the track was paused meanwhile, starts it under audio focus in the foreground. A PLAY for
 * a list the service does not hold is parked until a playlist manager reports that list through
 * the static onPlaylistLoaded hook, or reports failure. halt is the way back to Stopped, giving up
 * the player, focus and notification.
 */
package com.mivorio.dev781143.app1047138;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the playlist the screens hand it, one MediaPlayer at a time, driven by intents and by its
 * binder. It reports its state through local broadcasts and keeps a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	/**
	 * Preparing means the track should start once prepared; Paused with an unprepared player means
	 * it should not.
	 */
	enum PlaybackState { Preparing, Stopped, Playing, Paused }

	/**
	 * Changes only on a granted request or abandon and on the helper's focus callbacks.
	 */
	enum AudioFocus { NO_FOCUS, FOCUSED }

	static final String ACTION_PREFIX = "com.mivorio.dev781143.app1047138.audio.action.";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	static final String ACTION_SKIP = ACTION_PREFIX + "SKIP";
	static final String ACTION_REWIND = ACTION_PREFIX + "REWIND";

	static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1047138.extra.";
	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	static final String BROADCAST_PREFIX = "com.mivorio.dev781143.app1047138.broadcast.";
	static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// The activity opened from the notification reads this extra.
	static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	// The cache file the screens select in AudioCacheService.
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String NOTIFICATION_CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 1047138;
	private static final int MAX_RETRIES = 3;
	/**
	 * Both channels' volume while ducked, as a fraction of full volume; a regained focus sets 1.0
	 * again.
	 */
	private static final float DUCK_VOLUME = 0.2f;

	// The running AudioService that the screens bind (not a subclass), for the playlist managers'
	// static hooks.
	private static volatile WeakReference<AudioService> running = new WeakReference<>(null);

	PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Null until the current track is prepared and after every reset or release, so seekTo and
	 * rewind do nothing in between.
	 */
	PlaybackController playbackController;
	AudioFocus audioFocusState = AudioFocus.NO_FOCUS;
	AudioFocusHelper audioFocusHelper;
	// Stream errors re-prepare the same track this many times; the screens reset it before each command.
	int retryCount;

	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	/**
	 * Set by the prepared listener and cleared by resetPlayer and releasePlayer.
	 */
	private boolean prepared;
	/**
	 * Decides whether onError prepares the track again or gives up.
	 */
	private boolean streaming;
	// What the player holds: the list item (null for a URL played on its own), its uri and title.
	private AudioItem currentItem;
	private String currentUri;
	private String currentTitle = "";
	private String nowPlayingText = "";
	/**
	 * Kept even while no notification shows, so the next startForeground uses the latest text.
	 */
	private String notificationText = "";
	/**
	 * Stays true from the first startForeground until halt; pausing leaves the notification up
	 * after leaving the foreground.
	 */
	private boolean notificationShown;
	// Resume when focus comes back; a pause by the user clears it.
	private boolean autoResume;
	private AudioFocusRequest focusRequest;
	/**
	 * Set from each PLAY's PLAYER_TYPE and sent with every state broadcast, so receivers can tell
	 * which player a change belongs to.
	 */
	private int sourceType;
	/**
	 * Lets the static hooks, called on the managers' worker threads, hand lists to the main thread
	 * where the rest of the state lives.
	 */
	private Handler mainHandler;

	// A PLAY for a playlist the service does not hold waits here until the manager loads it.
	private String pendingPlaylistId;
	/**
	 * -1 when the waiting PLAY gave no index.
	 */
	private int pendingTrackIndex = -1;
	private String pendingTitle;
	private PendingIntent pendingLoadIntent;
	/**
	 * Tracks whether managerReceiver is registered, so clearPendingRequest unregisters it only
	 * when it is.
	 */
	private boolean managerReceiverRegistered;

	private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The manager could not load the list that a waiting PLAY asked for.
			if(pendingPlaylistId != null) {
				clearPendingRequest();
				broadcastError(getString(R.string.audio_error_playlist_not_loaded));
			}
		}
	};

	public AudioService() {
	}

	// Called by the playlist managers on their worker thread after every successful LOAD.
	static void onPlaylistLoaded(final Playlist loaded) {
		// With no running service or a null list nothing happens; whether a PLAY waits for the
		// list is decided on the main thread in takeLoadedPlaylist.
		final AudioService service = running.get();
		if((service != null) && (loaded != null)) {
			service.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					service.takeLoadedPlaylist(loaded);
				}
			});
		}
	}

	// Called by the playlist managers on their worker thread with the expanded list: a PLAY that
	// waits for that list plays from it.
	static void onPlaylistExpanded(final Playlist expanded) {
		// Handled like a load: takeLoadedPlaylist matches the list to a waiting PLAY by id.
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mainHandler = new Handler(Looper.getMainLooper());
		audioFocusHelper = new AudioFocusHelper(this);
		sourceType = getDefaultSourceType();
		// Channels exist from API 26; creating one with an existing id only updates it, so this
		// may run on every onCreate.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
				getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		if(getClass() == AudioService.class) {
			running = new WeakReference<>(this);
		}
	}

	@Override
	public void onDestroy() {
		// Cleared only if it still points here, so a newer instance already hooked in is left
		// alone.
		if(running.get() == this) {
			running = new WeakReference<>(null);
		}
		// The waiting request is cleared first so its failure receiver is unregistered before the
		// service goes away.
		clearPendingRequest();
		releasePlayer();
		abandonAudioFocus();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder over this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Actions are matched through the getters, so a subclass that overrides them answers its
		// own action strings; SKIP and REWIND are not dispatched here.
		if(intent != null) {
			String action = intent.getAction();
			if(getPlayAction().equals(action)) {
				play(intent);
			} else if(getPauseAction().equals(action)) {
				pause(false);
			} else if(getStopAction().equals(action)) {
				stop();
			} else if(getNextAction().equals(action)) {
				skip();
			} else if(getPrevAction().equals(action)) {
				previous();
			}
		}
		// START_NOT_STICKY: a killed process does not bring the service back until a new command
		// arrives.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getSkipAction() {
		return ACTION_SKIP;
	}

	public String getRewindAction() {
		return ACTION_REWIND;
	}

	// The player type a PLAY asked for (its PLAYER_TYPE extra), sent with each state change.
	int getSourceType() {
		return sourceType;
	}

	int getDefaultSourceType() {
		return 0;
	}

	// Hooks for subclasses, called as each command or event begins.
	protected void onPlayRequested() {
	}

	protected void onPauseRequested() {
	}

	protected void onStopRequested() {
	}

	protected void onSourceChanged(String newSource) {
	}

	protected void onTrackChanged(String title, long duration) {
	}

	protected void onPlaybackComplete() {
	}

	/**
	 * Plays the TRACK_INDEX of the held list (else its current index, else 0). The same track is
	 * resumed when paused and left alone when playing. A PLAYLIST_ID other than the held list's
	 * sends PLAYLIST_LOAD_INTENT and plays once onPlaylistLoaded brings that list.
	 */
	void play(Intent i) {
		onPlayRequested();
		// The source type is set before any check, so even a PLAY that waits or fails changes it.
		sourceType = i.getIntExtra(EXTRA_PLAYER_TYPE, getDefaultSourceType());
		String playlistId = i.getStringExtra(EXTRA_PLAYLIST_ID);
		// A PLAY without PLAYLIST_ID always targets the held list.
		if((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
			requestPlaylist(i, playlistId);
			return;
		}
		// A command for the held list supersedes a PLAY still waiting for its list.
		clearPendingRequest();
		if((playlist == null) || (playlist.size() == 0)) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// Example: TRACK_INDEX 5 on a 3-item list is invalid, so the list's current index plays if
		// valid, else index 0.
		int index = i.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if(playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else if(!playlist.isValidIndex(playlist.getCurrentIndex())) {
			playlist.setCurrentIndex(0);
		}
		playCurrentItem();
	}

	// Plays the intent's data uri on its own, outside the list; TITLE names it.
	void playUrl(Intent i) {
		onPlayRequested();
		Uri uri = i.getData();
		if(uri != null) {
			String title = i.getStringExtra(EXTRA_TITLE);
			// A null item makes prepare open the uri directly and decide streaming from its
			// scheme.
			prepare(null, uri.toString(), (title != null) ? title : uri.toString(), false);
		}
	}

	void playIfPaused(Intent i) {
		if(playbackState == PlaybackState.Paused) {
			play(i);
		}
	}

	// Playing or preparing becomes Paused. A stopped player is left alone when ignoreIfStopped,
	// else it reports its Stopped state again so a screen that thought otherwise resets.
	void pause(boolean ignoreIfStopped) {
		onPauseRequested();
		autoResume = false;
		if((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Preparing)) {
			// A track still preparing is not yet prepared, so only the state changes; the prepared
			// listener then sees Paused and does not start it.
			if(prepared && player.isPlaying()) {
				player.pause();
			}
			setPlaybackState(PlaybackState.Paused);
			if(notificationShown) {
				// stopForeground(false) ends foreground status but keeps the notification, whose
				// text is then updated in place.
				stopForeground(false);
				setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
			}
		} else if((playbackState == PlaybackState.Stopped) && !ignoreIfStopped) {
			setPlaybackState(PlaybackState.Stopped);
		}
	}

	void pauseIfPlaying() {
		if(playbackState == PlaybackState.Playing) {
			// A track still preparing is left alone by this call.
			pause(true);
		}
	}

	void stop() {
		onStopRequested();
		clearPendingRequest();
		halt();
	}

	// Next track in the list's play order; at the end of a list that does not repeat, nothing moves.
	void skip() {
		if(playlist != null) {
			int before = playlist.getCurrentIndex();
			// The list decides the next index; only a new valid index starts a track, so an
			// unchanged or invalid one leaves playback as it was.
			playlist.next(Playlist.AdvanceReason.MANUAL);
			if(playlist.isValidIndex(playlist.getCurrentIndex()) && (playlist.getCurrentIndex() != before)) {
				playCurrentItem();
			}
		}
	}

	void previous() {
		if(playlist != null) {
			int before = playlist.getCurrentIndex();
			// Same rule as skip, moving the other way.
			playlist.previous();
			if(playlist.isValidIndex(playlist.getCurrentIndex()) && (playlist.getCurrentIndex() != before)) {
				playCurrentItem();
			}
		}
	}

	// Back to the start of the track; a source that cannot seek is prepared again.
	void rewind() {
		if(playbackController != null) {
			// While paused or preparing, a source that cannot seek is left alone.
			if(playbackController.isActionSupported(PlaybackController.Action.SEEK_TO)) {
				playbackController.seekTo(0);
			} else if(playbackState == PlaybackState.Playing) {
				// Passed as a retry, so retryCount is kept.
				prepare(currentItem, currentUri, currentTitle, true);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Called by the prepared listener in resetPlayer only while the state is still Preparing,
		// so a track paused meanwhile stays paused.
		setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	// At the end of a track: ONE_TRACK plays it again, else the list advances by its repeat and
	// shuffle modes; past the end of a list that does not repeat, playback stops.
	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlaybackComplete();
		// A URL played on its own has no list item, so it simply stops.
		if((playlist == null) || (currentItem == null)) {
			halt();
			return;
		}
		if(playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			replay();
			return;
		}
		int before = playlist.getCurrentIndex();
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		int after = playlist.getCurrentIndex();
		// Example: on the last of 4 tracks, if next leaves an invalid index, index 3 is restored
		// so a later PLAY without an index starts there, and playback halts.
		if(!playlist.isValidIndex(after)) {
			playlist.setCurrentIndex(before);
			halt();
		} else if(after != before) {
			playCurrentItem();
		} else if(playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
			replay();
		} else {
			halt();
		}
	}

	// A stream that fails is prepared again up to MAX_RETRIES times; anything else stops with ERROR.
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Example: with MAX_RETRIES 3 the fourth error of the same stream reports ERROR; any
		// prepare that is not a retry starts the count at 0 again.
		if(streaming && (retryCount < MAX_RETRIES)) {
			retryCount++;
			prepare(currentItem, currentUri, currentTitle, true);
		} else {
			fail(getString(R.string.audio_error_unable_to_play, currentTitle));
		}
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// The position is read from the player after the seek rather than taken from the request.
		broadcastPosition(mp.getCurrentPosition());
	}

	void setPlaybackState(PlaybackState state) {
		// Broadcast on every call, even when the state is unchanged, and mirrored into the list's
		// playerState.
		playbackState = state;
		if(playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, getSourceType());
		broadcast(intent);
	}

	void setNotificationText(String text) {
		notificationText = text;
		// Before the first startForeground only the text is stored.
		if(notificationShown) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
		}
	}

	String getCurrentTitle() {
		return currentTitle;
	}

	// Starts the prepared player once focus is held and puts the service in the foreground.
	// Without focus the track waits paused; a later gain resumes it.
	void startPlayer() {
		// Without a prepared player there is nothing to start; resume leaves that case to the
		// prepared listener.
		if((player == null) || !prepared) {
			return;
		}
		requestAudioFocus();
		if(audioFocusState != AudioFocus.FOCUSED) {
			autoResume = true;
			setPlaybackState(PlaybackState.Paused);
			return;
		}
		player.start();
		// The state broadcast is skipped when already Playing, as after a replay.
		if(playbackState != PlaybackState.Playing) {
			setPlaybackState(PlaybackState.Playing);
		}
		// Each start rebuilds the foreground notification with the current text, now marked
		// ongoing because the state is Playing.
		startForeground(NOTIFICATION_ID, buildNotification());
		notificationShown = true;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build();
	}

	void requestAudioFocus() {
		// No request is made while focus is held; a denied or delayed request leaves NO_FOCUS,
		// which startPlayer turns into a waiting pause.
		if((audioFocusState != AudioFocus.FOCUSED) && (audioFocusHelper != null)) {
			boolean granted;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				granted = audioFocusHelper.requestFocusRequest(createAudioFocusRequest());
			} else {
				granted = audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
			}
			if(granted) {
				audioFocusState = AudioFocus.FOCUSED;
			}
		}
	}

	// Built once: abandoning focus on API 26+ takes the request that gained it.
	AudioFocusRequest createAudioFocusRequest() {
		if(focusRequest == null) {
			// The request sends focus changes to audioFocusHelper, the same listener the older API
			// registers.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(audioFocusHelper)
				.build();
		}
		return focusRequest;
	}

	void abandonAudioFocus() {
		if((audioFocusState == AudioFocus.FOCUSED) && (audioFocusHelper != null)) {
			boolean abandoned;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				abandoned = audioFocusHelper.abandonFocusRequest(createAudioFocusRequest());
			} else {
				abandoned = audioFocusHelper.abandonFocus();
			}
			// A refused abandon leaves the state FOCUSED, so a later call tries again.
			if(abandoned) {
				audioFocusState = AudioFocus.NO_FOCUS;
			}
		}
	}

	// Focus changes, from AudioFocusHelper. A transient loss resumes on gain if it paused playback.
	void onAudioFocusLost(boolean transientLoss) {
		audioFocusState = AudioFocus.NO_FOCUS;
		boolean wasPlaying = (playbackState == PlaybackState.Playing);
		// pause(true) clears autoResume, so it is set again afterwards: a transient loss while
		// playing leaves it true, a permanent loss leaves it false.
		pause(true);
		autoResume = transientLoss && wasPlaying;
	}

	// A request that will pause when ducked is paused instead of made quieter.
	void onAudioFocusDucked() {
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && createAudioFocusRequest().willPauseWhenDucked()) {
			onAudioFocusLost(true);
		} else if(player != null) {
			// Full volume comes back in onAudioFocusGained.
			player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
		}
	}

	void onAudioFocusGained() {
		audioFocusState = AudioFocus.FOCUSED;
		if(player != null) {
			player.setVolume(1.0f, 1.0f);
		}
		// resume runs only while the track is still Paused, so a stop or play in between cancels
		// it.
		if(autoResume && (playbackState == PlaybackState.Paused)) {
			autoResume = false;
			resume();
		}
	}

	// The bound screens' API, all on the main thread.

	public void setPlaylist(Playlist playlist) {
		// The player keeps its current track until the next play, skip or completion.
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	// The item the player holds, or the list's current item when no player is set up.
	public AudioItem getCurrentItem() {
		if(player != null) {
			return currentItem;
		}
		return (playlist != null) ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	// True while the player holds a remote uri rather than an asset or a local file.
	public boolean isStreaming() {
		return streaming;
	}

	// True when duration and position can be read: a prepared track, playing or paused.
	public boolean hasTrack() {
		return prepared && ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Paused));
	}

	// Milliseconds, -1 when unknown (no track, or a live stream).
	public int getDuration() {
		if(!hasTrack() || isLiveStream(currentItem)) {
			return -1;
		}
		int duration = player.getDuration();
		// A non-positive duration from the player also becomes -1.
		return (duration > 0) ? duration : -1;
	}

	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int milliseconds) {
		// Ignored until the track is prepared and its controller allows seeking.
		if((playbackController != null) && playbackController.isActionSupported(PlaybackController.Action.SEEK_TO)) {
			playbackController.seekTo(milliseconds);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a list the last mode set is reported; setRepeatMode stores it both here and in
		// the list.
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL whenever no list is held.
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	// Playback internals.

	private void playCurrentItem() {
		// Every caller here makes the list's current index valid first.
		AudioItem item = playlist.getCurrentItem();
		// The same item already loaded is not restarted: a paused one resumes, a playing or
		// preparing one carries on.
		if((player != null) && (playbackState != PlaybackState.Stopped) && AudioItem.areSame(item, currentItem)) {
			if(playbackState == PlaybackState.Paused) {
				resume();
			}
			return;
		}
		// An empty or missing title falls back to the uri, so an item titled "" with uri
		// "song.mp3" shows "song.mp3".
		prepare(item, item.uri, ((item.title != null) && !item.title.isEmpty()) ? item.title : item.uri, false);
	}

	private void resume() {
		if(prepared) {
			setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			startPlayer();
		} else {
			// Paused before it was prepared: it starts when preparing ends.
			setPlaybackState(PlaybackState.Preparing);
		}
	}

	private void replay() {
		// Restarts without a new prepare, so no TRACK_CHANGED broadcast is sent.
		player.seekTo(0);
		startPlayer();
	}

	/**
	 * Sets the player up for an item (an asset of the list's folder, a cached download or a
	 * remote uri) or for a uri alone, and prepares it asynchronously. A retry keeps retryCount.
	 */
	private void prepare(AudioItem item, String uri, String title, boolean retry) {
		if(!retry) {
			retryCount = 0;
		}
		// Not a retry resets retryCount above; the player is then reset so the new source can be
		// set.
		resetPlayer();
		// The new track's fields are recorded before its source is opened, so a retry from onError
		// and the prepared listener refer to it.
		currentItem = item;
		currentUri = uri;
		currentTitle = title;
		String source = uri;
		try {
			if((item != null) && item.isAsset()) {
				String folder = (playlist != null) ? playlist.assetFolder : null;
				// Assets are looked up under the list's assetFolder: folder "tracks" and uri
				// "a.mp3" open "tracks/a.mp3", and no folder opens "a.mp3".
				source = ((folder != null) && !folder.isEmpty()) ? (folder + "/" + item.uri) : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(source);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The player does not need the descriptor kept open once setDataSource
					// returns.
					afd.close();
				}
				streaming = false;
			} else if(item == null) {
				player.setDataSource(this, Uri.parse(uri));
				// A uri played on its own counts as a stream when it starts with http: or https:.
				streaming = uri.startsWith("http:") || uri.startsWith("https:");
			} else {
				// A list item that is not an asset plays its downloaded copy when the cache has
				// one, else streams from its uri, which is also its cache key.
				String cached = getCachedPath(uri);
				streaming = (cached == null);
				source = streaming ? uri : cached;
				player.setDataSource(source);
			}
		} catch(IOException | RuntimeException e) {
			fail(getString(R.string.audio_error_unable_to_play, title));
			return;
		}
		// The state goes to Preparing before prepareAsync, which is what the prepared listener
		// checks before starting the track.
		onSourceChanged(source);
		nowPlayingText = title;
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setPlaybackState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	// The local file of a downloaded track, from the cache the screens keep, or null to stream it.
	private String getCachedPath(String uri) {
		// Only the map registered under CACHE_FILE is consulted; with none registered every item
		// streams.
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		// Both the download mark and the file on disk are checked, so a file deleted behind the
		// cache's back falls back to streaming.
		if((cache != null) && cache.isCached(uri)) {
			String path = cache.getPath(uri);
			if(!path.isEmpty() && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private static boolean isLiveStream(AudioItem item) {
		return (item != null) && (item.trackType != null) && item.trackType.isLiveStream();
	}

	private void resetPlayer() {
		prepared = false;
		playbackController = null;
		if(player == null) {
			// The player is created once and reused through reset; the listeners set here stay on
			// it across resets.
			player = new MediaPlayer();
			player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			player.setAudioAttributes(getAudioAttributes());
			// A separate prepared listener does the track bookkeeping every time, and starts
			// playback only when the state is still Preparing.
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					prepared = true;
					playbackController = new PlaybackController(mp, !isLiveStream(currentItem) && (mp.getDuration() > 0));
					onTrackChanged(currentTitle, isLiveStream(currentItem) ? -1 : mp.getDuration());
					Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
					if((playlist != null) && (currentItem != null)) {
						// The index is sent only for a list item, so a URL played alone sends
						// TRACK_CHANGED without one.
						changed.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
					}
					broadcast(changed);
					// Paused while preparing: it stays paused until played.
					if(playbackState == PlaybackState.Preparing) {
						AudioService.this.onPrepared(mp);
					}
				}
			});
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnSeekCompleteListener(this);
		} else {
			// reset returns the player to its idle state so a new data source can be set.
			player.reset();
		}
	}

	private void releasePlayer() {
		prepared = false;
		playbackController = null;
		if(player != null) {
			player.release();
			player = null;
		}
	}

	// Stops and releases the player, gives up focus and the foreground, and reports Stopped.
	private void halt() {
		releasePlayer();
		autoResume = false;
		abandonAudioFocus();
		stopForeground(true);
		// A paused track's notification is no longer the foreground one, so it is removed by id.
		if(notificationShown) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
			notificationShown = false;
		}
		// Stopped, position 0 and then an empty now-playing text are broadcast, the text only when
		// it was not already empty.
		setPlaybackState(PlaybackState.Stopped);
		broadcastPosition(0);
		if(!nowPlayingText.isEmpty()) {
			nowPlayingText = "";
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		}
	}

	private void fail(String message) {
		// halt runs first, so receivers of ERROR already see Stopped.
		halt();
		broadcastError(message);
	}

	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(notificationText)
			.setOnlyAlertOnce(true)
			.setOngoing(playbackState == PlaybackState.Playing);
		// The list's id names the activity that owns it.
		if((playlist != null) && (playlist.id != null)) {
			Intent intent = new Intent().setClassName(this, playlist.id);
			intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
			// FLAG_IMMUTABLE exists from API 23; request code 0 with FLAG_UPDATE_CURRENT keeps one
			// PendingIntent that each rebuild updates.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
		}
		return builder.build();
	}

	private void broadcastPosition(int position) {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries the default category, so receivers' filters must include it to
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	// The waiting PLAY for another list: the manager's prefix tells which failure broadcasts end it.
	private void requestPlaylist(Intent i, String playlistId) {
		PendingIntent loadIntent = i.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Without a way to load the list the request fails at once.
		if(loadIntent == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// A newer PLAY for another list replaces any request still waiting.
		clearPendingRequest();
		pendingPlaylistId = playlistId;
		pendingTrackIndex = i.getIntExtra(EXTRA_TRACK_INDEX, -1);
		pendingTitle = i.getStringExtra(EXTRA_TITLE);
		pendingLoadIntent = loadIntent;
		String prefix = i.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		// With no prefix no failure receiver is registered, so the request waits until the list
		// arrives or another command clears it.
		if(prefix != null) {
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
			managerReceiverRegistered = true;
		}
		sendPendingLoad();
	}

	private void sendPendingLoad() {
		try {
			// A cancelled PendingIntent ends the request with a not-loaded error.
			pendingLoadIntent.send();
		} catch(PendingIntent.CanceledException e) {
			clearPendingRequest();
			broadcastError(getString(R.string.audio_error_playlist_not_loaded));
		}
	}

	private void clearPendingRequest() {
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		pendingTitle = null;
		pendingLoadIntent = null;
		if(managerReceiverRegistered) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
			managerReceiverRegistered = false;
		}
	}

	// The list a waiting PLAY asked for: play its track, found by index, or by title when the
	// list has changed since the request was made.
	private void takeLoadedPlaylist(Playlist loaded) {
		// A list nothing waits for, or a different list, is ignored, so managers may report every
		// load.
		if((pendingPlaylistId == null) || !pendingPlaylistId.equals(loaded.id)) {
			return;
		}
		int index = pendingTrackIndex;
		String title = pendingTitle;
		// The request is cleared before anything is played, so a failure below does not leave it
		// waiting.
		clearPendingRequest();
		AudioItem item = loaded.getItem(index);
		// Example: the request was index 2 titled "B"; if the loaded list now has "B" at 4, index
		// 4 plays, and if no item has that title, index 2 is kept.
		if((title != null) && ((item == null) || !title.equals(item.title))) {
			for(int i = 0; i < loaded.size(); i++) {
				if(title.equals(loaded.getItem(i).title)) {
					index = i;
					break;
				}
			}
		}
		if(!loaded.isValidIndex(index)) {
			broadcastError(getString(R.string.audio_error_unable_to_play, (title != null) ? title : loaded.name));
			return;
		}
		// The loaded list replaces the held one only once a valid track in it is known.
		setPlaylist(loaded);
		loaded.setCurrentIndex(index);
		playCurrentItem();
	}
}
