/*
 * Stand-in for the torrent engine's clock.
 */
package org.lanlelin.azureus2.core3.util;

public class SystemTime {

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/** Milliseconds that never go back, for measuring intervals. */
	public static long getMonotonousTime() {
		return System.nanoTime() / 1000000;
	}

	public static long getOffsetTime(long offset) {
		return getCurrentTime() + offset;
	}
}
