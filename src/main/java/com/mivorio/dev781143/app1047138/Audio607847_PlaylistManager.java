/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread,
 * choosing the work by intent action. Each step writes a PlaylistStatus to a volatile field and,
 * by name, to private shared preferences under "STATUS", so the static isLoading, isSaving and
 * isExpanding queries can read progress from any context. Results go out as local broadcasts:
 * loaded, expanded, saved, not loaded or error. Successful loads and expansions also replace the
 * static currentPlaylist and notify AudioService. CANCEL intents are acted on in onStartCommand on
 * the main thread, which marks the running loader or expander cancelled before the worker checks
 * them.
 */
package com.mivorio.dev781143.app1047138;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists in the background and reports
 * the outcome through local broadcasts. The current status is also kept in shared preferences.
 */
public class Audio607847_PlaylistManager extends IntentService {
    /**
     * The last status set; error and not-loaded broadcasts send its name, so it must be set before
     * they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent; load and expand requests test it after their work.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives service instances; SAVE and EXPAND read it as their input, and
     * successful loads and expansions overwrite it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Created in onCreate; LocalBroadcastManager delivers only to receivers registered within this
     * app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public static String getActionPrefix() {
        return "com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager.";
    }

    public Audio607847_PlaylistManager() {
        super("Audio607847_PlaylistManager");
    }

    /**
     * The intent names this class explicitly, so it is delivered to this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager.action.LOAD", null, context, Audio607847_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check. An intent without this extra defaults to
        // one day.
        loadIntent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * With maxage > 0, a playlist whose timestamp is older than maxage, or lies in the future, is
     * rejected as STALE. Example: maxage of one day and a timestamp two days old gives STALE and
     * null. On success, status becomes FRESH and AudioService is told before the caller
     * broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxage) {

        // If the loader is cancelled, null is returned and the status is left as it was; if it has
        // failed, the status is ERROR_LOADING.
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                // The age is measured from the time taken before open, against the timestamp
                // available once open has run.
                this.loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxage > 0L) {
                        if (age < 0 || age > maxage) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     * Otherwise a new loader wrapping the playlist replaces the field while the status is SAVING,
     * which keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the status is stored before the next step runs.
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Only non-null extras are added; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True while expanding as well as while loading; isSaving likewise counts EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN if nothing is stored; the stored string must be a PlaylistStatus name, which
     * setStatus ensures by writing name().
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running, while any running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING) // don't cancel a save in progress
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent == null)
            return;

        String action = intent.getAction();

        if ("com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME");
            // An intent without the extra uses one day as its maximum age.
            long maxage = intent.getLongExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxage);

            // Cancellation is checked after loading and takes precedence over the result, so a
            // loaded playlist is then not broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result without cancellation is reported as PLAYLIST_NOT_LOADED, carrying the
            // status loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist != null) {
                // success
                broadcastLoadedPlaylist(playlist, filename);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if ("com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion starts from currentPlaylist; without it, the request ends with
            // ERROR_EXPANDING and an error broadcast without extras.
            Playlist originalPlaylist = currentPlaylist;
            int fileListID = 0;
            int titleListID = 0;
            int descListID = 0;
            int trackTypeListID = 0;
            boolean saveAfterExpanding = false;
            String filename = "";
            String playlistId = "";
            if (originalPlaylist != null) {
                playlistId = originalPlaylist.id;
                // Resource ids of the four string arrays; a missing extra gives 0.
                fileListID = intent.getIntExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILES_RES_ID", 0);
                titleListID = intent.getIntExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.TITLES_RES_ID", 0);
                descListID = intent.getIntExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypeListID = intent.getIntExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME");
                // A null filename also reaches this line and reads the flag; savePlaylist then
                // reports ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // A cancel that arrived before the build starts ends the request here.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            } else if (originalPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The builder copies id, name, timestamp, order, category, settings and asset
                    // folder from the original, then adds the tracks from the arrays.
                    expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                    if (expander != null) {
                        // Each id must name a string array resource; getStringArray throws for an
                        // unknown id, such as the default 0.
                        String[] files = resources.getStringArray(fileListID);
                        String[] titles = resources.getStringArray(titleListID);
                        String[] descs = resources.getStringArray(descListID);
                        String[] trackTypes = resources.getStringArray(trackTypeListID);
                        expander.timestamp = originalPlaylist.timestamp;
                        expander.order = originalPlaylist.order;
                        expander.category = originalPlaylist.category;
                        expander.settings = originalPlaylist.settings;
                        expander.path = originalPlaylist.assetFolder;
                        playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                    }
                }
            }

            // This catches a cancel that arrived while the builder was running.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Order on success: status EXPANDED, AudioService, the broadcast that also replaces
            // currentPlaylist, and then the optional save, which moves the status on to SAVING and
            // then SAVED or ERROR_SAVING.
            if (playlist != null) {
                // success
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, as receivers do through currentPlaylist.
                AudioService.onPlaylistExpanded(playlist);
                broadcastExpandedPlaylist(playlist);
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // SAVE writes whatever currentPlaylist holds when the request is handled.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
        } else if ("com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager.action.CANCEL".equals(action)) {
            ; // nothing to do here; cancelling is handled in onStartCommand
        }
    }

    /**
     * currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist see the
     * loaded playlist.
     */
    private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio607847_PlaylistManager.currentPlaylist = playlist;

            broadcastIntent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio607847_PlaylistManager.currentPlaylist = playlist;

            broadcastIntent.putExtra("com.mivorio.dev781143.app1047138.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL reaches
     * the loader or expander while the worker is still busy. The CANCEL intent is still passed to
     * super and later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev781143.app1047138.Audio607847.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    this.expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
