/*
 * Keeps the audio cache's items in an insertion-ordered map guarded by the instance lock, and
 * persists it in a versioned binary file. Every setter goes through change, which creates a
 * missing item, applies the edit under the lock and then notifies the status listener outside it,
 * so the listener never runs while the map is locked. Readers get copies, and writeTo and merge
 * work from snapshots, so file I/O and the other map's lock are never held together with this
 * map's lock. merge lets the newer map win but keeps an older downloaded file, or deletes it and
 * reports the result.
 */
package com.mivorio.dev781143.app1047138;

import android.content.Context;
import android.os.Environment;
import android.util.AtomicFile;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items by key (a track's URL), held in memory, written to a cache file and read
 * back from it; the downloaded audio files live in one directory. Safe to use from any thread.
 */
public class AudioCacheMap {
	/**
	 * Told whether the file of an item that lost a merge was deleted.
	 */
	interface DeleteListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	/**
	 * A map that stands for no cache at all.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// Cache file: magic, version and count, then per item key, file name, status, downloaded flag
	// and progress.
	private static final int MAGIC = 0x41434d46;
	/**
	 * readFrom rejects any file whose version is not exactly this one, so a change to the item
	 * layout needs a new VERSION.
	 */
	private static final int VERSION = 1;

	/**
	 * Static and volatile: set by init and read by every map on any thread; getDirectory throws
	 * until it is set.
	 */
	private static volatile String directory;

	/**
	 * Told the item's status after every change to a stored field. It is called outside the lock.
	 */
	volatile AudioCacheManager.StatusListener statusListener;
	volatile DeleteListener deleteListener;

	/**
	 * Insertion order is kept, so the file lists items in the order they were first added, and a
	 * merged item that replaces an existing key keeps that key's place.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	/**
	 * Maps read from a file, and the EMPTY map, have no delete listener; the field is volatile so
	 * one can be set later from another thread.
	 */
	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Chooses the directory of the audio files: the app's external music folder, or "audio" in its
	 * private files when there is no external storage. Called when the cache service is created.
	 */
	static void init(Context context) {
		// getExternalFilesDir returns null when external storage is not available, which is when
		// the private folder is used.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		if (dir == null) {
			dir = new File(context.getFilesDir(), "audio");
		}
		directory = dir.getAbsolutePath();
	}

	String getDirectory() {
		String dir = directory;
		// Throwing here keeps a missing init from producing paths relative to the process's
		// working directory.
		if (dir == null) {
			throw new IllegalStateException("AudioCacheMap.init has not been called");
		}
		return dir;
	}

	/**
	 * A bare file name made from a hash of the key and the URL's extension. The same key always
	 * gives the same name, so a file downloaded earlier is found again.
	 */
	String generateFilename(String key) {
		try {
			StringBuilder name = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, so the name is always 40
			// characters before any extension; for example the byte 0x0a appends "0a".
			for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
				name.append(String.format("%02x", b));
			}
			String extension = MimeTypeMap.getFileExtensionFromUrl(key);
			if (extension != null && extension.length() > 0) {
				name.append('.').append(extension.toLowerCase());
			}
			return name.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is reached only on a broken runtime.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The absolute path of the key's file, or "" when it has none. An argument that is not a key is
	 * taken as a bare file name in the directory.
	 */
	String getPath(String keyOrName) {
		String name;
		// Only the lookup needs the lock; building the path uses no map state.
		synchronized (this) {
			CacheItem item = items.get(keyOrName);
			name = (item != null) ? item.fileName : keyOrName;
		}
		// A null, empty or slash-containing name gives "", so the result is always a direct child
		// of the directory; for example "sub/a.mp3" gives "".
		if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
			return "";
		}
		return new File(getDirectory(), name).getAbsolutePath();
	}

	synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/**
	 * A copy of the key's item, or an empty item when the key is not in the map.
	 */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Returning a copy keeps callers from editing the stored item outside the lock.
		return (item != null) ? copy(item) : CacheItem.empty();
	}

	synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.status : CacheItem.Status.NONE;
	}

	synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		// Cached means marked downloaded with a non-empty file name; whether the file still exists
		// on disk is not checked here.
		return item != null && hasFile(item);
	}

	void setStatus(String key, final CacheItem.Status status) {
		// A null status is ignored rather than stored.
		if (status != null) {
			change(key, new Change() {
				@Override
				public boolean apply(CacheItem item) {
					// Reporting whether the value differed lets change skip the listener for
					// writes that change nothing.
					boolean changed = item.status != status;
					item.status = status;
					return changed;
				}
			});
		}
	}

	void setDownloaded(String key, final boolean downloaded) {
		change(key, new Change() {
			@Override
			public boolean apply(CacheItem item) {
				boolean changed = item.downloaded != downloaded;
				item.downloaded = downloaded;
				return changed;
			}
		});
	}

	void setProgress(String key, final int progress) {
		change(key, new Change() {
			@Override
			public boolean apply(CacheItem item) {
				boolean changed = item.progress != progress;
				item.progress = progress;
				return changed;
			}
		});
	}

	void setFilename(String key, String name) {
		// Null is stored as "", the value that means no file.
		final String fileName = (name != null) ? name : "";
		change(key, new Change() {
			@Override
			public boolean apply(CacheItem item) {
				boolean changed = !item.fileName.equals(fileName);
				item.fileName = fileName;
				return changed;
			}
		});
	}

	/**
	 * Adds the other map's items, the other (newer) map winning. An item keeps its downloaded file
	 * when the other's has none; when both have different files, the file of this map's item is
	 * deleted and the delete listener told the result.
	 */
	void merge(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		// The other map is snapshotted before this lock is taken, so both locks are never held at
		// once and the copied items can be edited freely.
		Map<String, CacheItem> theirs = other.snapshot();
		final List<String[]> losers = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem item = entry.getValue();
				CacheItem mine = items.get(entry.getKey());
				// Only an existing item with a downloaded file needs care; any other existing item
				// is simply replaced by the newer one.
				if (mine != null && hasFile(mine)) {
					File file = new File(getDirectory(), mine.fileName);
					// Example: mine has a.mp3 downloaded and theirs has no file; if a.mp3 is still
					// on disk, theirs takes it over and is marked downloaded, so the download is
					// kept.
					if (!hasFile(item)) {
						if (file.exists()) {
							item.fileName = mine.fileName;
							item.downloaded = true;
						}
					} else if (!mine.fileName.equals(item.fileName) && file.exists()) {
						losers.add(new String[] { entry.getKey(), file.getAbsolutePath() });
					}
				}
				items.put(entry.getKey(), item);
			}
		}
		// Deletes run on FileDeleteTask outside the lock, and each result goes to whichever delete
		// listener is set when that delete completes.
		for (final String[] loser : losers) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onComplete(boolean deleted) {
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleteResult(loser[0], loser[1], deleted);
					}
				}
			}).execute(loser[1]);
		}
	}

	/**
	 * Writes the map to the cache file, replacing it only once the whole map is written.
	 */
	void writeTo(File file) throws IOException {
		// The snapshot is taken first, so the map stays usable by other threads while the file is
		// written.
		Map<String, CacheItem> copy = snapshot();
		// The saver and the updater may write the same file from their own threads.
		synchronized (AudioCacheMap.class) {
			AtomicFile atomicFile = new AtomicFile(file);
			// AtomicFile keeps the previous file recoverable until finishWrite; failWrite in the
			// finally restores it when any write throws, so readers see either the old or the
			// whole new file.
			FileOutputStream stream = atomicFile.startWrite();
			boolean written = false;
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
				out.writeInt(MAGIC);
				out.writeInt(VERSION);
				out.writeInt(copy.size());
				for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
					CacheItem item = entry.getValue();
					// writeUTF allows at most 65535 encoded bytes per string; a longer key or file
					// name throws and the whole write is rolled back.
					out.writeUTF(entry.getKey());
					out.writeUTF(item.fileName);
					// Status is stored by name, so reordering the enum leaves old files readable,
					// and parseStatus turns unknown names into NONE.
					out.writeUTF(item.status.name());
					out.writeBoolean(item.downloaded);
					out.writeInt(item.progress);
				}
				out.flush();
				atomicFile.finishWrite(stream);
				written = true;
			} finally {
				if (!written) {
					atomicFile.failWrite(stream);
				}
			}
		}
	}

	/**
	 * Reads a cache file into a new map without listeners. A missing file throws
	 * FileNotFoundException, a corrupt one IOException.
	 */
	static AudioCacheMap readFrom(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		// openRead throws FileNotFoundException for a missing file, which callers catch on its own
		// to tell a missing cache from a broken one.
		DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()));
		try {
			// The magic is checked first; a wrong magic skips reading the version.
			if (in.readInt() != MAGIC || in.readInt() != VERSION) {
				throw new IOException("Not an audio cache file: " + file);
			}
			int count = in.readInt();
			// writeTo never writes a negative count, so one means corruption; a file cut short
			// ends in EOFException, which is also an IOException.
			if (count < 0) {
				throw new IOException("Corrupt audio cache file: " + file);
			}
			for (int i = 0; i < count; i++) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.status = parseStatus(in.readUTF());
				item.downloaded = in.readBoolean();
				item.progress = in.readInt();
				// A key that appears twice in the file keeps the last item read.
				map.items.put(key, item);
			}
		} finally {
			in.close();
		}
		return map;
	}

	/**
	 * An unknown name reads as NONE.
	 */
	private static CacheItem.Status parseStatus(String name) {
		for (CacheItem.Status status : CacheItem.Status.values()) {
			if (status.name().equals(name)) {
				return status;
			}
		}
		return CacheItem.Status.NONE;
	}

	private interface Change {
		/**
		 * Changes the item and returns whether a field really changed.
		 */
		boolean apply(CacheItem item);
	}

	/**
	 * Applies a change to the key's item, adding the item when it is missing, and tells the status
	 * listener when the item was added or changed.
	 */
	private void change(String key, Change change) {
		// Null or empty keys are ignored, so the setters never store an item under "".
		if (key == null || key.length() == 0) {
			return;
		}
		CacheItem.Status status;
		synchronized (this) {
			CacheItem item = items.get(key);
			boolean added = (item == null);
			// A missing item is created first, and being added is enough to notify even when the
			// change matches the new item's values.
			if (added) {
				item = CacheItem.empty();
				items.put(key, item);
			}
			// Example: setProgress(k, 0) on an existing item already at 0 returns here without
			// telling the listener.
			if (!change.apply(item) && !added) {
				return;
			}
			status = item.status;
		}
		// The volatile field is read once, so the checked listener is the one called even if the
		// field changes in between.
		AudioCacheManager.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Each item is a fresh copy in the same order, so callers may edit or write the result without
	 * holding the lock.
	 */
	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> copy = new LinkedHashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copy.put(entry.getKey(), copy(entry.getValue()));
		}
		return copy;
	}

	private static boolean hasFile(CacheItem item) {
		return item.downloaded && item.fileName != null && item.fileName.length() > 0;
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem copy = CacheItem.empty();
		copy.status = item.status;
		copy.downloaded = item.downloaded;
		copy.fileName = item.fileName;
		copy.progress = item.progress;
		return copy;
	}
}
