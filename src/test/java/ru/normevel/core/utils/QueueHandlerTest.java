package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class QueueHandlerTest {

	@Test
	void runsOnMaxThreadsInPriorityOrderBackgroundLastThenEnds() throws Exception {
		CountDownLatch ended = new CountDownLatch(1);
		AtomicInteger endCalls = new AtomicInteger();
		QueueHandler queue = new QueueHandler(1, "test", () -> { endCalls.incrementAndGet(); ended.countDown(); });
		List<String> order = new CopyOnWriteArrayList<>();
		AtomicInteger running = new AtomicInteger(), maxRunning = new AtomicInteger();
		CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);

		queue.add("first", () -> { started.countDown(); await(release); order.add("first"); });
		assertTrue(started.await(5, TimeUnit.SECONDS));
		for (String key : new String[] {"a", "b", "c", "bg"}) {
			Runnable job = () -> {
				maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
				order.add(key);
				running.decrementAndGet();
			};
			assertTrue("bg".equals(key) ? queue.add(key, job, true) : queue.add(key, job, false, "b".equals(key) ? 5 : 0));
		}
		// the key given to add(key, runnable...) is the one getQueueIndex finds
		assertEquals(0, queue.getQueueIndex("b"));
		assertEquals(1, queue.getQueueIndex("a"));
		assertEquals(2, queue.getQueueIndex("c"));
		assertEquals(-1, queue.getQueueIndex("bg"));
		assertEquals(4, queue.getQueueLoad());
		assertEquals(1, queue.getBackgroundQueueLoad());

		queue.close();
		assertFalse(queue.add("late", () -> order.add("late")));
		release.countDown();
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("first", "b", "a", "c", "bg"), order);
		assertEquals(1, maxRunning.get());
		assertEquals(1, endCalls.get());
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
