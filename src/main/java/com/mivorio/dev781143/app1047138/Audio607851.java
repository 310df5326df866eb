/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService and keeps the
 * on-screen controls, seek bar and row highlights in step with that service's broadcasts. On
 * creation it either builds a fixed playlist from resource arrays or asks
 * Audio607851_PlaylistManager to load or expand one; the manager replies with local broadcasts and
 * hands the result over through its static loaded-playlist slot. The activity, the PlaylistAdapter
 * and the service share one Playlist object whenever they refer to the same list, so index changes
 * show up everywhere. Shuffle and repeat modes are stored in a named preferences file and win over
 * the playlist's own fields. onStart binds the service and registers the receivers, and onStop
 * undoes both, so all service-dependent paths check audioService for null.
 */
package com.mivorio.dev781143.app1047138;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio607851 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean
		defaultEnabled = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static MivorioActivity.ParentHelper
		activityHelper = new MivorioActivity.ParentHelper();

	/**
	 * True while the track-info dialog (id 2) should be visible. Both of its dismiss paths clear
	 * it, and it is saved so a recreated activity requests a fresh playlist load with a zero max
	 * age.
	 */
	boolean
		showingTrackInfo;
	
	/**
	 * Contents of the track-info dialog. They are filled either by the metadata completion handler
	 * or by fillTrackInfo, read in onPrepareDialog, and saved in the instance state so the dialog
	 * can be rebuilt after recreation.
	 */
	String
		trackInfoTitle,
		trackInfoAlbum,
		trackInfoArtist,
		trackInfoYear,
		trackInfoShoutcast,
		trackInfoDescription;
	
	/**
	 * Vertical scroll of the dialog's description ScrollView. It is captured in
	 * onSaveInstanceState and reapplied in onPrepareDialog, and reset to 0 whenever a new track's
	 * details are shown.
	 */
	int
		trackInfoScrollY;
	
	/**
	 * Non-null exactly while registered with broadcastManager; onStart registers only when it is
	 * null and onStop unregisters and clears it.
	 */
	private PlaylistManagerReceiver
		playlistReceiver;
	
	/**
	 * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
	 */
	private CacheSyncTask
		cacheTask;
	
	/**
	 * Root view of dialog 2, inflated once in onCreateDialog and reused by onPrepareDialog and
	 * onSaveInstanceState to find its child views.
	 */
	private View
		trackInfoView;
	
	/**
	 * playlistExpandable says the track list must be produced by the playlist manager rather than
	 * built inline. pendingRefresh, when set, makes a later service connection or playlist refresh
	 * start track 0. serviceBound and serviceBinding together keep onStart from binding twice.
	 */
	private boolean
		playlistExpandable,
		pendingRefresh,
		serviceBound = false,
		serviceBinding = false,
		cacheBound;
	
	/**
	 * Taken from the binder's serviceRef on connection. It stays null before that, and onDestroy
	 * clears it.
	 */
	private AudioService
		audioService;
	
	/**
	 * Set by cacheConnection. Every cache action below falls back to starting AudioCacheService
	 * with an intent when this is null.
	 */
	private AudioCacheService
		audioCacheService;
	
	private LocalBroadcastManager
		broadcastManager;
	
	/**
	 * startProgressPending records a request to show the refresh spinner made before the options
	 * menu existed; onCreateOptionsMenu applies it later. refreshNeeded decides whether the
	 * refresh item stays in the menu. The three menu flags gate the matching context-menu entries
	 * and their handlers.
	 */
	private boolean
		startProgressPending,
		refreshNeeded,
		notificationMenuEnabled = true,
		alarmMenuEnabled = true,
		shareMenuEnabled = true;
	
	/**
	 * Only one of these is visible at a time; updatePlayPauseButtons shows pause only while this
	 * screen's playlist is playing.
	 */
	private ImageButton
		playButton,
		pauseButton;
	
	private AudioServiceReceiver
		audioServiceReceiver;
	
	private SetRingtoneReceiver
		setRingtoneReceiver;
	
	/**
	 * The running info fetch. Cancelling the progress dialog or destroying the activity cancels it
	 * through this reference.
	 */
	TrackInfoTask
		trackInfoTask;
	
	/**
	 * Track whose details are being fetched; onPrepareDialog for dialog 3 reads it. It is saved as
	 * a Parcelable, and a non-null value on restore marks the creation as a resurrection.
	 */
	AudioItem
		gettingTrackInfoItem;
	
	/**
	 * Holds the HTML handed back by the last HTML search that found no track, and is cleared when
	 * a search succeeds. isHtmlChanged compares against it to decide whether a new fetch is worth
	 * starting.
	 */
	volatile String
		lastBadHtml;
	
	/**
	 * Resource id of the app name, looked up once in onCreate; -1 means not looked up yet.
	 */
	int
		appNameResId = -1;
	
	protected LinearLayoutManager
		layoutManager;
	
	/**
	 * retainingInstance is set when the framework asks for a non-configuration instance and
	 * cleared again in onPause.
	 */
	private boolean
		shareActionEnabled = true,
		retainingInstance;
	
	/**
	 * The list this screen displays. When the bound service already holds the same list, this
	 * field is switched to the service's object so both share one current index.
	 */
	private Playlist
		audioPlaylist;
	
	/**
	 * Refresh action item, kept only when refreshNeeded is true. A null value makes
	 * showRefreshAction defer the spinner through startProgressPending.
	 */
	private MenuItem
		refreshMenuItem;

	/**
	 * Ringtone request waiting on a permission: the type (1 ringtone, 2 notification, 3 alarm) and
	 * the track index. -1 in either field means nothing is pending. These values carry the request
	 * across the system settings screen and the runtime permission prompt.
	 */
	private int
		pendingPermissionType = -1,
		pendingPermissionTrack = -1;

	private boolean
		ringtoneMenuEnabled = true;

	protected RecyclerView
		playlistView;

	/**
	 * Looked up lazily by the setters below. onStop clears trackTitleView, and playTrackAt clears
	 * it as well, so the next setTrackTitle finds the view again.
	 */
	private TextView
		trackTitleView,
		currentTimeView,
		totalTimeView;
	
	private SeekBar
		seekBar;

	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no-track string to tell a real title from the placeholder.
	 */
	private String
		statusText;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType
		streamType = PlayerType.STREAM;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheManager
		cacheBinding;

	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast
		toast = null;

	/**
	 * Tint for enabled controls and for off-state indicators. Both start at the same value until
	 * applyToolbarColors derives them from the toolbar theme.
	 */
	private int
		activeColor = 0xDFFFFFFF,
		inactiveColor = 0xDFFFFFFF;

	/**
	 * Visibility the blink runnable gives the current-time label on its next tick; the runnable
	 * flips it each time it runs.
	 */
	private boolean
		blinkVisible = false;

	/**
	 * Created on the thread that builds the activity. The fetch callbacks post their UI work here,
	 * so dialog changes run on that thread.
	 */
	private final Handler
		handler = new Handler();

	/**
	 * initialRotation is the display rotation seen in onCreate. autoPlayTrack is the index from
	 * the launching intent's "AutoPlayTrack" extra; -1 means none, and it is cleared once the
	 * track has been started.
	 */
	private int
		initialRotation = -1,
		autoPlayTrack = -1;

	/**
	 * Background colour from the toolbar swatch, also applied to the music controls panel.
	 */
	private int
		toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the possible parent screens, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio607851_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches by view id. Play, pause and stop need the bound service and silently do
		// nothing without it.
		if (v == null) return;

		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService == null) return;
			// Hands the service this screen's list before playing, so play always refers to the
			// list shown here. The retry counter is reset for a fresh start.
			audioService.setPlaylist(audioPlaylist);
			audioService.retryCount = 0;

			// Builds the play command for the service, carrying the playlist's current index (0
			// when there is no playlist) and player type 0.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev781143.app1047138.extra.TRACK_INDEX", audioPlaylist != null ? audioPlaylist.getCurrentIndex() : 0);
			intent.putExtra("com.mivorio.dev781143.app1047138.extra.PLAYER_TYPE", 0);
			startService(intent);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.stop)
		{
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.prev)
		{
			// When the service is playing this list, the service moves to the previous track.
			// Otherwise only the local playlist's index moves, and the list is redrawn so the
			// highlighted row follows it.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (audioPlaylist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}

				audioPlaylist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		else if (id == R.id.next)
		{
			// Same split as previous: the service advances when it owns this list. Otherwise the
			// local list advances with MANUAL as the reason and the rows are redrawn.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (audioPlaylist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}

				audioPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles shuffle. Any mode other than SEQUENTIAL counts as on and turns shuffle off.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistModeWithMessage(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistModeWithMessage(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, confirming
			// each step with a toast.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
					setRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatModeWithMessage(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the scroll row and playback state each time the screen leaves the foreground, so
		// refreshPlaylistView can scroll back later.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only screens with an expandable playlist reload their content ads when restarted.
		if (playlistExpandable)
			ContentAds.reload();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls, wires the click listeners, restores saved state, then either builds
		// the playlist inline or asks the playlist manager service for it. The result of the
		// manager route arrives later through PlaylistManagerReceiver.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio607851_activity_title);

		// Inflates the music controls into the stub's place. NO_ID keeps the id that the inflated
		// layout declares instead of replacing it with an inflated id. If inflation yields
		// nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
		// later.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);
		
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(this);

		// The row layout must keep a fixed size, and a LinearLayoutManager lays rows out top to
		// bottom; refreshPlaylistView and savePlaybackState use this manager to restore and record
		// the scroll row.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		// Becomes true when an info fetch was in progress at save time. It then forces a fresh
		// playlist load with a zero max age.
		boolean resurrection = false;
		if (savedInstanceState != null)
		{
			// Restores the dialog contents, the refresh flags and the title text saved by
			// onSaveInstanceState. The scroll offset defaults to 0 when it was not saved.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				resurrection = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The track to start automatically once both the playlist and the service are ready;
			// -1 when none is requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every creation, so only a later event can ask for track 0 to be auto-started.
		pendingRefresh = false;
		// When no load is already running, this decides how the playlist is made. An expandable
		// list is requested from the manager's LOAD action; a fixed list is built immediately from
		// the four resource arrays.
		if (!Audio607851_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio607851_track_types, R.array.Audio607851_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The cached playlist file may be up to one day old (24 * 60 * 60 * 1000 =
				// 86,400,000 ms). The limit drops to 0 when info was showing or being fetched, so
				// the load does not accept a cached copy.
				long maxAge = showingTrackInfo || resurrection ? 0 : 24 * 60 * 60 * 1000;	// One day
				Intent load = new Intent("com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.action.LOAD", null, this, Audio607851_PlaylistManager.class);
				load.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME", "Audio607851_playlist.json");
				load.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(load);
			}
			else
			{
				// Fixed list: the builder reads files, titles, descriptions and types from
				// parallel arrays. The id is the class name, which lets the service recognise this
				// list later. Modes come from the stored preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio607851/playlist_1047138_781143_607851";
				Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio607851_track_files, R.array.Audio607851_track_titles, R.array.Audio607851_track_descriptions, R.array.Audio607851_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();

				this.audioPlaylist = tracks.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// A load is already in flight. A fresh start recomputes the flags, while a recreated
			// activity keeps the restored ones. The spinner is shown if the manager is expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio607851_track_types, R.array.Audio607851_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio607851_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		ContentAds.load();

		// Records the display rotation present when the screen was created.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();

		// -1 tells applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void setContentView()
	{
		// Supplies the screen's layout resource.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;

		switch (dialogId)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the labels
				// and the scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear the flag, so a later recreation does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner aborts the fetch and forgets the item.
						// removeDialog drops the cached dialog, so the next showDialog(3) builds a
						// fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3.
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A null or empty title shows the "no title" text instead.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						titleText.setText(getString(R.string.track_has_no_title));
					else
						titleText.setText(trackInfoTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, server details, description) shows
				// its heading, divider and text only when its value is non-empty, and hides all
				// three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the dialog's layout pass; a
							// scrollTo before layout would have no content height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == 3)
		{
			// Copied to a final local so the callbacks below keep this item even after the field
			// is cleared.
			final AudioItem info = gettingTrackInfoItem;
			if (info != null)
			{
				// Live streams are looked up by fetching HTML for the stream. Other tracks read
				// tag metadata from an asset or a URI.
				if (info.trackType.isLiveStream())
				{
					// Skips the network when the item's URI equals the last remembered failed HTML
					// and shows the plain details instead.
					if (isHtmlChanged(info.uri))
					{
						gettingTrackInfoItem = info;
						HtmlFetchTask htmlTask = new HtmlFetchTask(new HtmlFetchTask.CompletionHandler() {
							@Override
							public void onHtmlFetchComplete(ResolvedTrack track, String htmlThatWasSearched)
							{
								// A found track clears the remembered failure. A miss substitutes
								// ResolvedTrack.none() and remembers the searched HTML when some
								// was returned.
								if (track != null)
								{
									lastBadHtml = null;
								}
								else
								{
									track = ResolvedTrack.none();
									if (htmlThatWasSearched != null)
										lastBadHtml = htmlThatWasSearched;
								}

								showTrackInfo(info, track);
							}
						});
						trackInfoTask = htmlTask;

						htmlTask.execute(new String[] { info.uri });
					}
					else
					{
						showTrackInfo(info, ResolvedTrack.none());
					}
				}
				else
				{
					gettingTrackInfoItem = info;
					// Shared by the asset and metadata tasks. It clears the fetch state right away
					// and posts the dialog swap, removing 3 and showing 2, to the handler.
					TrackInfoTask.CompletionHandler completionHandler = new TrackInfoTask.CompletionHandler()
					{
						@Override
						public void onTrackInfoFetchComplete(final String title, final String album, final String artist, final String year)
						{
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										removeDialog(3);
										// An empty tag title falls back to the playlist title.
										// Server details are blanked, because they only exist for
										// live streams.
										trackInfoTitle = title != null && title.length() > 0 ? title : info.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = info.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if (info.isAsset())
					{
						AssetFetchTask assetTask = new AssetFetchTask(completionHandler);
						trackInfoTask = assetTask;
						try
						{
							// Asset tracks live under the playlist's asset folder when one is set.
							// For example, folder "music" and uri "a.mp3" open "music/a.mp3".
							String trackUrl = info.uri, folder = audioPlaylist.assetFolder;
							if (folder != null && !"".equals(folder))
								trackUrl = folder + "/" + trackUrl;

							AssetFileDescriptor afd = getAssets().openFd(trackUrl);

							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										removeDialog(3);
										showTrackInfo(info, null);
									}
								});
							}
						}
					}
					else
					{
						MetadataFetchTask metadataTask = new MetadataFetchTask(completionHandler);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { info.uri });
					}
				}
			}
			else
			{
				// With no item to fetch, for example after the item was cleared, the spinner is
				// simply dismissed.
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
				showRefreshAction();
		}
		else
		{
			// Clearing the field makes later showRefreshAction calls defer through
			// startProgressPending instead of touching a removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		// Called by the base class when a delayed ad load is due.
		ContentAds.load();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.ShuffleMode mode = getPlaylistMode();

				item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;

				switch (mode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				item = sub.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// The scroll and playback state are saved first, because the expansion replaces
				// the playlist object.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
			{
				// Builds the share text. The service's now-playing text is used unless it is empty
				// or the no-track placeholder, followed by the URI when the item allows it;
				// otherwise the local current item is used, and as a last resort the app name.
				String playingTrack = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						playingTrack = getString(R.string.listening_to, nowPlaying);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrlShareable())
					{
						if (playingTrack.length() > 0)
							playingTrack += " ";
						playingTrack += audioItem.uri;
					}
				}
				else if (this.audioPlaylist != null && this.audioPlaylist.getCurrentIndex() != -1)
					playingTrack = buildNowPlayingText(this.audioPlaylist.getCurrentItem());

				if (playingTrack.length() == 0)
					playingTrack = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, playingTrack);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			// Repeat changes from the submenu need a playlist to count as handled; they apply
			// quietly, without a toast.
			case R.id.repeat_mode_single:
				if (this.audioPlaylist != null)
				{
					setRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.audioPlaylist != null)
				{
					setRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.audioPlaylist != null)
				{
					setRepeatModeWithMessage(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setPlaylistModeWithMessage(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistModeWithMessage(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// Scrolls to the current row when there is one, and otherwise tells the user there
				// is no current track.
				if (audioPlaylist != null && audioPlaylist.getCurrentItem() != null && layoutManager != null)
					layoutManager.scrollToPosition(audioPlaylist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		else
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == -1)		// header
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		Intent intent = null;

		switch (groupId)
		{
			// Groups 1 to 3 set the ringtone, notification or alarm sound. Without permission to
			// write system settings, the request is parked and the user is sent to grant it. A
			// disabled group falls through to the final return true.
			case 1:
			{
				if (this.ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, id);
						return true;
					}
					else
					{
						requestWriteSettingsPermission(1, id);
						return true;
					}
				}

				break;
			}
			case 2:
			{
				if (this.notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, id);
						return true;
					}
					else
					{
						requestWriteSettingsPermission(2, id);
						return true;
					}
				}

				break;
			}
			case 3:
			{
				if (this.alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, id);
						return true;
					}
					else
					{
						requestWriteSettingsPermission(3, id);
						return true;
					}
				}
				break;
			}
			case 4:
			{
				// Shares one track's details. Either a toast reports a missing playlist or item,
				// or the send chooser starts.
				if (this.shareMenuEnabled)
				{
					int messageResId = 0;

					if (this.audioPlaylist != null)
					{
						AudioItem audioItem = this.audioPlaylist.getItem(id);
						if (audioItem != null)
						{
							String playingTrack = buildNowPlayingText(audioItem);
							if (playingTrack.length() == 0)
								playingTrack = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playingTrack);
						}
						else
						{
							messageResId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						messageResId = R.string.error_no_playlist;
					}

					if (messageResId != 0)
						Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}

				break;
			}
			case 6:
			{
				// Group 6 shows track info. Setting the item before showDialog(3) matters, because
				// onPrepareDialog reads it to start the fetch.
				if (audioPlaylist != null)
				{
					AudioItem audioItem = audioPlaylist.getItem(id);
					if (audioItem != null)
					{
						if (audioItem.trackType.isLiveStream())
						{
							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
						else
						{
							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;
			}
			// Downloads the track and plays it when the download ends. A PLAY PendingIntent
			// carries everything the service needs to rebuild this playlist on its own, including
			// a second PendingIntent that reloads the playlist file.
			case 11:	// Download and Autoplay
			{
				if (this.audioPlaylist == null)
					break;

				AudioItem audioItem = this.audioPlaylist.getItem(id);
				if (audioItem == null)
					break;
				// Live streams and non-downloadable items cannot be cached, so nothing happens for
				// them.
				if (!audioItem.isDownloadable() || audioItem.trackType.isLiveStream())
					break;

				// The two PendingIntents get separate request codes from RequestCodes.next.
				// Pending intents that differ only in extras but share a request code would
				// otherwise be treated as the same one.
				int requestCode = RequestCodes.next();
				Playlist playlist = this.audioPlaylist;
				String title = audioItem.title;

				Intent playIntent = new Intent("com.mivorio.dev781143.app1047138.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev781143.app1047138.extra.TRACK_INDEX", id);
				playIntent.putExtra("com.mivorio.dev781143.app1047138.extra.PLAYER_TYPE", 0);

				if (playlist != null)
					playIntent.putExtra("com.mivorio.dev781143.app1047138.extra.PLAYLIST_ID", playlist.id);
				playIntent.putExtra("com.mivorio.dev781143.app1047138.extra.PLAYLIST_MANAGER_PREFIX", Audio607851_PlaylistManager.getPrefix());
				if (title != null && !title.isEmpty())
					playIntent.putExtra("com.mivorio.dev781143.app1047138.extra.TITLE", title);

				Intent load = Audio607851_PlaylistManager.buildLoadIntent(this, "Audio607851_playlist.json");
				playIntent.putExtra("com.mivorio.dev781143.app1047138.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));

				PendingIntent onComplete = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (onComplete != null)
				{
					// The bound cache service is called directly. When it is not bound, it is
					// started with a DOWNLOAD intent that carries the same autoplay PendingIntent.
					if (this.audioCacheService != null)
						this.audioCacheService.startDownload(audioItem.uri, false, true, onComplete);
					else
					{
						intent = new Intent("com.mivorio.dev781143.app1047138.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY_INTENT", onComplete);

						startService(intent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				else
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

				break;
			}
			case 12:
			{
				// Plain download without autoplay, with the same eligibility rules as the autoplay
				// download.
				if (this.audioPlaylist != null)
				{
					AudioItem audioItem = this.audioPlaylist.getItem(id);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri);
							else
							{
								intent = new Intent("com.mivorio.dev781143.app1047138.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; without it the click does nothing.
				if (this.audioPlaylist != null && this.audioCacheService != null)
				{
					AudioItem audioItem = this.audioPlaylist.getItem(id);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrackAt(id);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
			{
				// Pause and stop act only when the chosen row is the service's current track in
				// this same list. Auto-resume is turned off so the service does not restart on its
				// own.
				if (this.audioService != null && audioPlaylist != null && this.audioPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioPlaylist.isCurrentIndex(id))
				{
					this.audioService.retryCount = 0;
					this.audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(pauseIntent);
					return true;
				}

				break;
			}
			case 17:
			{
				if (this.audioService != null && audioPlaylist != null && this.audioPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioPlaylist.isCurrentIndex(id))
				{
					this.audioService.retryCount = 0;
					this.audioService.setAutoResume(false);
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
					return true;
				}

				break;
			}
			case 18:
			{
				// Restart from the beginning. On the playing track it seeks to 0 and zeroes the
				// stored progress; on any other row it only zeroes the stored progress. The list
				// is redrawn when something changed.
				if (this.audioService == null || audioPlaylist == null)
					break;

				boolean notifyNeeded = false;

				if (audioPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioPlaylist.isCurrentIndex(id))
				{
					this.audioService.retryCount = 0;
					this.audioService.setAutoResume(false);

					this.audioService.seekTo(0);

					if (audioCacheService != null)
						audioCacheService.setItemProgress(audioPlaylist.getItemUri(id), 0);

					notifyNeeded = true;
				}
				else
				{
					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(audioPlaylist.getItemUri(id), 0);
						notifyNeeded = true;
					}
				}

				if (notifyNeeded)
				{
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					return true;
				}

				break;
			}
			case 19:
			{
				// Removes the cached copy through the bound service, or by a DELETE intent when it
				// is not bound.
				if (this.audioPlaylist == null)
					break;

				AudioItem audioItem = this.audioPlaylist.getItem(id);
				if (audioItem == null)
					break;

				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(audioItem.uri);
				}
				else
				{
					intent = new Intent("com.mivorio.dev781143.app1047138.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI", audioItem.uri);

					startService(intent);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);

		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is up. Otherwise it
		// is not written, and onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binding callbacks for AudioService. The service instance is pulled from the binder's weak
	 * serviceRef.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;
			// Redraws the controls first, then restarts the pause blink if this list is paused.
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused)
				{
					if (blinkTask != null)
						blinkTask.start();
				}
			}

			if (audioPlaylist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds this same list, the activity and adapter adopt the
				// service's object so they share one current index. If it holds nothing, or an
				// empty list, it receives this one. A different non-empty list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					boolean sameList = audioPlaylist.isSamePlaylist(servicePlaylist);
					if (sameList)
					{
						audioPlaylist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(audioPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// A pending autoplay index wins over pendingRefresh, and either one is consumed
				// here so it fires only once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// BIND_AUTO_CREATE starts the service if needed, and onServiceConnected runs once it
			// is up.
			Intent intent = new Intent("com.mivorio.dev781143.app1047138.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev781143.app1047138.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev781143.app1047138.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev781143.app1047138.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev781143.app1047138.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev781143.app1047138.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev781143.app1047138.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev781143.app1047138.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev781143.app1047138.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved to its file unless the manager is already saving.
		if (playlistExpandable && !Audio607851_PlaylistManager.isSaving(this))
			savePlaylistToFile();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still in progress, so serviceBinding cannot stay set into
		// the next onStart.
		if (serviceBound || serviceBinding)
		{
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are forgotten so the next lookup happens after the activity is visible again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// Stops a running fetch so its completion cannot show dialogs on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service exists and holds the same list as this screen; most controls
		// and broadcasts are gated on it.
		return audioService != null && audioPlaylist != null && audioPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	private void showTrackInfo(final AudioItem item, final ResolvedTrack track)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, track);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isHtmlChanged(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, ResolvedTrack track)
	{
		String extraDetails;

		// none() is compared by reference. That instance and null both produce the plain title
		// with no server details.
		if (track != null && track != ResolvedTrack.none())
		{
			// For example, item title "Station" and song "Tune" give "Station", a blank line, then
			// "Tune". An empty song title leaves just "Station".
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = track.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + track.getSongTitle() : item.title;

			// A non-zero status reads as online.
			extraDetails = getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ lineSeparator
				+ getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)
				+ lineSeparator
				+ getString(R.string.metadata_peak_listeners, track.peakListeners)
				+ lineSeparator
				+ getString(R.string.metadata_max_listeners, track.maxListeners)
				+ lineSeparator
				+ getString(R.string.metadata_bitrate, track.bitrate);
		}
		else
		{
			// No server data: the plain title, with the server section left empty so
			// onPrepareDialog hides it.
			trackInfoTitle = item.title;
			extraDetails = "";
		}

		trackInfoShoutcast = extraDetails;
		// Tag fields are blanked because a stream's details come only from the server lookup.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// A live stream's track found by an HtmlFetchTask.LoadCallback, shown like showTrackInfo does.
	static void showTrackInfo(Audio607851 owner, AudioItem item, ResolvedTrack track)
	{
		// Runs the instance method, which clears the fetch state and posts the dialog swap.
		owner.showTrackInfo(item, track);
	}

	// Forgets the finished fetch.
	static void clearTrackInfo(Audio607851 owner)
	{
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
	}

	// The views of dialog 2 are bound in onPrepareDialog, which the following showDialog(2) runs.
	static void refreshTrackInfoViews(Audio607851 owner)
	{
	}

	// A new track's details are shown from their top.
	static void resetTrackInfoDisplay(Audio607851 owner)
	{
		owner.trackInfoScrollY = 0;
	}

	// Points the service at the given playlist, carrying over the currently playing track when the lists match.
	private void syncServicePlaylist(Playlist playlist)
	{
		// Returns early without touching the service if either object is missing.
		if (audioService == null || playlist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.ensureInitialized();
			// If the service's list differs from this screen's, the service's current track is
			// located in the incoming list. The service's own index is trusted when it still
			// points at the playing item; otherwise the list is searched by item and then by URI.
			// For example, service index 3 holding a different item, with the playing URI at row 5
			// of the new list, gives index 5.
			if (!servicePlaylist.matches(audioPlaylist))
			{
				// A service list that is not the same list as the incoming one is left untouched,
				// and so is the service.
				if (!servicePlaylist.isSamePlaylist(playlist))
					return;

				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = playlist.indexOf(current);
						if (index == -1)
							index = playlist.indexOf(current.uri);
					}
					else
						index = -1;
				}

				if (playlist.isValidIndex(index))
					playlist.setCurrentIndex(index);
			}

			// The service's playback state is copied so the row highlights match what is playing.
			playlist.playerState = audioService.getState();
		}

		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// True only when the cache knows a path for the file and that file exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							details += year;
					}
					else
					{
						details += album;
						if (hasYear)
							details += ", " + year;
					}

					title = details + ")";
				}

				// A shareable item appends its URI after one space. A track without a title falls
				// back to its URI alone, or to empty text.
				text = item.isUrlShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Receives the service's state, position, now-playing and error broadcasts. All of them are
	 * ignored unless the service is playing this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev781143.app1047138.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.STATE");
				intent.getIntExtra("com.mivorio.dev781143.app1047138.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name and is turned back into the enum with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// A track is loading: its title is shown, progress and time are reset, and
					// pause is shown.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTrackTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar may have been cleared in onStop, so it is looked up again
						// before being reset. A real title is blanked, while the no-track
						// placeholder is kept.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTrackTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						// refreshPlaybackUi also restarts the one-second progress updater.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTrackTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null)
							blinkTask.start();
						break;
				}

				// Every state change redraws the rows so the playing or paused marker moves.
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev781143.app1047138.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is the seek bar progress, and its formatted text goes into the
				// current-time label.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev781143.app1047138.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev781143.app1047138.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder. While stopped, a real title is
				// replaced with an empty one.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null)
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev781143.app1047138.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev781143.app1047138.broadcast.ERROR".equals(action))
			{
				String errorString = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.ERROR_MESSAGE");
				if (errorString != null)
				{
					setTrackTitle(errorString);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev781143.app1047138.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev781143.app1047138.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded list replaces audioPlaylist,
	 * a missing file triggers expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the list is replaced. It is true when the service holds no list
				// or holds this same one, and false when there is no service.
				boolean inService = audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(audioPlaylist) : true) : false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				// The manager hands the list over through its static slot. The stored modes are
				// applied to it, it is synced with the service, shown, and saved back to file.
				Playlist loadedPlaylist = Audio607851_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					audioPlaylist = loadedPlaylist;
					audioPlaylist.repeatMode = repeatMode;
					audioPlaylist.shuffleMode = playlistMode;

					syncServicePlaylist(audioPlaylist);

					refreshPlaylistView();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylistToFile();

					if (inService)
					{
						audioService.setPlaylist(audioPlaylist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();
					// If the service is paused on this list, the current-time label starts
					// blinking.
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused)
						{
							if (blinkTask != null)
								blinkTask.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist file exists, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean inService = audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(audioPlaylist) : true) : false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio607851_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					audioPlaylist = loadedPlaylist;
					audioPlaylist.repeatMode = repeatMode;
					audioPlaylist.shuffleMode = playlistMode;

					syncServicePlaylist(audioPlaylist);

					refreshPlaylistView();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					if (inService)
					{
						audioService.setPlaylist(audioPlaylist);
						audioService.retryCount = 0;
					}
				}

				// Hidden whether or not a list was delivered, so the spinner never stays after an
				// expansion ends.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// The status arrives as an enum name. Only an expansion error changes the UI
					// here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	private void expandPlaylist()
	{
		Intent expand = new Intent("com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio607851_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio607851/playlist_1047138_781143_607851";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();

		Audio607851_PlaylistManager.setLoadedPlaylist(builder.build());

		expand.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILES_RES_ID", R.array.Audio607851_track_files);
		expand.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio607851_track_titles);
		expand.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio607851_track_descriptions);
		expand.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio607851_track_types);
		expand.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME", "Audio607851_playlist.json");
		expand.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(expand);

		showRefreshAction();
	}

	private void setTotalTimeText(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void savePlaylistToFile()
	{
		Intent save = new Intent("com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.action.SAVE", null, this, Audio607851_PlaylistManager.class);
		save.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME", "Audio607851_playlist.json");

		Audio607851_PlaylistManager.setLoadedPlaylist(audioPlaylist);

		this.startService(save);
	}

	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, audioPlaylist, R.layout.audio_list_row_audio607851);
			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(audioPlaylist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// An autoplay or refresh request starts playing only when the service is stopped, or
		// paused on another list, so a track already playing is not interrupted. autoPlayTrack is
		// cleared in either case.
		if (audioPlaylist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean inService = audioPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !inService))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (pendingRefresh)
			{
				boolean inService = audioPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !inService))
					playTrackAt(0);
			}
			else
				return;

			pendingRefresh = false;
		}
	}

	public void playTrackAt(int trackIndex)
	{
		RecyclerView.Adapter adapter;

		if (audioPlaylist != null)
			audioPlaylist.setCurrentIndex(trackIndex);

		adapter = playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = ((PlaylistAdapter)adapter).getItem(trackIndex);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(audioPlaylist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev781143.app1047138.extra.TRACK_INDEX", trackIndex);

				startService(intent);

				// Cleared so the next title update looks the view up again.
				trackTitleView = null;

				// If the service is not bound yet, binding with the same play intent connects it,
				// and onServiceConnected then refreshes the controls.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
				}
				else
					refreshPlaybackUi();
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder) iBinder).serviceRef.get();

			cacheBound = true;

			audioCacheService.changeFile("audio_cache.dat");

			audioCacheService.mergeCache("Audio607851_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (audioPlaylist != null)
					{
						editor.putString("playerState", audioPlaylist.playerState.name());
						editor.putInt("currentTrack", audioPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored. A tap plays the tapped row.
		if (position < 0) return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (audioPlaylist != null && audioPlaylist.isValidIndex(position))
		{
			AudioItem item = audioPlaylist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);	// Show Info
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with a phone radio.
			if (this.ringtoneMenuEnabled && canSetRingtone())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);		// Set as Ringtone

			if (this.notificationMenuEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);		// Set as Notification Sound

			if (this.alarmMenuEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);		// Set as Alarm Sound

			if (this.shareMenuEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// -1 means no background swatch. The text colour is applied in either case.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(textColor);
	}

	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			int themeNameResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeNameResId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeNameResId));
				activeColor = textColor;
			}
		}
		else
			activeColor = textColor;

		inactiveColor = activeColor;

		int themeNameResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeNameResId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, themeNameResId), activeColor);

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);

		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// raise them when a mode is on.
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no title view is cached or it shows the
					// placeholder, so a streamed now-playing text is not overwritten.
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getPosition();
					String currentPositionString;
					// A position of -1 means none is known, and it is shown as 0:00. The duration
					// is treated the same way.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentPositionString = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentPositionString = "0:00";
					}

					setCurrentTimeText(currentPositionString);

					int duration = audioService.getDuration();
					String totalString;
					if (duration != -1)
						totalString = TimeFormatter.format(duration);
					else
						totalString = "0:00";

					setTotalTimeText(totalString);

					// Starts the once-a-second progress loop only while audio is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// A new listener is installed on each refresh. Dragging seeks only while the
				// service plays this list, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTrackTitleBlink();

				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetTrackTitleBlink()
	{
		if (blinkTask != null)
		{
			if (currentTimeView != null)
			{
				blinkTask.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible, which marks paused
	 * playback.
	 */
	private Blinker blinkTask = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int currentPosition = audioService.getPosition();
				String currentPositionString;

				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					currentPositionString = TimeFormatter.format(currentPosition);
				}
				else
				{
					seekBar.setProgress(currentPosition);
					currentPositionString = "0:00";
				}

				setCurrentTimeText(currentPositionString);

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private void setPlaylistModeWithMessage(Playlist.ShuffleMode mode, String msg)
	{
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				audioPlaylist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (audioPlaylist == null || !servicePlaylist.hasSameOrder(audioPlaylist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name; getPlaylistMode reads it back with the SEQUENTIAL name
				// as the default.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton controlButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (controlButton != null)
		{
			int color;

			// SEQUENTIAL resets the icon with the inactive tint. SHUFFLE keeps the icon and uses
			// the active tint.
			switch (mode)
			{
				case SEQUENTIAL:
					controlButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					controlButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					controlButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			controlButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatModeWithMessage(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (audioPlaylist != null)
			audioPlaylist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView controlButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (controlButton != null)
		{
			int color;

			// ONE_TRACK swaps to the repeat-one icon. ALL_TRACKS uses the plain repeat icon in the
			// active tint, and OFF uses it in the inactive tint.
			switch (mode)
			{
				case OFF:
					controlButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					controlButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					controlButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					controlButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					controlButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					controlButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			controlButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (audioPlaylist != null)
				mode = audioPlaylist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (audioPlaylist != null)
				mode = audioPlaylist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private SharedPreferences getAppPreferences()
	{
		// A fixed-name file shared by anything that opens that name, unlike getPreferences, which
		// holds this activity's scroll row.
		return getSharedPreferences("com.mivorio.dev781143.app1047138.AudioActivity", Context.MODE_PRIVATE);
	}

	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
		}
		else
			startProgressPending = true;
	}

	private void hideRefreshAction()
	{
		// Also clears any deferred request, so a later menu build will not show a stale spinner.
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		startProgressPending = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean canSetRingtone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}

	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;

		String promptString = getString(R.string.write_settings_permission_request);
		showPermissionDialog(promptString, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev781143.app1047138"));
						startActivityForResult(writeSettingsIntent, 50);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the settings screen the request resumes if permission is now granted, and
		// is dropped otherwise.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;

		int haveWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (haveWritePermission != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform advises explaining first, a dialog does so before the system
			// prompt; declining clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String promptString = getString(R.string.file_save_permission_request);
				showPermissionDialog(promptString, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio607851.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		}
		else
		{
			switch (ringtoneType)
			{
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 match the ringtone types chosen in setRingtoneWithPermission. The
		// pending request is cleared after any result, granted or not.
		switch (requestCode)
		{
			case 1:		// Ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:		// Notification Sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:		// Alarm Sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;

		if (this.audioPlaylist != null)
		{
			if (audioPlaylist.isValidIndex(trackIndex))
				audioItem = audioPlaylist.getItem(trackIndex);

			if (audioItem != null)
			{
				if (audioItem.trackType.isLiveStream())
				{
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Start a service to do the set.
				Intent setRingtone = new Intent(this, SetRingtoneService.class);
				setRingtone.putExtra("com.mivorio.dev781143.app1047138.SetRingtoneService.AUDIO_ITEM", audioItem);
				setRingtone.putExtra("com.mivorio.dev781143.app1047138.SetRingtoneService.AUDIO_FOLDER", audioPlaylist.assetFolder);
				setRingtone.putExtra("com.mivorio.dev781143.app1047138.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(setRingtone);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, handler)
			.setNegativeButton(android.R.string.cancel, handler)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only while playback is active and the service holds this screen's list;
		// in every other case play is shown.
		boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	void showToast(String message)
	{
		// Null or empty messages are ignored. The single Toast is created on first use and then
		// re-texted.
		if (message == null || message.length() == 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private boolean isHtmlChanged(String html)
	{
		// True when the string is non-null and differs from the last remembered failed HTML.
		return html != null && !html.equals(lastBadHtml);
	}

	final class CacheSyncTask extends AsyncTask<Object, String, Boolean>
	{
		Audio607851
			activity;

		@Override
		protected Boolean doInBackground(Object[] params)
		{
			boolean doUpdate = false;

			if (activity.audioPlaylist != null && activity.audioCacheService != null)
			{
				// Network availability decides whether cached copies are trusted; a Wi-Fi
				// connection additionally allows queued downloads to start.
				boolean canUseNetwork = ConnectivityChecker.isAvailable();
				boolean canQueueNetwork = ConnectivityChecker.isWifi();

				if (activity.audioService != null)
				{
					boolean serviceIsPlaylist = activity.audioPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another list, AudioItem.none() is used, so no row
					// here counts as current.
					AudioItem currentItem = serviceIsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

					int n = activity.audioPlaylist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						final AudioItem audioItem = activity.audioPlaylist.getItem(i);
						if (audioItem == null)
							continue;

						final String fromUri = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentItem);

						if (activity.audioCacheService.hasItem(fromUri))
						{
							final CacheItem item = activity.audioCacheService.getItem(fromUri);
							if (item.downloaded)
							{
								// A downloaded record with no network or no file on disk is marked
								// not stale.
								if (!(canUseNetwork && activity.isCachedFileAvailable(item.fileName)))
								{
									activity.audioCacheService.setItemStale(fromUri, false);
									doUpdate = true;
								}
							}
							else if (item.status == CacheItem.Status.DOWNLOADED)
							{
								if (canUseNetwork && activity.isCachedFileAvailable(item.fileName))
									activity.audioCacheService.setItemStale(fromUri, true);
								else
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);

								doUpdate = true;
							}

							CacheItem.Status itemState = item.status;

							// Queued items are downloaded only on Wi-Fi. A row still marked
							// playing or streaming that is no longer the current track is marked
							// stopped.
							if (canQueueNetwork && itemState == CacheItem.Status.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
									activity.audioCacheService.download(audioItem.uri);
							}
							else if (itemState == CacheItem.Status.PLAYING || itemState == CacheItem.Status.STREAMING)
							{
								if (!serviceIsPlaylist || !isCurrent)
								{
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
									doUpdate = true;
								}
							}
						}

						// The current track's record mirrors the player: STREAMING or PLAYING
						// while playing, and PAUSED when paused.
						if (serviceIsPlaylist && isCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								CacheItem.Status newStatus = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
								activity.audioCacheService.setItemStatus(fromUri, newStatus);
								doUpdate = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
								doUpdate = true;
							}
						}
					}	// end: for-() each item in our playlist
				}
				else
				{
					// Without a service, only the file-state reconciliation runs; play states are
					// left as they are.
					int n = activity.audioPlaylist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						final AudioItem audioItem = activity.audioPlaylist.getItem(i);
						if (audioItem != null)
						{
							final String fromUri = audioItem.uri;
							if (activity.audioCacheService.hasItem(fromUri))
							{
								final CacheItem item = activity.audioCacheService.getItem(fromUri);
								if (item.downloaded)
								{
									if (!(canUseNetwork && activity.isCachedFileAvailable(item.fileName)))
									{
										activity.audioCacheService.setItemStale(fromUri, false);
										doUpdate = true;
									}
								}
								else if (item.status == CacheItem.Status.DOWNLOADED)
								{
									if (canUseNetwork && activity.isCachedFileAvailable(item.fileName))
										activity.audioCacheService.setItemStale(fromUri, true);
									else
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);

									doUpdate = true;
								}
							}
						}
					}	// end: for-() each item in our playlist
				}
			}

			return doUpdate;
		}	// end: doInBackground()

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task leaves the rows alone. Otherwise they are redrawn only when some
			// record changed.
			if (isCancelled())
				return;

			if (result && activity.playlistView != null)
			{
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}	// end: class CacheSyncTask
}
