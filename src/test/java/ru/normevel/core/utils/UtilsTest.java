package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void mapGettersConvert() {
		Map<Object, Object> m = new HashMap<>();
		m.put("n", 5L);
		m.put("s", " 12 ");
		m.put("b", "true");
		m.put("x", "abc");
		m.put(3L, 4L);
		assertEquals(5, Utils.getInt(m, "n"));
		assertEquals(12L, Utils.getLong(m, "s"));
		assertEquals(4L, Utils.getLong(m, 3L));
		assertNull(Utils.getInt(m, "x"));
		assertEquals(Utils.LONG_ZERO, Utils.getLong(m, "missing", Utils.LONG_ZERO));
		assertTrue(Utils.getBool(m, "b"));
		assertFalse(Utils.getBool(m, "x"));
		assertEquals("5", Utils.getString(m, "n"));
		assertEquals("d", Utils.getString(m, "missing", "d"));
		assertNull(Utils.toLong("x", null, false));
		assertThrows(NumberFormatException.class, () -> Utils.toLong("x", null, true));
		assertNull(Utils.toBoolean("yes", null));
	}

	@Test
	void stridIsReversible() {
		assertEquals("zz", Utils.longToStrid(1295));
		assertEquals(123456789L, Utils.stridToLong(Utils.longToStrid(123456789L)));
	}

	@Test
	void listsAndNumbers() {
		assertEquals(Arrays.asList(3L, 1L), Utils.stringToLongList("3  1", " +"));
		assertTrue(Utils.stringToLongList("", " ").isEmpty());
		assertEquals("3 1", Utils.collectionToString(Arrays.asList(3L, 1L), " "));
		assertEquals(Arrays.asList("1"), Utils.transformCollection(new Object[] { 1, null }, o -> o == null ? null : o.toString()));
		assertEquals(12.35, Utils.round(12.345, 2));
	}

	@Test
	void streamToStringReadsUtf8() throws Exception {
		assertEquals("\u0416", Utils.streamToString(new ByteArrayInputStream("\u0416".getBytes("UTF-8"))));
	}

	@Test
	void attemptsRepeatUntilTrue() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		CountDownLatch done = new CountDownLatch(1);
		Utils.runWithAttemptInThread(new Utils.AttemptRunnableAdapter() {
			@Override
			public boolean run() {
				int n = calls.incrementAndGet();
				if(n == 1) {
					throw new RuntimeException("first fails");
				}
				if(n == 3) {
					done.countDown();
				}
				return n == 3;
			}
		}, 5, 10, 10);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		assertEquals(3, calls.get());
	}
}
