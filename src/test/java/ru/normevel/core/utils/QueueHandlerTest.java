/*
 * Tests QueueHandler scheduling. A blocked first job holds the only worker while others queue, so
 * their order can be read off, and close then lets queued work drain before the end callback. Two
 * race tests use reflection to swap a private list for one whose size() runs a step just as the
 * dispatcher reads it. They show that an add, or a runner ending, right after that check is not
 * lost.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.swt.ProgramRun;

class QueueHandlerTest {

	@Test
	void runsOnMaxThreadsInPriorityOrderBackgroundLastThenEnds() throws Exception {
		CountDownLatch ended = new CountDownLatch(1);
		AtomicInteger endCalls = new AtomicInteger();
		// One worker thread, and an end callback that is counted so a second call would show.
		QueueHandler queue = new QueueHandler(1, "test", () -> { endCalls.incrementAndGet(); ended.countDown(); });
		List<String> order = new CopyOnWriteArrayList<>();
		AtomicInteger running = new AtomicInteger(), maxRunning = new AtomicInteger();
		CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);

		// The first job signals that it started and then blocks on release, so the later adds stay
		// queued and their positions stay stable.
		queue.add("first", () -> { started.countDown(); await(release); order.add("first"); });
		assertTrue(started.await(5, TimeUnit.SECONDS));
		for (String key : new String[] {"a", "b", "c", "bg"}) {
			Runnable job = () -> {
				maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
				order.add(key);
				running.decrementAndGet();
			};
			// b gets priority 5 and goes ahead, a and c keep arrival order at priority 0, and bg
			// goes to the background queue, which has no index and runs last.
			assertTrue("bg".equals(key) ? queue.add(key, job, true) : queue.add(key, job, false, "b".equals(key) ? 5 : 0));
		}
		// the key given to add(key, runnable...) is the one getQueueIndex finds
		assertEquals(0, queue.getQueueIndex("b"));
		assertEquals(1, queue.getQueueIndex("a"));
		assertEquals(2, queue.getQueueIndex("c"));
		assertEquals(-1, queue.getQueueIndex("bg"));
		assertEquals(4, queue.getQueueLoad());
		assertEquals(1, queue.getBackgroundQueueLoad());

		// After close, add returns false, yet already queued jobs still run, one at a time, before
		// the single end callback.
		queue.close();
		assertFalse(queue.add("late", () -> order.add("late")));
		release.countDown();
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("first", "b", "a", "c", "bg"), order);
		assertEquals(1, maxRunning.get());
		assertEquals(1, endCalls.get());
	}

	@Test
	void itemAddedJustAfterTheEmptyCheckRuns() throws Exception {
		QueueHandler queue = new QueueHandler(2, "lostAdd");
		CountDownLatch second = new CountDownLatch(1);
		// The first time the dispatcher finds the queue empty after "first" wakes it, "second" is
		// added at once, before the dispatcher can go back to waiting.
		race(queue, "m_queue", 0, list -> queue.add("second", second::countDown));
		queue.add("first", () -> {});
		assertTrue(second.await(5, TimeUnit.SECONDS));
	}

	@Test
	void nextItemRunsWhenTheRunnerEndsJustAfterTheFullCheck() throws Exception {
		QueueHandler queue = new QueueHandler(1, "lostEnd");
		CountDownLatch release = new CountDownLatch(1), second = new CountDownLatch(1);
		// When the dispatcher sees its one slot taken, the step releases the running job and joins
		// its thread, so the slot frees right after the full check.
		race(queue, "m_threads", 1, list -> {
			release.countDown();
			try {
				((Thread) list.get(0)).join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		queue.add("first", () -> await(release));
		queue.add("second", second::countDown);
		assertTrue(second.await(5, TimeUnit.SECONDS));
	}

	/** Puts in place of the idle queue's list one that, when its dispatcher first reads the size `when`, runs `step` just after that read. */
	private static void race(QueueHandler queue, String field, int when, Consumer<List<Object>> step) throws Exception {
		// The dispatcher is found by its name ending in a dash and the queue name. The swap waits
		// until the dispatcher is WAITING, so it is not using the old list.
		Thread dispatcher = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().endsWith("-" + queue.getName())).findFirst().get();
		ProgramRun.waitFor("the queue idle", () -> dispatcher.getState() == Thread.State.WAITING);
		Field f = QueueHandler.class.getDeclaredField(field);
		f.setAccessible(true);
		// The replacement starts empty, which matches the idle queue. The volatile flag makes the
		// step fire once, and only on the dispatcher's own read.
		f.set(queue, new ArrayList<Object>() {
			private volatile boolean done;

			@Override
			public int size() {
				int size = super.size();
				if (!done && size == when && Thread.currentThread() == dispatcher) {
					done = true;
					step.accept(this);
				}
				return size;
			}
		});
	}

	/**
	 * The wait result is ignored, so after 10 seconds a blocked job simply goes on.
	 */
	private static void await(CountDownLatch latch) {
		try {
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
