/*
 * Stand-in for the torrent engine's named re-entrant lock.
 */
package org.lanlelin.azureus2.core3.util;

import java.util.concurrent.locks.ReentrantLock;

public class AEMonitor {

	private final ReentrantLock lock = new ReentrantLock();

	public AEMonitor(String name) {
	}

	public void enter() {
		lock.lock();
	}

	public void exit() {
		lock.unlock();
	}
}
