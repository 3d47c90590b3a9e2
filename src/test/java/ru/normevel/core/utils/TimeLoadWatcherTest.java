/*
 * Checks TimeLoadWatcher. It loads stored per-minute samples from a JSON file keyed by HH:mm and
 * adds samples from its supplier. getLoad averages the kept values of the current minute, or gives
 * -1 when that minute has none.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimeLoadWatcherTest {

	@Test
	void averagesStoredAndSampledLoadOfThisMinute(@TempDir Path dir) throws Exception {
		if(Calendar.getInstance().get(Calendar.SECOND) > 55) {
			Thread.sleep(5000); // keep the sample in the minute of the stored values
		}
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		Path file = dir.resolve("timeload.log");
		Files.writeString(file, "{\"" + now + "\":[1,2,3],\"00:00\":[5]}\n");
		CountDownLatch sampled = new CountDownLatch(1);
		TimeLoadWatcher watcher = new TimeLoadWatcher(() -> {
			sampled.countDown();
			return 9;
		}, file.toString(), System.out, 3);
		// The latch shows the supplier has run, and the short sleep lets the watcher store its 9
		// before getLoad is read.
		assertTrue(sampled.await(5, TimeUnit.SECONDS));
		Thread.sleep(300);
		// amount 3 keeps [2,3,9]: ceil(14 / 3)
		assertEquals(5, watcher.getLoad());
	}

	@Test
	void unknownMinuteGivesMinusOne(@TempDir Path dir) throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// The supplier blocks until release, so getLoad runs with no file and no sample; releasing
		// at the end lets the supplier's thread finish.
		TimeLoadWatcher watcher = new TimeLoadWatcher(() -> {
			try {
				release.await(); // no sample before the check
			} catch(InterruptedException e) {
			}
			return 1;
		}, dir.resolve("none").toString(), System.out, 3);
		assertEquals(-1, watcher.getLoad());
		release.countDown();
	}
}
