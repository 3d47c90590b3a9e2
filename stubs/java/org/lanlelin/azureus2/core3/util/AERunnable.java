/*
 * Stand-in for the torrent engine's runnable: run() calls runSupport() and reports what it throws.
 */
package org.lanlelin.azureus2.core3.util;

public abstract class AERunnable implements Runnable {

	@Override
	public void run() {
		try {
			runSupport();
		} catch (Throwable e) {
			Debug.printStackTrace(e);
		}
	}

	public abstract void runSupport();
}
