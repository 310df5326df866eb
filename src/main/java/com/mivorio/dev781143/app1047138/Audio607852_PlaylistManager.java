/*
 * An IntentService that loads, expands and saves playlists on a worker thread and announces each
 * outcome with local broadcasts. A load intent reads a playlist file through PlaylistLoader and
 * keeps it in a static field. An expand intent uses PlaylistBuilder to rebuild that stored
 * playlist with tracks from resource string arrays, and may save the result. A save intent writes
 * the stored playlist back to a file. Every step records a PlaylistStatus in SharedPreferences, so
 * other components can check progress through the static query methods, and a cancel intent is
 * acted on as soon as it arrives.
 */
package com.mivorio.dev781143.app1047138;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev781143.app1047138.Playlist.PlaylistBuilder;
import com.mivorio.dev781143.app1047138.Playlist.PlaylistLoader;
import com.mivorio.dev781143.app1047138.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio607852_PlaylistManager extends IntentService {
    /**
     * Broadcast actions reuse this prefix; extras use a separate prefix, so receivers should read
     * them through these constants rather than rebuild the key strings.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1047138.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PREFS_NAME = "com.mivorio.dev781143.app1047138.Audio607852.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so other components can read the result through getLoadedPlaylist; a successful load
     * or expand replaces it, and expand and save both work on whatever it holds at that moment.
     */
    private static Playlist  loadedPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread; once set, the cancelled flag is never cleared for this service
     * instance.
     */
    private volatile boolean   cancelled     = false;
    private volatile PlaylistStatus status      = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;
    private LocalBroadcastManager localBroadcastManager;

    public Audio607852_PlaylistManager()
    {
        super("Audio607852_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    
    /**
     * Counts EXPANDING as loading, so a caller asking this question also waits while tracks are
     * being added.
     */
    static boolean isLoading(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
	static boolean isExpanding(ContextWrapper context)
    {
		return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
	static boolean isSavingOrExpanding(ContextWrapper context)
    {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * Reads the status from preferences rather than from the field, so it works without a service
	 * instance; valueOf expects the stored text to be a constant name, which is what setStatus
	 * writes.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs !=null && prefs.contains(PREFS_KEY_STATUS)){
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
    
    static Playlist getLoadedPlaylist(){
    	return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist; an intent
     * without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio607852_PlaylistManager.class);
        // add extras to the intent
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens, is not cancelled or failed, and passes the
     * age check; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if(loader != null){
            try {
                long loadStartTime = System.currentTimeMillis();
                // The loader is kept in a field before opening so a cancel arriving through
                // onStartCommand or onDestroy can mark it CANCELLED while it runs.
                this.loader.open(this, filename);
                //check if the loading was cancelled or failed
                if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if(loader.isCancelled() || loader.hasFailed()) return playlist; 
                // Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms before the
                // start, the age exceeds the limit and the result is STALE; a timestamp later than
                // the start gives a negative age and is also treated as stale.
                long playlistAge = loadStartTime - loader.timestamp;
                if(maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }else{
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                	// AudioService is told about the new playlist before the caller stores it in
                	// loadedPlaylist and broadcasts it.
                	AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch(FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Setting the loader state directly is the way a load is cancelled here; the
                // builder has its own cancel method.
                if(loader != null) loader.state = LoaderState.CANCELLED;
                if(builder != null) builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save also stores its PlaylistLoader in the loader field, so the SAVING check keeps a
        // save from being cancelled when the service is destroyed.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())){
            loader.state = LoaderState.CANCELLED;
        }
        if(builder != null && (builder.isPending() || builder.isRunning())){
            builder.cancel();
        }
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the playlist may be at most one day old.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    boolean didLoaderAbort = loader != null && loader.isCancelled();
                    boolean didBuilderAbort = builder != null && builder.isCancelled();
                    // Cancellation is checked before the null result, so a cancelled load always
                    // sends the error broadcast with CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
                    if((cancelled || didLoaderAbort || didBuilderAbort)) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }else if(playlist == null){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, as set inside loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }else {
                        if(playlist != null){
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }else {
                    // A null or empty filename is reported as a loading error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs a playlist already loaded; without one it falls through to
                // ERROR_EXPANDING with no playlist id.
                Playlist parentPlaylist = loadedPlaylist;
                String parentPlaylistId = null;
                if(parentPlaylist != null) {
                    parentPlaylistId = parentPlaylist.id;
                    // A missing resource id extra defaults to 0, and getStringArray is then called
                    // with that id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving can still be requested;
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any work starts, so a cancel that arrived while an earlier
                    // intent was running stops this expansion right away.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                        return;
                    }else if(parentPlaylist != null){
                        Resources res = getResources();
                        if(res != null){
                            // prepare the PlaylistBuilder
                        	builder = new PlaylistBuilder(parentPlaylist.id, parentPlaylist.name);
                            if(builder != null) {
                                // load the Resources
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // expand the Playlist
                                builder.description = parentPlaylist.description;
                                builder.artist = parentPlaylist.artist;
                                builder.album = parentPlaylist.album;
                                builder.artwork = parentPlaylist.artwork;
                                builder.path = parentPlaylist.assetFolder;
                                 // The four arrays are passed together; addTracks receives them in
                                 // this order: files, titles, descriptions, track types.
                                 playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // the builder may have been cancelled while expanding
                    boolean wasCancelled = builder != null && builder.isCancelled();
                    if(wasCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    }else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                    	// AudioService gets the expanded playlist, before loadedPlaylist is replaced
                    	// by it.
                    	AudioService.onPlaylistExpanded(playlist);
                    	
                        Intent broadcastIntent = new Intent();
                        if(playlist != null){
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs inline on this worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding){
                            savePlaylist(playlist, filename);
                        }
                    }else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    }
                }else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently stored; if nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it only records ERROR_SAVING
     * and broadcasts the error.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if(playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // A PlaylistLoader built around the playlist does the writing, and storing it in the
            // loader field is what the SAVING check in onDestroy relies on.
            loader = new PlaylistLoader(playlist);
            if(loader != null){
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                }catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * Updates the field for this instance and the preference for other components; commit writes
	 * synchronously, so the stored status is current before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

    /**
     * Each error broadcast carries the current status name; the filename and playlist id are added
     * only when known, so receivers must allow either one to be absent.
     */
    private void broadcastError(String filename, String parentPlaylistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null){
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(parentPlaylistId != null){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, parentPlaylistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    


}
