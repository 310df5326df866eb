/*
 * Sends FileDownloader the intents that the cache service would send, and borrows an
 * AudioCacheServiceTest instance for its loopback server, broadcast log, ServiceHost and hit
 * counter. setUp and tearDown delegate to that instance, so the server and receiver are started
 * and removed around each test. Every download targets song.mp3 in the app's files directory,
 * which lets the tests check the file and its .part directly.
 */
package com.mivorio.dev781143.app1047138;

import static com.mivorio.dev781143.app1047138.AudioCacheServiceTest.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * FileDownloader's own rules, sent the intents AudioCacheService sends, against the same server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * JUnit does not run this instance, so its setUp and tearDown are called by hand below.
	 */
	private final AudioCacheServiceTest fixture = new AudioCacheServiceTest();
	private File file;

	@Before
	public void setUp() throws IOException {
		fixture.setUp();
		file = new File(fixture.app.getFilesDir(), "song.mp3");
	}

	@After
	public void tearDown() {
		fixture.tearDown();
	}

	private Intent download(String path, long timestamp) {
		return new Intent(fixture.app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", fixture.url(path))
				.putExtra(P + "extra.TO_PATH", file.getAbsolutePath())
				.putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
				.putExtra(P + "extra.TIMESTAMP", timestamp)
				.putExtra(P + "extra.OVERWRITE", false);
	}

	@Test
	public void cancelStampedBeforeTheDownloadIsIgnored() throws IOException {
		// The cancel is stamped 1000, earlier than the download's 2000, and arrives with half the
		// song sent; the downloader must ignore it and finish the file.
		fixture.midway = () -> fixture.host.start(new Intent(P + "FileDownloader.action.CANCEL", null,
				fixture.app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", fixture.url("/song.mp3"))
				.putExtra(P + "extra.TIMESTAMP", 1000L));
		fixture.host.start(download("/song.mp3", 2000L));
		fixture.host.run();

		assertEquals(1, fixture.log("FileDownloader.broadcast.DOWNLOADED", null).size());
		assertTrue(fixture.log("FileDownloader.broadcast.CANCELLED", null).isEmpty());
		assertTrue(fixture.log("FileDownloader.broadcast.ERROR", null).isEmpty());
		assertArrayEquals(AudioCacheServiceTest.SONG, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void existingFileIsKeptWithoutFetching() throws IOException {
		// A file already at the target with OVERWRITE false: DOWNLOADED is expected at once, with
		// no DOWNLOADING broadcast and no request to the server.
		Files.write(file.toPath(), "kept".getBytes());
		fixture.host.start(download("/song.mp3", 1L));
		fixture.host.run();

		assertEquals("[" + file.getAbsolutePath() + "]",
				fixture.log("FileDownloader.broadcast.DOWNLOADED", "TO_PATH").toString());
		assertTrue(fixture.log("FileDownloader.broadcast.DOWNLOADING", null).isEmpty());
		assertEquals(0, fixture.hits);
		assertEquals("kept", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void shortTransferGivesErrorAndNoFile() {
		fixture.host.start(download("/short.mp3", 1L));
		fixture.host.run();

		// The server promised 1000 bytes and sent 500; the message must give both counts, and
		// neither the file nor its .part may remain.
		String message = fixture.log("FileDownloader.broadcast.ERROR", "ERROR_MESSAGE").get(0);
		assertTrue(message, message.contains("500 of 1000"));
		assertTrue(fixture.log("FileDownloader.broadcast.DOWNLOADED", null).isEmpty());
		assertFalse(file.exists());
		assertFalse(new File(file.getPath() + ".part").exists());
	}
}
