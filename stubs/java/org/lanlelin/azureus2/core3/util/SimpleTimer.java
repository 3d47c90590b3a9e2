/*
 * Stand-in for the torrent engine's shared timer: addEvent calls the performer once at the given
 * time (ms since the epoch) on a daemon thread.
 */
package org.lanlelin.azureus2.core3.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SimpleTimer {

	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "SimpleTimer");
		thread.setDaemon(true);
		return thread;
	});

	public static TimerEvent addEvent(String name, long when, TimerEventPerformer performer) {
		final TimerEvent event = new TimerEvent();
		TIMER.schedule(() -> performer.perform(event), when - SystemTime.getCurrentTime(), TimeUnit.MILLISECONDS);
		return event;
	}
}
