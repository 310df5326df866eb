/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a saved playlist into the static
 * loadedPlaylist. EXPAND rebuilds that playlist with tracks from string-array resources and
 * replaces it, and SAVE writes it out, so EXPAND and SAVE act on whatever the last successful load
 * or expand left there. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can answer from any
 * context. CANCEL is handled on the main thread in onStartCommand, which flags the job and cancels
 * the loader or expander the worker is using.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio607851_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance: the IntentService stops itself once its queue
	 * empties, and a later EXPAND or SAVE still finds the playlist here.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are written from onStartCommand and onDestroy on the main thread and read on the
	 * worker thread, hence volatile. loader and expander hold whichever object is working at the
	 * moment, so a cancel can reach it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and the NOT_LOADED
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * CANCEL is acted on in onStartCommand; the other three actions are handled in onHandleIntent.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.action.";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
	 */
	static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * Preference file and key where setStatus stores the status name and readStatus parses it
	 * back.
	 */
	static final String SHARED_PREFS_NAME = "com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager";
	static final String STATUS_KEY = "STATUS";
	
	static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev781143.app1047138.PlaylistManager.extra.PLAYLIST_ID";
	static final String STATUS_EXTRA = "com.mivorio.dev781143.app1047138.PlaylistManager.extra.STATUS";
	static final String FILENAME_EXTRA = "com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME";
	static final String FILES_RES_ID_EXTRA = "com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev781143.app1047138.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev781143.app1047138.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev781143.app1047138.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev781143.app1047138.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum file age in milliseconds. Zero or a negative value turns off the age check in
	 * loadPlaylist, and a missing extra defaults to one day.
	 */
	static final String MAX_AGE_EXTRA = "com.mivorio.dev781143.app1047138.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The max age of 0 means a file of any age is accepted.
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
			null, ctx, Audio607851_PlaylistManager.class);
		
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		
		return intent;
	}
	
	public Audio607851_PlaylistManager() {
		super("Audio607851_PlaylistManager");
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev781143.app1047138.Audio607851.PlaylistManager.";
	}
	
	/**
	 * Returns the read playlist, or null when the load was cancelled, failed, was too old, was
	 * missing or could not be read. Only a plain cancellation leaves the status unchanged. The new
	 * loader is stored in the field before open, so onStartCommand or onDestroy can mark it
	 * cancelled while it works.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				// open can end cancelled without throwing. The status is then left as it
				// was, and the caller checks loader.isCancelled(). A failure is ERROR_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Example: with maxAgeMillis 86,400,000 (one day) and a stored timestamp
				// 90,000,000 ms before now, difference is 90,000,000, which exceeds the limit, so
				// the result is STALE. A timestamp in the future gives a negative difference and
				// is also STALE.
				long difference = (now - loader.timestamp);
				
				if((maxAgeMillis > 0) && 
					((difference < 0) || (difference > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					
					playlist = null;
				}
				else {
					// read can throw IOException, which the catch below turns into ERROR_LOADING.
					playlist = loader.read(this);
					
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores or
					// broadcasts it, and even if a cancel is detected afterwards.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return playlist;
	}
	
	/**
	 * Replaces the playlist that EXPAND and SAVE use; onHandleIntent also calls it after a
	 * successful LOAD or EXPAND.
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader that wraps it, then broadcasts SAVED with the
	 * filename, or sends an error broadcast with ERROR_SAVING. A null playlist, or a null or empty
	 * filename, skips the write and goes straight to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// SAVING is set before the loader field is replaced; onDestroy skips cancelling the
			// loader while saving, so this write is left to finish.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				success = true;
			}
			catch(IOException e) {
				e.printStackTrace();
				success = false;
			}
		}
		
		if(success) {
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			intent.putExtra(FILENAME_EXTRA, filename);
			broadcastManager.sendBroadcast(intent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/**
	 * Updates the field and commits the name to shared preferences synchronously, so a readStatus
	 * call right afterwards sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			
			if(editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status, so each caller sets the failing status first. Filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(STATUS_EXTRA, status.name());
		
		if(filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		
		if(playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * With no stored value this returns UNKNOWN. It is static and takes any ContextWrapper, so an
	 * Activity can query the status without holding the service.
	 */
	private static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		if(sharedPrefs != null) {
			if(sharedPrefs.contains(STATUS_KEY)) {
				String statusName = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here because every handler in onHandleIntent sends its result through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active loader is marked cancelled unless a save is under way. An active expander is
		// cancelled in every case.
		if((status != PlaylistStatus.SAVING) &&
			(loader != null) && 
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if((expander != null) &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				String filename;
				
				// Stored before anything else, so isLoading reports true for the whole load,
				// including the empty-filename check.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
				
				if((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// This local shadows the static field; the static is updated only in the
					// success branch below.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// A cancel takes precedence over the result: a playlist read before the cancel
					// arrived is dropped, and CANCELLED_LOADING is reported.
					if(cancelled || 
						((loader != null) && (loader.isCancelled())) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(loadedPlaylist != null) {
						if(loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio607851_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);						
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				// Set first, so isLoading, isExpanding and isSaving all report true while the
				// rebuild runs.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand = Audio607851_PlaylistManager.getLoadedPlaylist();
				String playlistId = null;
				
				Playlist expandedPlaylist = null;
				
				if(playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					
					// These are parallel string arrays, one entry per track. The caller must
					// supply all four ids, since 0 names no resource.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					boolean saveAfterExpanding = false;
					
					// A save is requested only when SAVE_AFTER_EXPANDING is set and the filename
					// is not the empty string.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if(playlistToExpand != null) {
						Resources resources = getResources();
						
						if(resources != null) {
							// The builder keeps the loaded playlist's id and name, and below it
							// takes the metadata; assetFolder becomes the builder's path.
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expander.path = playlistToExpand.assetFolder;
								
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that landed during build takes precedence over any playlist it
					// produced.
					if((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told first; then loadedPlaylist is replaced and EXPANDED
						// is broadcast with the id.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio607851_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
						// so EXPANDED is not the final stored status.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// Saves whatever LOAD or EXPAND last stored. If nothing is stored, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				Playlist playlistToSave = Audio607851_PlaylistManager.getLoadedPlaylist();
				
				savePlaylist(playlistToSave, filename);
			}
		}
	}
}
