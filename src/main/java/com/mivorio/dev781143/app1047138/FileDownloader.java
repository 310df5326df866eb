package com.mivorio.dev781143.app1047138;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service for downloading a file, with progress broadcast and support for cancelling the download.
 * An existing file is kept unless overwriting is requested.
 */
public class FileDownloader extends IntentService {

  private static final String ACTION_CANCEL = "com.mivorio.dev781143.app1047138.FileDownloader.action.CANCEL";
  private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev781143.app1047138.FileDownloader.broadcast.DOWNLOADING";
  private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev781143.app1047138.FileDownloader.broadcast.DOWNLOADED";
  private static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1047138.FileDownloader.broadcast.CANCELLED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1047138.FileDownloader.broadcast.ERROR";
  private static final String BROADCAST_PROGRESS = "com.mivorio.dev781143.app1047138.FileDownloader.broadcast.PROGRESS";
  private static final String EXTRA_FROM_URI = "com.mivorio.dev781143.app1047138.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.mivorio.dev781143.app1047138.extra.TO_PATH";
  private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev781143.app1047138.extra.ERROR_MESSAGE";
  private static final String EXTRA_TIMESTAMP = "com.mivorio.dev781143.app1047138.extra.TIMESTAMP";
  private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev781143.app1047138.extra.ACCEPT_HEADER";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev781143.app1047138.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_OVERWRITE = "com.mivorio.dev781143.app1047138.extra.OVERWRITE";
  private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev781143.app1047138.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev781143.app1047138.extra.TOTAL_BYTES";
  /**
   * 2097152 = 2 * 1024 * 1024 bytes, the smallest buffer size the progress callback reports.
   */
  private static final int BUFFER_SIZE = 2097152;

  // For aborting an in-progress download
  private volatile String fromUri;
  /**
   * Zero means the current download carries no timestamp.
   */
  private volatile long timestamp;
  private volatile boolean cancelled;

  /**
   * Downloads a single file, blocking until the download finishes, fails or is cancelled.
   * If overwriting is off and the file already exists, it is returned without downloading.
   *
   * @param fromUri Location of remote file
   * @param toPath  Destination for downloaded file or directory.  If a directory, a filename
   *                will be generated based on {@link URLUtil#guessFileName}.  If a filename, that
   *                is the full path for the resulting file.
   * @return The downloaded file, or null if the download failed.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String>
      unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
    if (fromUri == null || toPath == null) return null;
    File file = new File(toPath);
    if (file.isDirectory()) {
      String generatedFileName = URLUtil.guessFileName(fromUri, null, null);
      // This is thrown before the try block, so no error broadcast is sent for it.
      if (generatedFileName == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      file = new File(file, generatedFileName);
    }
    // Don't download if the file already exists and we're not overwriting
    if (!overwrite && file.exists()) {
      // No DOWNLOADING broadcast is sent here, but onHandleIntent still broadcasts DOWNLOADED for
      // this file.
      return file;
    }
    WifiManager.WifiLock wifiLock = null;
    try {
      // Keep wifi awake during the download
      WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
      if (wifiLock != null) {
        // Not reference counted, so the single release in the finally block undoes the acquire.
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          // A lock that cannot be acquired is only logged, and the download goes on without it.
          e.printStackTrace();
        }
      }
      // Announce that the download is starting
      String to = file.getAbsolutePath();
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_DOWNLOADING);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (originalIntent != null) {
        // The caller's extras are copied first so that the values put below replace any with the
        // same keys.
        broadcastIntent.putExtras(originalIntent.getExtras());
      }
      broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
      broadcastIntent.putExtra(EXTRA_TO_PATH, to);
      broadcastManager.sendBroadcast(broadcastIntent);
      // Download file
      listener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
      HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
    } catch (IOException e) {
      e.printStackTrace();
      // If a cancel was also flagged, onHandleIntent then sends CANCELLED after this ERROR.
      broadcastError(fromUri, e.getMessage(), originalIntent);
      return null;
    } finally {
      // Runs on success, on IOException and on anything else the download throws.
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }
    return file;
  }

  ProgressBroadcaster listener;
  android.support.v4.content.LocalBroadcastManager broadcastManager;

  private void broadcastCancelled(String fromUri, Intent originalIntent) {
    Intent i = new Intent();
    i.setAction(BROADCAST_CANCELLED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      i.putExtras(originalIntent.getExtras());
    }
    i.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastError(String fromUri, String message, Intent originalIntent) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      i.putExtras(originalIntent.getExtras());
    }
    i.putExtra(EXTRA_FROM_URI, fromUri);
    i.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcastManager.sendBroadcast(i);
  }

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Makes onProgress return true and send no further progress broadcasts.
    cancelled = true;
    ProgressBroadcaster listenerLocal = listener;
    if (listenerLocal != null) {
      listenerLocal.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel was acted on in onStartCommand. It reaches this queue only because every start is
    // passed to super, and it is no download.
    if (ACTION_CANCEL.equals(intent.getAction())) return;
    fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String to = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // Overwriting is on unless the intent turns it off.
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    if (fromUri == null || to == null) {
      broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
    } else {
      // Start download
      File toFile = downloadFile(fromUri, to, acceptHeader, unacceptableMimeTypes, overwrite, intent);
      // Checked before the result, so a cancelled run never broadcasts DOWNLOADED, even when a
      // file was returned.
      if (cancelled) {
        broadcastCancelled(fromUri, intent);
      } else if (toFile != null) {
        // Broadcast result
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
        broadcastManager.sendBroadcast(i);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (null != intent) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals(ACTION_CANCEL)) {
          // If both the cancel request and the current download carry timestamps, only cancel
          // when the request is not older than the download.  Without a timestamp on either
          // side, the cancel is applied.
          String urlToCancel = intent.getStringExtra(EXTRA_FROM_URI);
          long timeToCancel = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
          // Example: a cancel stamped 100 against a download stamped 200 is ignored. A cancel
          // stamped 200 or later is applied.
          boolean applyCancel = timeToCancel == 0 || timestamp == 0 || timeToCancel >= timestamp;
          // && binds tighter than ||, so a null URL always cancels, an empty URL never does, and
          // otherwise the URL must match and applyCancel must hold.
          if (urlToCancel == null || urlToCancel.length() > 0 && urlToCancel.equals(fromUri) &&
              applyCancel) {
            cancelled = true;
            // If we are actually downloading, cancel the download
            ProgressBroadcaster listenerLocal = listener;
            if (listenerLocal != null) {
              listenerLocal.cancelled = true;
            }
            broadcastCancelled(fromUri, intent);
            stopSelf();
          }
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private final class ProgressBroadcaster implements HttpDownloader.DownloadCallback {

    private String url;
    private long totalBytes;
    private Intent originalIntent;
    volatile boolean cancelled;

    ProgressBroadcaster(String url, Intent originalIntent) {
      this.url = url;
      this.originalIntent = originalIntent;
    }

    /**
     * Example: a 100 MiB total gives 5242880 bytes. Any total under 40 MiB, including an unset
     * total of 0, gives 2097152. The cast caps very large totals at Integer.MAX_VALUE.
     */
    @Override
    public final int getBufferSize() {
      // 5% of the total size, but no less than 2 MB.
      return Math.max((int) (totalBytes * 0.05), BUFFER_SIZE);
    }

    @Override
    public final boolean onProgress(long currentBytes) {
      if (!cancelled) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PROGRESS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
          i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, url);
        i.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
        i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(i);
      }
      // The cancelled flag is passed back to the downloader on every call.
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      // Stays 0 until this is called, and that 0 is what progress broadcasts and getBufferSize
      // use.
      this.totalBytes = totalBytes;
    }

  }
}
