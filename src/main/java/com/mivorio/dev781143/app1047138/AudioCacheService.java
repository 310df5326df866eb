/*
 * Keeps an in-memory map of cached audio items for one current cache file and coordinates the
 * separate loader, saver, downloader and updater services through local broadcasts. Requests
 * arrive through the AudioCacheManager methods or onStartCommand actions, and each is turned into
 * an intent that starts a worker service. Four inner receivers handle the workers' result
 * broadcasts: they update the map, the pending-download set and the counters, then rebroadcast
 * AudioCache events. Maps are kept in a static registry keyed by file name, so a loaded or merged
 * file can be adopted by name. The activeDownloads counter keeps the service in the foreground
 * while requests are outstanding; when it drops to zero, unsaved changes are saved and the
 * notification is removed.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the AudioCacheManager operations. Item queries go to the current map in `cache`, and
 * download, delete, save and load requests go to worker services.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * The four receivers are created and registered in onCreate only when null, and are
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose map is in `cache`, or empty before the first changeFile. It is
     * sent as AUDIO_CACHE_FILENAME with each download, and FileDownloaderReceiver compares it
     * against that extra to decide whether a result belongs to this map.
     */
    private String currentFile = "";
    /**
     * File whose save is in progress. startSave will not start a second save for the same name,
     * and the saver receiver ignores results for any other name and clears this field once a
     * result arrives.
     */
    private String savingFile;
    /**
     * File whose ordinary load is in progress. Loader CANCELLED, FILE_NOT_FOUND and ERROR results
     * are acted on only when their name matches this field; merge loads started by mergeCache do
     * not set it.
     */
    private String loadingFile;
    /**
     * A file name to load once the current save ends. It is cleared whenever that file is loaded.
     */
    private String queuedFile = "";
    /**
     * Wall-clock milliseconds of the last SAVED result from the saver.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last status change, load or merge. hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * URLs whose downloads this service is tracking. The set is created lazily by trackPending and
     * set back to null once empty, so every reader checks for null first.
     */
    private Set<String> pendingFiles;
    /**
     * Count of outstanding download requests. startDownload increments it before any checks, and
     * every finishing path decrements it and clamps it at zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update only changes the text and progress bar of the
     * same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate. Every event this service sends or listens for goes through it, so events
     * stay within the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static registry of maps by cache file name, shared by all service instances and created on
     * first registration. ConcurrentHashMap rejects null values, which is why registerCache turns
     * a null map into a removal.
     */
    private static Map<String, AudioCacheMap> sharedCaches;
    /**
     * Publishes a map under a file name, or removes the entry when the map is null. Null or empty
     * names are ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (sharedCaches == null) {
                sharedCaches = new ConcurrentHashMap<>();
            }
            if (sharedCaches != null) {
                if (cache != null) {
                    sharedCaches.put(filename, cache);
                } else {
                    sharedCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, when nothing has been registered yet, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (sharedCaches != null) {
                return sharedCaches.get(filename);
            }
        }
        return null;
    }

    /**
     * Given to every map this service creates or adopts, so the map's delete outcomes become
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener cacheCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created when the instance is constructed; onCreate keeps this map unless it is null or
     * AudioCacheMap.EMPTY, then attaches the status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheCallback);

    /**
     * Runs when downloads drain to zero and in onDestroy. For example, with lastChangeTime 5000
     * and lastSaveTime 4000 it saves currentFile; once the saver reports SAVED, lastSaveTime moves
     * past 5000 and later calls do nothing until the next change.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Stores "notfound_<name>" = true in the service's private preferences. mergeCache reads this
     * flag and skips names that carry it. apply() writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver as a foreground service. A save
     * for the same name already in progress is not restarted. A different name replaces
     * savingFile, so saver results for the earlier name are then ignored.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFile)) {
                Context context = this;
                Intent intent = new Intent(context, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(context, intent);
            }
        }
    }

    /**
     * If the registry already has a map for the file, it is reused and its listeners are rewired
     * to this service. Otherwise a fresh map is registered and the loader is started.
     * currentFile changes in both cases.
     */
    private void selectFile(String filename, boolean mergePrevious) {
        // With mergePrevious set, the old map's items are merged into the map that becomes
        // current, whether that map is newly created or taken from the registry.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(cacheCallback);
            cache.statusListener = cacheStatusListener;
            if (mergePrevious && previous != null) {
                cache.merge(previous);
            }
            registerCache(filename, cache);
            // When the loader reports LOADED for this name, the loader receiver calls selectFile
            // again. By then the name is registered, so it adopts whatever map is registered
            // there, merging `cache` into it only if it is a different object.
            loadFile(filename);
        } else {
            newCache.deleteListener = cacheCallback;
            newCache.statusListener = cacheStatusListener;
            if (mergePrevious && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Updated after the map switch, so downloads started from here on are tagged with the new
        // name.
        currentFile = filename;
    }

    /**
     * Handles loader results. The MERGE_AND_DELETE extra marks results of mergeCache requests, as
     * opposed to ordinary loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev781143.app1047138.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev781143.app1047138.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // Merge path, taken only for a file other than the current one. The
                        // current map's items are merged into the loaded map, that map becomes
                        // `cache` and is registered under currentFile, and then the source file,
                        // its registry entry and its future merges are removed. For example, with
                        // current "a" and merged "b", b's map gains a's items and becomes the map
                        // of "a", and file "b" is deleted.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteListener = cacheCallback;
                                newCache.statusListener = cacheStatusListener;
                                if (newCache != cache && cache != null) {
                                    newCache.merge(cache);
                                }
                                cache = newCache;
                                registerCache(currentFile, cache);
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The outcome of deleting the merged source file is not acted
                                    // on.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                // Flags the source file so mergeCache will not try to merge it
                                // again.
                                markNotFound(AudioCacheService.this, filename);
                                if (sharedCaches != null) {
                                    if (filename.length() > 0) {
                                        sharedCaches.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Counts as a change, so the next saveIfChanged writes the merged map
                            // into the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // An ordinary load is adopted only if it is still the current file; a
                        // LOADED result for a file the user has switched away from is ignored.
                        if (filename.equals(currentFile)) {
                            selectFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1047138.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FILENAME");
                // Loader cancellations matter only for the file currently being loaded.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev781143.app1047138.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev781143.app1047138.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so it is not requested again. A missing
                // ordinary load is reported as a generic cache error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastCacheError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev781143.app1047138.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev781143.app1047138.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are not reported.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastCacheError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles saver results for savingFile only. All three outcomes clear savingFile and then load
     * queuedFile if it is set, but only SAVED updates lastSaveTime and sends the AudioCache SAVED
     * event.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev781143.app1047138.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped when the result is received, so hasUnsavedChanges stays false until
                    // the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev781143.app1047138.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev781143.app1047138.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev781143.app1047138.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev781143.app1047138.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCacheError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader results. A result counts as this map's own (personalIntent) when it was
     * tagged with the current file name. Otherwise it is acted on only if the current map already
     * has an item for that URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.AUDIO_CACHE_FILENAME");
            final boolean personalIntent = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));
            // A download seen starting is tracked as pending even if another component requested
            // it, provided it concerns this map.
            if ("com.mivorio.dev781143.app1047138.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String constUrl = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI");
                if (constUrl != null && constUrl.length() > 0) {
                    if (personalIntent || cache.hasItem(constUrl)) {
                        final String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.TO_PATH");
                        cache.setStatus(constUrl, CacheItem.Status.DOWNLOADING);
                        trackPending(constUrl);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev781143.app1047138.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI", constUrl);
                        downloadingIntent.putExtra("com.mivorio.dev781143.app1047138.extra.TO_PATH", filename);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // This is a new if rather than an else-if, but the actions are distinct, so at most
            // one branch of the two chains runs.
            if ("com.mivorio.dev781143.app1047138.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String constUrl = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI");
                if (constUrl != null && constUrl.length() > 0) {
                    if (personalIntent || cache.hasItem(constUrl)) {
                        final String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.TO_PATH");
                        // The item is marked downloaded before the status change, so listeners
                        // notified by setStatus see the item already downloaded.
                        cache.setDownloaded(constUrl, true);
                        cache.setStatus(constUrl, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY", false);
                        // The optional PendingIntent lets the requester start playback once the
                        // file is ready. A cancelled PendingIntent is ignored.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the URL is removed from pendingFiles, which would make
                        // isPending false. Downloads tagged with the current file count even if
                        // they were never tracked.
                        boolean wasPending = personalIntent || isPending(constUrl);
                        if (pendingFiles != null) {
                            pendingFiles.remove(constUrl);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;  // Release the empty set object
                            }
                        }
                        broadcastDownloaded(constUrl, filename);
                        // For example, with two downloads outstanding, the first DOWNLOADED takes
                        // the count from 2 to 1 and nothing else happens; the second takes it to
                        // 0, saves any changes and leaves the foreground.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The result was tagged with another cache file name. AudioCacheUpdater is
                    // started with every original extra plus the file, key and path, so that
                    // file's map can record the download. Results tagged with an empty name are
                    // not forwarded. This also runs when the current map has the item, so both
                    // maps are updated.
                    if (!personalIntent) {
                        // Let the cache file that requested the download record it
                        final String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                constUrl != null && !constUrl.isEmpty() &&
                                filename != null && !filename.isEmpty()) {
                            Intent serviceIntent = new Intent(AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            serviceIntent.setAction("com.mivorio.dev781143.app1047138.AudioCacheUpdater.action.SET_DOWNLOADED");
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.mivorio.dev781143.app1047138.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            serviceIntent.putExtra("com.mivorio.dev781143.app1047138.extra.KEY", constUrl);
                            serviceIntent.putExtra("com.mivorio.dev781143.app1047138.extra.PATH", filename);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1047138.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String constUrl = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI");
                if (constUrl != null && constUrl.length() > 0) {
                    if (personalIntent || cache.hasItem(constUrl)) {
                        long bytes = intent.getLongExtra("com.mivorio.dev781143.app1047138.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev781143.app1047138.extra.TOTAL_BYTES", 0L);
                        String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.TO_PATH");
                        String ticker = "";
                        if (filename != null) {
                            int i = filename.lastIndexOf('/');
                            if (i < 0) {
                                i = filename.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                i++;
                                ticker = filename.substring(i);
                            } else {
                                ticker = filename;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(ticker)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        // Uses the same id as startForeground, so it updates the foreground
                        // notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev781143.app1047138.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancellation changes only the item status and the pending bookkeeping. The
                // STATUS_CHANGE broadcast from the status listener is the only event sent.
                final String constUrl = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI");
                if (constUrl != null && constUrl.length() > 0) {
                    if (personalIntent || cache.hasItem(constUrl)) {
                        cache.setStatus(constUrl, CacheItem.Status.CANCELLED);
                        if (personalIntent || isPending(constUrl)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(constUrl);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;  // Release the empty set object
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1047138.FileDownloader.broadcast.ERROR".equals(action)) {
                final String constUrl = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI");
                if (constUrl != null && constUrl.length() > 0) {
                    if (personalIntent || cache.hasItem(constUrl)) {
                        cache.setStatus(constUrl, CacheItem.Status.ERROR);
                        // The downloader's message, when present, goes out in the FILE extra;
                        // otherwise the error carries an empty FILE.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev781143.app1047138.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev781143.app1047138.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastCacheError();
                        }
                        if (personalIntent || isPending(constUrl)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(constUrl);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;  // Release the empty set object
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which report by KEY (the URL) and PATH. SAVED always
     * broadcasts DOWNLOADED and fires the autoplay intent if one was given. All three outcomes
     * release the pending count only for URLs this service was tracking.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean wasPending;
            if ("com.mivorio.dev781143.app1047138.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String constUrl = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.KEY");
                if (constUrl != null && constUrl.length() > 0) {
                    final String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Unlike in FileDownloaderReceiver, being tagged with the current file does
                    // not count here; only membership in pendingFiles does.
                    wasPending = isPending(constUrl);
                    if (wasPending) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(constUrl);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;  // Release the empty set object
                            }
                        }
                        broadcastDownloaded(constUrl, filename);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(constUrl, filename);
                    }
                }
            } else if ("com.mivorio.dev781143.app1047138.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String constUrl = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.KEY");
                if (constUrl != null && constUrl.length() > 0) {
                    wasPending = isPending(constUrl);
                    if (wasPending) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(constUrl);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;  // Release the empty set object
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1047138.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String constUrl = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.KEY");
                if (constUrl != null && constUrl.length() > 0) {
                    wasPending = isPending(constUrl);
                    if (wasPending) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(constUrl);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;  // Release the empty set object
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Optional outer listener, called after the broadcast whenever it is set.
     */
    private AudioCacheManager.StatusListener statusListener;
    /**
     * Attached to each map that becomes current. Every status change marks the map as changed and
     * broadcasts STATUS_CHANGE with the status name and the URL.
     */
    private AudioCacheManager.StatusListener cacheStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String constUrl, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev781143.app1047138.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev781143.app1047138.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev781143.app1047138.extra.FILE", constUrl);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(constUrl, status);
            }
        }
    };

    private boolean hasUnsavedChanges() {
        // Strictly greater, so a change stamped in the same millisecond as the save counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Channel "audio_cache" is the one onCreate creates on API 26 and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /*
        Cache operations
     */

    final boolean isPending(String constUrl) {
        // A null URL or a null set (no downloads being tracked) both give false.
        if (pendingFiles != null && constUrl != null) {
            return pendingFiles.contains(constUrl);
        }
        else {
            return false;
        }
    }

    @Override
    public final void setItemStatus(String constUrl, CacheItem.Status status) {
        // The item methods below do nothing or return a fallback once onDestroy has cleared
        // `cache`.
        if (cache != null) {
            cache.setStatus(constUrl, status);
        }
    }

    @Override
    public final void setItemProgress(String constUrl, int percentComplete) {
        if (cache != null) {
            cache.setProgress(constUrl, percentComplete);
        }
    }

    @Override
    public final void setItemStale(String constUrl, boolean stale) {
        if (cache != null) {
            // Passes `stale` straight through as the map's downloaded flag.
            cache.setDownloaded(constUrl, stale);
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // With no map, callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String constUrl) {
        if (cache != null) {
            return cache.isCached(constUrl);
        }
        return false;
    }

    @Override
    public final String getItemPath(String constUrl) {
        if (cache != null) {
            return cache.getPath(constUrl);
        }
        // Empty string when there is no map.
        return "";
    }

    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Starts AudioCacheLoader as a plain service unless the same name is already loading.
     * loadingFile is set before the start so the loader's results can be matched to it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                // A queued request for this same file is satisfied by this load.
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    @Override
    public final void mergeCache(String filename) {
        // Files flagged by markNotFound, and the current file itself, are never merged. The result
        // arrives in the merge path of AudioCacheLoaderReceiver.
        if (filename.length() > 0) {
            boolean missing = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPrefs != null) {
                    if (sharedPrefs.getBoolean("notfound_" + filename, false)) {
                        missing = true;
                    }
                }
            }
            if (!missing && !filename.equals(currentFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean download(String constUrl) {
        // Plain download: the cached copy is reused if present, with no autoplay.
        return startDownload(constUrl, false, false, null);
    }

    private void trackPending(String constUrl) {
        // Lazily creates the set that the finishing paths release when it becomes empty.
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(constUrl);
    }

    @Override
    public final boolean startDownload(String constUrl, boolean overwriteCache, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URL already in flight is not counted again; the call reports success.
        if (isPending(constUrl)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counted and moved to the foreground before any checks, so every later path must either
        // track the URL as pending or call endStartedDownload.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && constUrl != null && constUrl.length() > 0) {
            // Reused only if the map says it is cached and the file still exists. A cached entry
            // whose file is gone falls through to a new download.
            if (!overwriteCache && cache.isCached(constUrl)) {
                String filename = cache.getPath(constUrl);
                File file = new File(filename);
                if (file.exists()) {
                    cache.setStatus(constUrl, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev781143.app1047138.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI", constUrl);
                    intent.putExtra("com.mivorio.dev781143.app1047138.extra.TO_PATH", filename);
                    broadcastManager.sendBroadcast(intent);
                    endStartedDownload();
                    return true;
                }
            }
            // With no connectivity, or with a null map or empty URL, the request is undone and
            // false is returned.
            if (ConnectivityChecker.isAvailable()) {
                cache.setStatus(constUrl, CacheItem.Status.QUEUED);
                File file = new File(cache.getDirectory());
                // Makes sure the cache directory exists before the downloader writes into it; the
                // result of mkdirs is not checked.
                file.mkdirs();
                final String filename = cache.generateFilename(constUrl);
                // Records the generated name first, so getPath below returns the new target path.
                cache.setFilename(constUrl, filename);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI", constUrl);
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.TO_PATH", cache.getPath(constUrl));
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY", autoPlay);
                // Tags the request with the current file so the result can be matched as this
                // map's own.
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // overwriteCache only affects the cache check above; the downloader always
                // receives false here.
                intent.putExtra("com.mivorio.dev781143.app1047138.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev781143.app1047138.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                trackPending(constUrl);
                return true;
            }
        }
        endStartedDownload();
        return false;
    }

    // Takes back what startDownload did before its checks, for a request that starts no download.
    private void endStartedDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public final void cancelDownload(String constUrl) {
        if (cache != null) {
            if (constUrl != null && constUrl.length() > 0) {
                CacheItem.Status status = cache.getStatus(constUrl);
                if (status == CacheItem.Status.QUEUED ||
                        status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev781143.app1047138.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI", constUrl);
                    intent.putExtra("com.mivorio.dev781143.app1047138.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev781143.app1047138.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(String constUrl) {
        if (cache != null && constUrl != null && constUrl.length() > 0) {
            if (ConnectivityChecker.isAvailable()) {
                if (cache.isCached(constUrl)) {
                    final String filename = cache.getPath(constUrl);
                    if (filename != null && filename.length() > 0) {
                        File file = new File(filename);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean deleted) {
                                    if (deleted) {
                                        cache.setDownloaded(constUrl, false);
                                        cache.setStatus(constUrl, CacheItem.Status.READY);
                                        broadcastDeleted(constUrl, filename);
                                    }
                                    else {
                                        broadcastFileError(constUrl, getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            }).execute(filename);
                            return true;
                        }
                        cache.setDownloaded(constUrl, false);
                        cache.setStatus(constUrl, CacheItem.Status.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void changeFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    selectFile(filename, true);
                    return;
                }
                registerCache(currentFile, cache);
                saveCache(currentFile);
            }
            selectFile(filename, false);
        }
    }

    /*
        Overridden methods
     */

    @Override
    public void onCreate() {
        // The service is created for the first time.
        super.onCreate();

        // These are set up before any receiver is registered or any map is used, because the
        // receivers and startDownload depend on them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        AudioCacheMap.init(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and later the "audio_cache" channel must exist before the foreground
        // notification can be shown. It is created at low importance, hidden on the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create foreground process notification channel
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create an empty cache buffer to start with
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheCallback);
        }
        // The status listener is attached to whichever map is kept, so changes are stamped and
        // broadcast from the start.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered once, for its worker's broadcast actions with
        // CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1047138.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev781143.app1047138.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev781143.app1047138.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev781143.app1047138.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1047138.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1047138.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1047138.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1047138.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // With no saver receiver before this point, no earlier save result could arrive,
                // so savingFile starts empty.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1047138.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev781143.app1047138.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev781143.app1047138.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1047138.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, loadingFile starts empty when the loader receiver is first registered.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1047138.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1047138.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1047138.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        String action = intent.getAction();
        // START only brings the service up, and SET_ITEM is accepted but does nothing.
        if (action.equals("com.mivorio.dev781143.app1047138.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev781143.app1047138.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra the save falls back to the current file. With ONLY_IF_CHANGED
            // set, it is skipped when there are no unsaved changes.
            String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev781143.app1047138.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev781143.app1047138.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the current file as SAVE_CACHE.
            String filename = intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev781143.app1047138.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev781143.app1047138.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev781143.app1047138.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev781143.app1047138.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev781143.app1047138.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI"));
        }
        // The system does not recreate the service with this intent if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        // Unregister the broadcast receivers
        if (downloaderReceiver != null) {
            // Receivers are removed first so that no worker result reaches the service while it
            // shuts down.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save pending changes to the cache file
        saveIfChanged();

        // Detach the listeners and release the cache map
        if (cache != null) {
            // Detached so the map no longer calls back into this service once it is destroyed.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /*
        Broadcast methods
     */

    final void broadcastDownloaded(String constUrl, String localPath) {
        // Tells clients that a URL is now available at a local path.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1047138.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI", constUrl);
        intent.putExtra("com.mivorio.dev781143.app1047138.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String constUrl, String localPath) {
        // Tells clients that the local file for a URL has been removed.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1047138.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1047138.extra.FROM_URI", constUrl);
        intent.putExtra("com.mivorio.dev781143.app1047138.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure: empty FILE extra and no ERROR_MESSAGE, unlike broadcastFileError.
     */
    final void broadcastCacheError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1047138.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1047138.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Despite the parameter name, callers pass the item's key, and it goes into the FILE extra.
     */
    final void broadcastFileError(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1047138.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1047138.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev781143.app1047138.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after an ordinary load is adopted or a merge completes.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1047138.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1047138.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both load and save cancellations; only the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1047138.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1047138.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
