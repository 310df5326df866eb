/*
 * Runs a screen that lists one audio playlist and drives a bound AudioService to play it, with
 * play, pause, seek, previous, next, shuffle and repeat controls. The playlist is built straight
 * from resource arrays, or, when it is expandable, comes from Audio607852_PlaylistManager, which
 * answers over local broadcasts that PlaylistManagerReceiver handles. onStart binds the player and
 * registers the receivers, and onStop undoes both; AudioServiceReceiver and progressUpdater keep
 * the seek bar, times and title in step with the service. Context menu groups lead to setting a
 * sound after permission checks, to sharing, to cache actions through AudioCacheService, and to a
 * track info dialog filled by background fetch tasks.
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
import android.text.format.DateUtils;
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

/**
 * Acts as the click listener for the player buttons and as PlaylistAdapter's item click and
 * context menu listener, which is why refreshAdapter passes this activity to the adapter in both
 * roles.
 */
public class Audio607852 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean featureEnabled = true;

    /**
     * Shared by all instances of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentHelper helper = new MivorioActivity.ParentHelper();

    /**
     * Stays -1 until onCreate looks it up through AppInfo; the share texts use it to name the app
     * when a track yields no text of its own.
     */
    int appNameResId;

    /**
     * Hold the sound request code (1 ringtone, 2 notification, 3 alarm) and the playlist position
     * while the user visits the write settings screen or answers the storage permission dialog; -1
     * in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingPermissionTrack;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced from PodcastPreferences on every onStart, so the constructor's STREAM value only
     * lasts until the first start.
     */
    private PlayerType playerType;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each flag gates both the context menu entry added in onCreateItemContextMenu and the
     * matching handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;

    /**
     * Set when the framework asks for a retained instance during a configuration change and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Menu item whose action view shows a progress layout while the playlist expands; null when
     * the menu has no refresh item or is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * State of the track info dialog (id 2): whether it is open and the texts it shows.
     * onSaveInstanceState writes these and onCreate reads them back, so onPrepareDialog can
     * rebuild the same dialog after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when showRefreshItem runs before the menu exists, so onCreateOptionsMenu shows the
     * progress as soon as it finds the refresh item.
     */
    private boolean progressWhenReady;
    /**
     * True only for an expandable playlist; it decides whether onCreateOptionsMenu keeps or
     * removes the refresh item.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;

    /**
     * Track whose info the progress dialog (id 3) is fetching; fetch listeners compare their uri
     * with it and drop results for any other track.
     */
    AudioItem pendingItem;

    /**
     * The fetch in progress, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * isNewBadHtml compares live stream uris with this value; when they are equal, onPrepareDialog
     * skips the HTML fetch and shows the dialog without resolved data.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's scroll view, saved across recreation and applied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for every newly shown track.
     */
    int trackInfoScrollY;

    /**
     * The list this screen shows. It can be a different object from the service's list, so
     * isSamePlaylist decides whether both stand for the same list.
     */
    private Playlist playlist;
    /**
     * When set, track 0 plays once the service connects or the adapter refreshes; it is cleared
     * after that one attempt.
     */
    private boolean pendingAutoPlay;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still in progress is released too.
     */
    private boolean serviceBinding;

    private boolean serviceBound;

    /**
     * Display rotation read once in onCreate.
     */
    private int rotation;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * titleView and seekBar are cleared in onStop, and every setter looks a null view up again, so
     * the controls always act on the current layout.
     */
    private TextView titleView;
    private String statusText;
    /**
     * Index taken from the launching intent's AutoPlayTrack extra, or -1; the service connection
     * or refreshAdapter uses it once and resets it.
     */
    private int autoPlayTrack;

    /**
     * The blinker toggles the current time view on each run, so a paused track's time flashes;
     * blinkOn says whether the next run shows or hides it.
     */
    private Blinker blinker;
    private boolean blinkOn;
    /**
     * Main thread handler; fetch callbacks post their dialog changes through it because
     * removeDialog and showDialog must run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Bound cache service, its bound flag and current operation; cacheConnection sets them, and
     * the task and menu actions fall back to plain service intents when cacheService is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheManager cacheOperation;
    private View infoView;
    /**
     * Cache reconciliation task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    /**
     * Runnable that moves the seek bar once a second while playing; built in the constructor.
     */
    private Runnable progressUpdater;

    /**
     * Colours for the controls: accentColor for active elements and iconColor for idle mode
     * indicators. Both start at 0xDFFFFFFF until applyToolbarTheme replaces them.
     */
    private int accentColor;
    private int iconColor;
    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast;
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Background colour last applied to the music controls from the toolbar palette.
     */
    private int swatchColor;

    /**
     * Overrides without calling super, so any handling MivorioActivity has for the user leaving
     * the screen does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Link to AudioService. On connect it adopts the service's list when it is the same one, so
     * both sides share one object, or hands the service this screen's list when the service has
     * none or an empty one, then runs any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only yields the service through serviceRef.get(); the null checks on
            // audioService below cover a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null) {
                // Restarts the blinking time when the service is paused on this very playlist,
                // since a newly created activity would otherwise show a steady time for a paused
                // track.
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A matching list is replaced by the service's object so index and item states
                    // stay in one place; the adapter is pointed at it as well so rows reflect what
                    // the player does.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clears the service's retry counter and turns off auto resume before this
                        // screen's list becomes the service's.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so this screen's list is handed
                    // over.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An index from the launching intent wins over pendingAutoPlay, and both are
                // cleared so the play happens once; e.g. AutoPlayTrack 3 plays track 3 and sets
                // autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are set from the stored preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Link to the cache service. On connect it points the service at audio_cache.dat and merges in
     * the entries of this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeCache("Audio607852_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference here; only the bound flag and the current operation
            // are dropped.
            cacheBound = false;
            cacheOperation = null;
        }
    };

    /**
     * Sets field defaults: -1 for every index or code that means none, every menu feature on, the
     * STREAM player type, and the two runnables.
     */
    public Audio607852() {
        super();
        appNameResId = -1;
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
        playerType = PlayerType.STREAM;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        serviceBinding = false;
        serviceBound = false;
        rotation = -1;
        blinkOn = false;
        accentColor = 0xDFFFFFFF;
        iconColor = 0xDFFFFFFF;
        toast = null;

        // Each run flips the time view, so the flashing rate is set by how often the blinker calls
        // it.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Toggled after use: starting from false, the first run hides the time, the
                    // second shows it, and so on.
                    blinkOn = !blinkOn;
                }
            }
        });
        autoPlayTrack = -1;
        // Each run moves the seek bar and time text to the service's position, then reposts itself
        // after 1000 ms only while isPlaying stays true, so the loop ends on its own at pause or
        // stop.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none, and the text shows 0:00
                        // instead of a formatted -1.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a worker thread, walks every playlist item and returns true when any cache entry
         * changed, so onPostExecute redraws the list. With the player bound, item statuses also
         * follow what the service does; without it only the downloaded and stale flags are
         * reconciled. isCancelled ends both loops early.
         */
        @Override
        protected final Object doInBackground(Object params[]) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // canUseNetwork decides whether a cached file counts as usable; canQueueNetwork,
                // from ConnectivityChecker.isWifi(), decides whether queued downloads may start.
                boolean canUseNetwork = ConnectivityChecker.isAvailable();
                boolean canQueueNetwork = ConnectivityChecker.isWifi();
                if (audioService != null) {
                    // When the service plays another list, nowPlayingItem is AudioItem.none(),
                    // which no item of this list matches.
                    boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlayingItem = isPlayingList ? audioService.getCurrentItem() : AudioItem.none();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // A downloaded entry is marked not stale unless the network is
                            // available and its file exists; e.g. with no network it is reset even
                            // when the file is on disk.
                            if (cacheItem.downloaded) {
                                if (!(canUseNetwork && cachedFileExists(cacheItem.fileName))) {
                                    cacheService.setItemStale(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (canUseNetwork && cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setItemStale(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status cacheStatus = cacheItem.status;
                            // Queued items only start downloading on Wi-Fi and only when
                            // downloadable and not a live stream. An item still shown as PLAYING
                            // or STREAMING that the service is not playing from this list falls
                            // back to STOPPED.
                            if (canQueueNetwork && cacheStatus == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    cacheService.download(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                    && (!isPlayingList || !isNowPlayingItem)) {
                                cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets its status from the player even without
                        // a prior cache entry: STREAMING or PLAYING while playing, PAUSED while
                        // paused. A stopped player changes nothing here.
                        if (isPlayingList && isNowPlayingItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player the same downloaded and stale rules apply; continue
                    // skips items that need no change, so changed is only set by a real update.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (canUseNetwork && cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setItemStale(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (canUseNetwork && cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setItemStale(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes plain Objects to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // A cancelled task, e.g. one stopped in onStop, never touches the list; otherwise the
            // whole list redraws once, only when something changed.
            if (!isCancelled()) {
                if (((Boolean) changed).booleanValue()) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to the player's local broadcasts. Every event is ignored unless the service is
     * playing this screen's list, so another list's events never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent received) {
            String action = received.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev781143.app1047138.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = received.getStringExtra("com.mivorio.dev781143.app1047138.extra.STATE");
                received.getIntExtra("com.mivorio.dev781143.app1047138.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the extra is missing or names no PlaybackState, so the
                // service must always send a constant's name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                // A track being prepared shows the pause button and the new title, and resets time
                // and bar to 0:00 so the previous track's position does not linger.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    showCurrentTime();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // The title is cleared unless it already shows the no-track text, which stays so
                // the idle display is not blanked.
                case Stopped:
                    resetSeekBar();
                    updatePlayButtons(false);
                    showCurrentTime();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    refreshPlayerUi();
                    updatePlayButtons(true);
                    showCurrentTime();
                    break;

                // Pause starts the flashing time; the next Preparing or Playing event stops it
                // through showCurrentTime.
                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Update the item in the list to reflect the current state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev781143.app1047138.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = received.getIntExtra("com.mivorio.dev781143.app1047138.extra.SEEK_POSITION", 0);
                    // The service pushes positions here as well, so the bar moves even when the
                    // progress loop is not running.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev781143.app1047138.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = received.getStringExtra("com.mivorio.dev781143.app1047138.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // service is stopped and the title does not already read no-track, so a stopped
                // player shows no leftover title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev781143.app1047138.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev781143.app1047138.broadcast.ERROR".equals(action)) {
                String error = received.getStringExtra("com.mivorio.dev781143.app1047138.extra.ERROR_MESSAGE");
                // A null message leaves the current title as it is.
                if (error != null) setTrackTitle(error);
            }
        }
    }

    /**
     * Handles results from Audio607852_PlaylistManager, which hands over playlists through its
     * static getLoadedPlaylist rather than inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent received) {
            String action = received.getAction();
            if ("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service has no list or plays
                // the old one, so the service follows the new object. Without a service it stays
                // false, which keeps the audioService calls below from running on null.
                boolean shouldResetPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    shouldResetPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                // Modes are read from preferences first, so the user's choices carry over onto the
                // freshly loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio607852_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track and state into the
                    // new list before the adapter and icons refresh; the loaded list is then
                    // written back through the manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (shouldResetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored file could be used, so the list is rebuilt by expansion; the
                // PLAYLIST_EXPANDED reply completes the work.
                expandPlaylist();
            } else if ("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED without the save; the refresh progress is
                // hidden even when the manager returned no list.
                boolean shouldResetPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    shouldResetPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio607852_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (shouldResetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything, by stopping the refresh progress; valueOf
                // needs the extra to name a PlaylistStatus.
                String statusString = received.getStringExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two results; both branches leave the screen
     * unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1047138.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev781143.app1047138.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Accepts broadcasts and does nothing with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class work it asks ContentAds to load, as onCreate does.
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        ContentAds.load();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Chooses accentColor from the given colour, or from the toolbar theme's text colour when
     * passed -1, then derives iconColor as the theme's idle variant of it and tints the controls.
     * With -1 and no toolbar theme, accentColor keeps its earlier value.
     */
    private void applyToolbarTheme(int textColor) {
        int toolbarThemeResId;

        // If the caller didn't get a palette swatch, use the color from the theme
        if (textColor == -1) {
            toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeResId));
                accentColor = textColor;
            }
        } else {
            // Otherwise, use the palette-generated color
            accentColor = textColor;
        }

        // Set the icon color to the accent color by default but try to get it from the theme
        iconColor = accentColor;

        toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // Recomputed on every call, so the indicators follow a new palette colour instead of
        // keeping the first one.
        if (toolbarThemeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarThemeResId), accentColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its colours with the given one.
        if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(accentColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(accentColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(accentColor);
    }

    /**
     * A swatch of -1 means the palette gave none, so the controls keep their background and only
     * the accent is applied. The accentColor parameter shadows the field; applyToolbarTheme stores
     * it.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // Set the special background color for the music controls
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write settings screen opened by requestWriteSettings. If the
        // permission is now granted and a sound request is pending, the storage step runs with the
        // saved code and track; otherwise the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPermissionTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1, 2 and 3 match the context menu groups for ringtone, notification and alarm.
     * pendingPermissionTrack holds the playlist position of the chosen track. Both pending values
     * are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The track comes from pendingPermissionTrack, not from the result, so it must
                // still hold the position stored by requestStoragePermission.
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Lowercases "Audio" and appends the suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Preferences hold the choice under REPEAT_MODE with OFF as the default, so the playlist and
     * service fallbacks only apply when getPrefs returns null. A stored name that is no RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for shuffle under PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * fallbacks and the same need for a valid constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A named preference file visible to any code that opens the same name, unlike getPreferences
     * in savePlaylistState, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev781143.app1047138.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's own preferences; refreshAdapter reads listIndex back to restore the scroll. -1,
     * when no row is fully visible, is stored as 0. commit writes before returning.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard most controls use: true only with a service present whose list isSamePlaylist as
     * this screen's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean rc = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        }
        return rc;
    }

    /**
     * Without a telephony manager the device counts as a phone; only PHONE_TYPE_NONE returns
     * false, and that hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        boolean rc = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            rc = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return rc;
    }

    /**
     * Removes the progress view and drops any deferred request, so a later menu build does not
     * show it again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Shows the progress layout on the refresh item, or defers it through progressWhenReady when
     * the menu is not built yet.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The list goes into the manager's static slot before the service starts; the intent itself
     * carries only the action and the JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.action.SAVE", null, this, Audio607852_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME", "Audio607852_playlist.json");
        Audio607852_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            // Opens the progress dialog (id 3); its onPrepareDialog starts the fetch for
            // pendingItem.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            Intent intent = null;
            boolean changed = false;
            AudioItem audioItem;
            switch (groupId) {
            case 1:
                // Without write settings permission the user is first sent to the system screen;
                // onActivityResult then continues with the storage step for the same code and
                // track.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                break;

            case 4:
                // Shares the item's description, or a line naming the app when the description is
                // empty; a missing item or list shows an error toast instead.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            String shareText = describeNowPlaying(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play: a PendingIntent for the player carries the track index, playlist
            // id, manager prefix, title and a PendingIntent that reloads the playlist file, and it
            // goes to the cache service with autoplay set. Each PendingIntent gets its own code
            // from RequestCodes.next().
            case 11:
                if (playlist == null) break;
                audioItem = playlist.getItem(id);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) break;
                int requestCode = RequestCodes.next();
                String title = audioItem.title;
                intent = new Intent("com.mivorio.dev781143.app1047138.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.TRACK_INDEX", id);
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    intent.putExtra("com.mivorio.dev781143.app1047138.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.PLAYLIST_MANAGER_PREFIX", Audio607852_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.dev781143.app1047138.extra.TITLE", title);
                }
                Intent loadIntent = Audio607852_PlaylistManager.createLoadIntent(this, "Audio607852_playlist.json");
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                if (playIntent != null) {
                    // The bound cache service is called directly when present; otherwise the same
                    // request goes out as a DOWNLOAD intent with the play intent as an extra.
                    if (cacheService != null) {
                        cacheService.startDownload(audioItem.uri, false, true, playIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev781143.app1047138.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;

            case 12:
                if (playlist == null) break;
                audioItem = playlist.getItem(id);
                if (audioItem == null) break;
                // Download without playing, only for downloadable tracks that are not live
                // streams.
                if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev781143.app1047138.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one nothing is sent.
                if ((playlist == null) || (cacheService == null)) break;
                audioItem = playlist.getItem(id);
                if (audioItem == null) break;
                cacheService.cancelDownload(audioItem.uri);
                break;

            case 14:
            case 15:
                // Both groups play the chosen track the same way as a list click.
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause is sent only when the service plays this list and is on this exact track,
                // so a menu on another row does nothing.
                if ((audioService == null) || (playlist == null)) break;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop follows the same rule as pause: only for the track the service is on in
                // this list.
                if ((audioService == null) || (playlist == null)) break;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Rewinds: seeks the service to 0 when this track is the one playing, and resets
                // its saved cache progress when the cache is bound; the list redraws when either
                // happened.
                if ((audioService == null) || (playlist == null)) break;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(id), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getItemUri(id), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                break;

            case 19:
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when none is bound.
                if (playlist == null) break;
                audioItem = playlist.getItem(id);
                if (audioItem == null) break;
                if (cacheService != null) {
                    cacheService.deleteCachedFile(audioItem.uri);
                } else {
                    intent = new Intent("com.mivorio.dev781143.app1047138.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentItem() != null && layoutManager != null) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            rc = true;
            break;

        case R.id.refresh:
            // Saves the scroll row first, since the expanded list is set up again through
            // refreshAdapter, which restores it.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            rc = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                rc = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                rc = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                rc = true;
            }
            break;

        case R.id.share:
        {
            Intent shareIntent;
            String description = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrlShareable()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeNowPlaying(playlist.getCurrentItem());
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            rc = true;
        }
        break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            rc = true;
            break;

        default:
            break;
        }
        if (!rc) {
            rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View sv = infoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Called when one of the action buttons is clicked
    @Override
    public void onClick(View v) {
        Intent audioServiceIntent;

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Hands the service this screen's list and starts from its current index, so a
                // track picked with prev or next while idle is the one played.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioServiceIntent.putExtra("com.mivorio.dev781143.app1047138.extra.TRACK_INDEX", trackIndex);
                    audioServiceIntent.putExtra("com.mivorio.dev781143.app1047138.extra.PLAYER_TYPE", 0);
                    startService(audioServiceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list the request goes to it; otherwise only the
                // list's current index moves and the rows redraw, with no playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences and showing a toast for the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, each with
                // its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Stores the pending request, then asks in a dialog: OK opens the system write settings screen
     * for this package with request code 50, while Cancel or dismissing drops the pending values.
     */
    private void requestWriteSettings(int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = pos;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev781143.app1047138"));
                    startActivityForResult(intent, 50);
                }
                break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                {
                    pendingRequestCode = -1;
                    pendingPermissionTrack = -1;
                }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(title, clickListener, cancelListener);
    }

    /**
     * Second step of setting a sound. With storage write already granted the sound is set at once
     * and the pending values cleared; otherwise a rationale dialog or the system request follows,
     * and onRequestPermissionsResult finishes with the same code.
     */
    private void requestStoragePermission(int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = pos;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // pendingRequestCode was set on entry, so the result comes back with
                            // the same sound code.
                            ActivityCompat.requestPermissions(Audio607852.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        }
                        break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingPermissionTrack = -1;
                        }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(title, clickListener, cancelListener);
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes map to RingtoneManager types as in onRequestPermissionsResult: 1 ringtone, 2
            // notification, 3 alarm.
            switch (requestCode) {
            case 3:
                setAsSound(pos, RingtoneManager.TYPE_ALARM);
                break;

            case 2:
                setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 1:
                setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                break;

            default:
            }
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: storage mounted, a list, a valid index, not a live stream, and a phone for
     * ringtones; the first failure shows a toast. Otherwise SetRingtoneService gets the item, the
     * asset folder and the RingtoneManager type.
     */
    private void setAsSound(int pos, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev781143.app1047138.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev781143.app1047138.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev781143.app1047138.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up once and then reused.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    // Called when an entry in the audio list is clicked
    @Override
    public final void onItemClick(int index) {
        // A negative index such as -1 has no row, so nothing plays.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the index on the local list first, then hands the service that list and the index.
     * Nothing is sent when the adapter has no item there or no service exists. titleView is
     * cleared so the next title update looks the view up again; the start intent doubles as the
     * bind intent when not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used by onStart and onStop to register and unregister the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio607852_activity_title);

        // The controls layout is inflated into the stub; if inflation yields no view the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, which the
            // lookups below rely on.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional; only those present in the layout get this activity as click
        // listener.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so row changes need no relayout of the
        // list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean needTrackInfo = false;
        // Restores the info dialog state; a fetch that was running also counts as needing track
        // info, which affects the maximum age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored right away so it shows before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra; refreshAdapter or the service
            // connection plays it later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // An expandable playlist is loaded by the playlist manager, any other one is built from the resources
        if (!Audio607852_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track type and file arrays; an expandable list
            // always keeps the refresh menu item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio607852_track_types, R.array.Audio607852_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A stored playlist file up to a day old is accepted. A maximum age of 0 is passed
                // while a track info dialog is being restored.
                long maxAge = (showingTrackInfo || needTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                Intent loadIntent = new Intent("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.action.LOAD", null, this, Audio607852_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME", "Audio607852_playlist.json");
                loadIntent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Builds the list at once from the four resource arrays, with the class name as
                // its id and the stored modes, then shows it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio607852/playlist_1047138_781143_607852";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio607852_track_files, R.array.Audio607852_track_titles, R.array.Audio607852_track_descriptions, R.array.Audio607852_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, so none is started; on a fresh start the flags are
            // recomputed, and an expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio607852_track_types, R.array.Audio607852_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio607852_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys act on the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        ContentAds.load();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady delivers a palette colour.
        applyToolbarTheme(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewBadHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Class names of the possible parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio607852_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * statusText mirrors the title so it can be saved and compared with the no-track text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Stops the flashing and leaves the time visible; without the time view the blinker keeps
     * running.
     */
    private void showCurrentTime() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the seek bar up if needed, then zeroes bar and text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * False for a null or empty name or with no cache service; otherwise the cache service maps
     * the name to a path.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Exactly one of play or pause shows; pause only when the service plays this list, e.g.
     * isPlaying true on another list still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing;
        if (isPlaying && isPlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Seeds the manager with a list built from the path, source, modes and id alone, then asks it
     * to fill that list from the four resource arrays and save to the JSON file. The refresh
     * progress shows until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio607852_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio607852/playlist_1047138_781143_607852";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio607852_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILES_RES_ID", R.array.Audio607852_track_files);
        intent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio607852_track_titles);
        intent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio607852_track_descriptions);
        intent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio607852_track_types);
        intent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME", "Audio607852_playlist.json");
        intent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio607852_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind is in progress, so the connection does not outlive the
        // visible screen.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks them up again in the current layout.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled before super so its result cannot open a dialog on a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and player state each time the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reloads the content ads on a restart, only for expandable lists.
        if (playlistExpandable) {
            ContentAds.reload();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Binds with a START intent; BIND_AUTO_CREATE creates the service if needed. Each receiver
        // is registered only while null, and onStop nulls them, so repeated starts do not register
        // twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev781143.app1047138.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1047138.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1047138.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1047138.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1047138.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1047138.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1047138.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev781143.app1047138.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current player state at once, before any broadcast arrives.
        refreshPlayerUi();
    }

    /**
     * When the service plays this list the bar is enabled, sized to the duration, positioned and
     * wired for seeking, the title refreshed, and the progress loop started while playing.
     * Otherwise all controls go back to the idle no-track display. Without a seek bar view nothing
     * happens.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int maxValue = audioService.getDuration();
                    seekBar.setMax(maxValue);
                    // The service's title replaces the current one only when the title view is
                    // unknown, nothing is stored, or it shows the no-track text, so an error
                    // message stays put.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    maxValue = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (maxValue != -1) {
                        text = TimeFormatter.format(maxValue);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        // Starts the one second progress loop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this list plays; setProgress
                        // calls from the loop arrive with fromUser false and are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String elapsed = TimeFormatter.format(progress);
                                setCurrentTimeText(elapsed);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }

            // Idle display: disabled bar, play button, zero times, no-track title, steady time,
            // and a redraw so no row stays marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the adapter on first use with this activity as both listeners, or points the
     * existing one at the new list, restores the saved scroll row, then runs a pending auto play
     * once.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio607852));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An auto play index plays when the service is stopped or paused on another list; a
            // paused same list or a playing service is left alone, and the index is reset either
            // way.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else {
                    if (audioService.isPaused()) {
                        if (!sameList) {
                            playTrack(autoPlayTrack);
                        }
                    }
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else {
                    if (audioService.isPaused()) {
                        if (!sameList) {
                            playTrack(0);
                        }
                    }
                }
            }
            // Cleared only when both a list and a service exist, so without a service the request
            // waits for the connection.
            pendingAutoPlay = false;
        }
    }

    /**
     * Hands the new list to the service while keeping its place. Callers assign playlist before
     * calling, so matches compares the service's list with the new one. A list that differs and is
     * not the same playlist leaves the service untouched; otherwise the state is copied and the
     * list handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // E.g. the service's index is 4 but its item 4 is not the current item: the
                    // current item is searched in the new list, by object then by uri; found at 6,
                    // index 6 becomes current. -1 from both searches leaves the new list's index
                    // as it was.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Formats the title with details in parentheses, e.g. title T, artist A, year Y gives T (A,
     * Y), album B alone gives T (B). A shareable uri follows after a space; with no title the uri
     * alone is used. The text always goes through the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.isUrlShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (infoView != null) {
                    TextView tv;
                    tv = (TextView) infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String newText;
                        // A missing or empty title gets the no-title text instead of an empty
                        // line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            newText = this.getString(R.string.track_has_no_title);
                        } else {
                            newText = trackInfoTitle;
                        }
                        tv.setText(newText);
                    }
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    tv = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    tv = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    tv = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    tv = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description
                            // text gives the view its full height.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams get an HtmlFetchTask unless their uri equals lastBadHtml, which shows
            // the info without resolved data. Asset tracks are read through an asset file
            // descriptor, joined to a non-empty assetFolder, e.g. folder a and file b.mp3 give
            // a/b.mp3; other tracks go to MetadataFetchTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                            @Override
                            public final void onPreExecuteAsync(String uri) {
                            }

                            @Override
                            public final void onPostExecuteAsync(String uri, ResolvedTrack resolvedTrack) {
                                // The uri check drops a late result once the dialog was cancelled
                                // or another track was requested.
                                if (pendingItem != null && pendingItem.uri != null && pendingItem.uri.equals(uri)) {
                                    showTrackInfo(item, resolvedTrack);
                                }
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ResolvedTrack.none());
                    return;
                }
                pendingItem = item;
                TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                    @Override
                    public final void onPreExecuteAsync(String uri) {
                    }

                    @Override
                    public final void onPostExecuteAsync(String uri, ResolvedTrack resolvedTrack) {
                        if (pendingItem != null && pendingItem.uri != null && pendingItem.uri.equals(uri)) {
                            showTrackInfo(item, resolvedTrack);
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetFetchTask assetTask = new AssetFetchTask(listener, item.uri);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.assetFolder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, ResolvedTrack.none());
                                    showingTrackInfo = true;
                                    showDialog(2);
                                    isNewBadHtml(item.uri);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                infoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending track the progress dialog is removed; the removal is posted because
            // the dialog is still being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            infoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface di) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Called from fetch listeners. It clears the task at once and posts the UI work to the main
     * thread: close the progress, fill the fields, reset the scroll, show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack resolvedTrack) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, resolvedTrack);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Forgets the finished fetch.
    void clearTrackInfoState() {
        infoTask = null;
        pendingItem = null;
    }

    // With the progress dialog gone, a new track's details are shown from their top.
    void hideTrackInfoProgress() {
        trackInfoScrollY = 0;
    }

    // The views of dialog 2 are bound in onPrepareDialog, which the following showDialog(2) runs.
    void updateTrackInfoLayout() {
    }

    /**
     * With a resolved track the title gains the stream's song title after a blank line, and
     * trackInfoShoutcast gets five lines: online or offline, current and unique listeners, peak,
     * maximum and bitrate. Otherwise only the title and description remain; artist, album and year
     * are always emptied, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ResolvedTrack resolvedTrack) {
        String status;
        if (resolvedTrack != null && resolvedTrack != ResolvedTrack.none()) {
            String eol = System.getProperty("line.separator");
            if (resolvedTrack.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + resolvedTrack.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            status = new StringBuilder()
                    .append(getString(resolvedTrack.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(resolvedTrack.currentListeners), Integer.valueOf(resolvedTrack.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(resolvedTrack.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(resolvedTrack.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(resolvedTrack.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * ALL_TRACKS and ONE_TRACK get the accent colour with their own icon; OFF returns early with
     * the plain repeat icon in iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color = iconColor;
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case OFF:
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the drawable and takes the accent colour; SEQUENTIAL sets the shuffle drawable
     * and the idle colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = iconColor;
            switch (shuffleMode) {
            case SHUFFLE:
                color = accentColor;
                break;
            case SEQUENTIAL:
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and stores it under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffles the local list when shuffle turns on, and the service's list only when its order
     * differs from the local one, so a shared or already matching list keeps the order this screen
     * shows. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the toast once and then only swaps its text, so fast taps replace the message
     * instead of stacking toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        // Sets the main layout, which holds the stub for the music controls and the list that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
