/*
 * Drives AudioCacheService and FileDownloader through ServiceHost against a loopback HttpServer,
 * whose handler serves a seeded 5 MiB song, a short transfer, an HTML page and 404s, while a
 * LocalBroadcastManager receiver records every cache and downloader broadcast. setUp starts the
 * server and registers the receiver before the service is created; tearDown unregisters the
 * receiver, destroys the service and stops the server. Each test queues work by starting command
 * intents or calling service methods, then calls host.run() to let it finish. It then checks the
 * logged broadcasts, the cache map and the files on disk. The midway hook lets a test act while a
 * transfer is exactly half sent.
 */
package com.mivorio.dev781143.app1047138;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * AudioCacheService with FileDownloader, the saver, loader and updater, against an HTTP server on
 * loopback; also used by FileDownloaderTest for its server and broadcast log.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix that every action and extra name here is built on; FileDownloaderTest imports
	 * it statically.
	 */
	static final String P = "com.mivorio.dev781143.app1047138.";
	/**
	 * Five MiB, so a download crosses two 2 MiB progress steps; a fixed seed makes every run serve
	 * the same bytes, so the saved file can be compared byte for byte.
	 */
	static final byte[] SONG = new byte[5 * 1024 * 1024];
	static {
		new Random(1).nextBytes(SONG);
	}

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every intent the log receiver has taken, in arrival order; log() filters it by action.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	final BroadcastReceiver log = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	HttpServer server;
	/**
	 * Volatile because the test thread sets it and the server's handler thread reads it.
	 */
	volatile Runnable midway; // run by the server halfway through the song
	/**
	 * Requests the server has handled, counted on the server's thread; FileDownloaderTest expects
	 * 0 when an existing file is kept.
	 */
	volatile int hits;
	ServiceHost host;
	AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; url() reads it back, so no test names a port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		IntentFilter filter = new IntentFilter();
		// Each of these actions is registered under both the AudioCache and FileDownloader
		// prefixes; PROGRESS and CANCELLED are added for the downloader only.
		for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED" }) {
			filter.addAction(P + "AudioCache.broadcast." + action);
			filter.addAction(P + "FileDownloader.broadcast." + action);
		}
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		// With the default category in the filter, broadcasts that carry that category still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(log, filter);
		// The host and service are made after the receiver is registered, so any broadcast sent
		// while the service is created is already logged.
		host = new ServiceHost();
		service = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// The broadcast manager outlives the test: nothing of this test may stay registered in it.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(log);
		service.onDestroy();
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		hits++;
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/song.mp3") && "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"))) {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The full length is declared up front, so the client knows the total before any byte
			// arrives.
			exchange.sendResponseHeaders(200, SONG.length);
			OutputStream out = exchange.getResponseBody();
			// The first half is written and flushed before the hook runs, so the client has
			// already received part of the file when midway acts; the second half follows
			// afterwards.
			out.write(SONG, 0, SONG.length / 2);
			out.flush();
			if (midway != null) {
				midway.run();
			}
			out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
		} else if (path.equals("/short.mp3")) {
			// Announces 1000 bytes but writes only 500, which FileDownloaderTest expects to be
			// reported as "500 of 1000".
			exchange.sendResponseHeaders(200, 1000);
			exchange.getResponseBody().write(new byte[500]);
		} else if (path.equals("/page.mp3")) {
			// Served with this casing and a charset parameter; errorStatusOrHtmlPageGivesError
			// lowercases the error text before looking for text/html.
			exchange.getResponseHeaders().add("Content-Type", "Text/HTML; charset=utf-8");
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("<html>".getBytes());
		} else {
			// Length -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * The logged broadcasts' actions without the package prefix, and their extra X when asked.
	 */
	List<String> log(String action, String extra) {
		List<String> found = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + action)) {
				// Extras are read under P + "extra." + name and turned into text with
				// String.valueOf, so an absent extra reads as "null"; with no extra name each
				// match adds the action itself, so size() counts the broadcasts.
				found.add((extra != null) ? String.valueOf(intent.getExtras().get(P + "extra." + extra)) : action);
			}
		}
		return found;
	}

	private Intent command(String action) {
		// Explicit intent to AudioCacheService, with the action P + "AudioCache.action." + name.
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
	}

	/**
	 * Counts the test.PLAY broadcasts that Robolectric's application shadow recorded, which is how
	 * the tests see the autoplay intent fire.
	 */
	private int plays() {
		int plays = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			plays += "test.PLAY".equals(intent.getAction()) ? 1 : 0;
		}
		return plays;
	}

	private PendingIntent play() {
		// Immutable broadcast PendingIntent handed over as the autoplay intent; every time it is
		// sent, plays() goes up by one.
		return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
	}

	@Test
	public void downloadFetchesFileReportsProgressAndPlays() throws IOException {
		String url = url("/song.mp3");
		host.start(command("DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play()));
		host.run();

		assertEquals(1, log("AudioCache.broadcast.DOWNLOADING", null).size());
		assertEquals(1, log("AudioCache.broadcast.DOWNLOADED", null).size());
		// Progress at the start, every 2 MiB and at the end, against the known total.
		List<String> progress = log("FileDownloader.broadcast.PROGRESS", "PROGRESS_BYTES");
		// For 5242880 bytes the four values are 0, 2097152, 4194304 and 5242880.
		assertEquals(4, progress.size());
		assertEquals("0", progress.get(0));
		assertEquals(String.valueOf(SONG.length), progress.get(3));
		// TOTAL_BYTES is read from the second broadcast, the first one sent during the transfer.
		assertEquals(String.valueOf(SONG.length), log("FileDownloader.broadcast.PROGRESS", "TOTAL_BYTES").get(1));
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
		assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
		assertEquals(1, plays());
	}

	@Test
	public void aRequestThatStartsNoDownloadLeavesTheForegroundAndTheNextDownloadIsSaved() throws IOException {
		// The service moves to kept.dat first, so the later download has to be saved into that
		// file.
		service.changeFile("kept.dat");
		host.run();
		// An empty FROM_URI starts no download; the service must still leave the foreground and
		// then accept a direct download() call.
		host.start(command("DOWNLOAD").putExtra(P + "extra.FROM_URI", ""));
		assertTrue(shadowOf(service).isForegroundStopped());
		String url = url("/song.mp3");
		service.download(url);
		host.run();
		assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("kept.dat")).isCached(url));
	}

	@Test
	public void cancelStopsDownloadAndLeavesNoFile() {
		final String url = url("/song.mp3");
		// Runs on the server thread with half the song sent: it cancels, then starts the service
		// intent that the cancel itself started, so the downloader sees the cancel while it is
		// still reading.
		midway = () -> {
			service.cancelDownload(url);
			host.start(shadowOf(app).getNextStartedService());
		};
		service.startDownload(url, false, true, play());
		// The path is read before the run because, after the cancel, neither it nor its .part file
		// may remain.
		String path = service.getItemPath(url);
		host.run();

		assertFalse(log("FileDownloader.broadcast.CANCELLED", null).isEmpty());
		assertTrue(log("AudioCache.broadcast.DOWNLOADED", null).isEmpty());
		assertTrue(log("AudioCache.broadcast.ERROR", null).isEmpty());
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		assertEquals(0, plays());
	}

	@Test
	public void errorStatusOrHtmlPageGivesError() {
		String missing = url("/missing.mp3");
		String page = url("/page.mp3");
		// Both downloads are queued before a single run; the errors are expected in that order,
		// the 404 first and the HTML page second.
		service.download(missing);
		service.download(page);
		host.run();

		List<String> errors = log("AudioCache.broadcast.ERROR", "FILE");
		assertEquals(2, errors.size());
		assertTrue(errors.get(0), errors.get(0).contains("404"));
		assertTrue(errors.get(1), errors.get(1).toLowerCase().contains("text/html"));
		for (String url : new String[] { missing, page }) {
			assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
			assertFalse(new File(service.getItemPath(url)).exists());
		}
	}

	@Test
	public void deleteRemovesCachedFile() throws IOException {
		String url = url("/song.mp3");
		// Marks the item cached and creates an empty file at its path by hand, so DELETE has a
		// file to remove without any download.
		service.cache.setFilename(url, "song.mp3");
		service.cache.setDownloaded(url, true);
		File file = new File(service.getItemPath(url));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());

		host.start(command("DELETE").putExtra(P + "extra.FROM_URI", url));
		host.run();

		assertFalse(file.exists());
		assertEquals(1, log("AudioCache.broadcast.DELETED", null).size());
		assertFalse(service.isCached(url));
		// After the delete the item stays known to the map, with its status back to READY.
		assertEquals(CacheItem.Status.READY, service.getItem(url).status);
	}

	@Test
	public void saveAndLoadRoundTripThroughTheFile() throws IOException {
		String url = url("/song.mp3");
		service.changeFile("round.dat");
		host.run();
		service.setItemStatus(url, CacheItem.Status.PAUSED);
		service.setItemProgress(url, 42);
		service.cache.setFilename(url, "song.mp3");
		service.setItemStale(url, true);
		// With ONLY_IF_CHANGED set, the save still happens because the items were just changed,
		// and SAVED names round.dat.
		host.start(command("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
		host.run();
		assertEquals("[round.dat]", log("AudioCache.broadcast.SAVED", "FILENAME").toString());

		// Only the file still holds the map once the service has moved on and the registry forgot it.
		service.changeFile("elsewhere.dat");
		host.run();
		AudioCacheService.registerCache("round.dat", null);
		service.changeFile("round.dat");
		host.run();

		CacheItem item = service.getItem(url);
		assertEquals(CacheItem.Status.PAUSED, item.status);
		assertEquals(42, item.progress);
		assertTrue(item.downloaded);
		assertEquals("song.mp3", item.fileName);
		assertTrue(log("AudioCache.broadcast.LOADED", "FILENAME").contains("round.dat"));
	}

	@Test
	public void mergeCacheFoldsInAnotherFileAndDeletesIt() throws IOException {
		// Two maps are written straight to files with AudioCacheMap, each holding one URL's
		// progress.
		AudioCacheMap main = new AudioCacheMap(null);
		main.setProgress("http://a/1.mp3", 10);
		main.writeTo(app.getFileStreamPath("main.dat"));
		AudioCacheMap legacy = new AudioCacheMap(null);
		legacy.setProgress("http://a/2.mp3", 20);
		legacy.writeTo(app.getFileStreamPath("legacy.dat"));

		// The first file takes in what the starting map holds.
		service.setItemProgress("http://a/3.mp3", 30);
		service.changeFile("main.dat");
		// Both calls come before host.run(); the merged map must hold 10 from main.dat, 20 from
		// legacy.dat and 30 from the map held before the switch.
		service.mergeCache("legacy.dat");
		host.run();

		assertEquals(10, service.getItem("http://a/1.mp3").progress);
		assertEquals(20, service.getItem("http://a/2.mp3").progress);
		assertEquals(30, service.getItem("http://a/3.mp3").progress);
		assertFalse(app.getFileStreamPath("legacy.dat").exists());
		// The merged file is deleted, a notfound_ flag for it is kept in the AudioCacheService
		// preferences, and its registry entry is empty.
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_legacy.dat", false));
		assertEquals(null, AudioCacheService.getCache("legacy.dat"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
		String url = url("/song.mp3");
		service.changeFile("first.dat");
		host.run();
		// The download starts while first.dat is current, and the service moves to second.dat
		// before the run lets it finish.
		service.startDownload(url, false, true, play());
		service.changeFile("second.dat");
		host.run();

		// The finished download is expected in first.dat on disk, with its file present, and not
		// in the map that is current now.
		AudioCacheMap first = AudioCacheMap.readFrom(app.getFileStreamPath("first.dat"));
		assertTrue(first.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
		assertTrue(new File(first.getPath(url)).exists());
		assertFalse(service.hasItem(url));
		assertEquals(1, log("AudioCache.broadcast.DOWNLOADED", null).size());
		assertEquals(1, plays());
	}

	@Test
	public void missingCacheFileGivesErrorAndKeepsTheMapUsable() throws IOException {
		service.changeFile("absent.dat");
		host.run();
		// changeFile and LOAD_CACHE each load absent.dat, which is why exactly two errors are
		// logged, each with an empty FILE extra.
		host.start(command("LOAD_CACHE"));
		host.run();
		// Each load of the missing file is reported, with no file named.
		assertEquals("[, ]", log("AudioCache.broadcast.ERROR", "FILE").toString());
		service.setItemProgress("http://a/1.mp3", 5);
		assertEquals(5, service.getItem("http://a/1.mp3").progress);

		// The updater starts a missing, unregistered cache file afresh.
		host.start(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "gone.dat")
				.putExtra(P + "extra.KEY", "http://a/2.mp3").putExtra(P + "extra.PATH", "/x/2.mp3"));
		host.run();
		AudioCacheMap gone = AudioCacheMap.readFrom(app.getFileStreamPath("gone.dat"));
		// The stored file name is the last part of PATH: 2.mp3 from /x/2.mp3.
		assertEquals("2.mp3", gone.getItem("http://a/2.mp3").fileName);
		assertTrue(gone.isCached("http://a/2.mp3"));
	}
}
