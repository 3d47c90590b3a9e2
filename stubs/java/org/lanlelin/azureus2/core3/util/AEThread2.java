/*
 * Stand-in for the torrent engine's named thread: a subclass overrides run(), and start() runs it on
 * a java.lang.Thread with the given name and daemon flag.
 */
package org.lanlelin.azureus2.core3.util;

public abstract class AEThread2 {

	private final Thread thread;

	public AEThread2(String name) {
		this(name, true);
	}

	public AEThread2(String name, boolean daemon) {
		thread = new Thread(this::run, name);
		thread.setDaemon(daemon);
	}

	public abstract void run();

	public void setPriority(int priority) {
		thread.setPriority(priority);
	}

	public void start() {
		thread.start();
	}
}
