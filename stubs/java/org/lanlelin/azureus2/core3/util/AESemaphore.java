/*
 * Stand-in for the torrent engine's counting semaphore: reserve() waits for a release();
 * releaseForever() lets every present and later reserve() through.
 */
package org.lanlelin.azureus2.core3.util;

public class AESemaphore {

	private int count;
	private boolean releasedForever;

	public AESemaphore(String name) {
	}

	public void reserve() {
		reserve(0);
	}

	/**
	 * Waits at most millis ms (0 waits without limit); true when a release was taken.
	 */
	public synchronized boolean reserve(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (count == 0 && !releasedForever) {
			long left = end - System.currentTimeMillis();
			if (millis > 0 && left <= 0) {
				return false;
			}
			try {
				wait(millis > 0 ? left : 0);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		if (!releasedForever) {
			count--;
		}
		return true;
	}

	public synchronized void release() {
		count++;
		notify();
	}

	public synchronized void releaseForever() {
		releasedForever = true;
		notifyAll();
	}
}
