/*
 * Checks that HtmlFetchTask, given a stream address, reads the server's /7.html status line into a
 * ResolvedTrack. The stream is reported back as a bad page only when the page loads but holds no
 * status, and neither is reported when the page is missing. Also checks where TimeFormatter starts
 * showing hours, and that starting a Blinker twice keeps one tick schedule that stop ends.
 */
package com.mivorio.dev781143.app1047138;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** A live stream's status page, read by HtmlFetchTask; and the times and blinking of the controls. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private ResolvedTrack track;
	private String badPage;

	/**
	 * Runs one fetch and idles ServiceHost, so the callback has set track and badPage before the
	 * assertions read them.
	 */
	private void fetch(String stream) {
		new ServiceHost();
		new HtmlFetchTask((found, page) -> { track = found; badPage = page; }).execute(stream);
		ServiceHost.idle();
	}

	@Test
	public void aStatusPageGivesTheTrackAndOnlyAPageThatIsNoStatusIsMarkedBad() throws Exception {
		Loopback.start();
		String stream = "http://radio.example.org:8000/live";
		// The fields are read by position: status 0 second, listeners 2 fifth, bitrate 64 sixth.
		// Everything after the sixth comma is the title, unescaped, so its own comma survives.
		Loopback.page("/7.html", "text/html", "<html><body>3,0,7,50,2,64,Tom &amp; Jerry, Live</body></html>");
		fetch(stream);
		assertEquals("Tom & Jerry, Live", track.getSongTitle());
		assertEquals(0, track.status);
		assertEquals(64, track.bitrate);
		assertEquals(2, track.uniqueListeners);
		assertNull(badPage);

		Loopback.page("/7.html", "text/html", "<html><body>Welcome to the radio</body></html>");
		fetch(stream);
		assertNull(track);
		assertEquals(stream, badPage);

		// With no page served, the fetch fails outright and badPage stays null.
		Loopback.pages.remove("/7.html");
		fetch(stream);
		assertNull(badPage);
	}

	@Test
	public void timesShowHoursFromOneHourUp() {
		// 999 ms truncates to 0:00; 36125000 ms is 36125 s, which is 10 h plus 125 s, or 2 min 5
		// s.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("10:02:05", TimeFormatter.format(36125000));
	}

	@Test
	public void aSecondStartDoesNotBlinkFaster() {
		AtomicInteger ticks = new AtomicInteger();
		Blinker blinker = new Blinker(ticks::incrementAndGet);
		blinker.start();
		blinker.start();
		// 1100 ms of main-looper time gives one schedule's two ticks; the second start must not
		// add a second schedule.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(2, ticks.get());
		blinker.stop();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, ticks.get());
	}
}
