/*
 * Stand-in for the torrent engine's UI thread: createInstance makes the Display on the calling thread,
 * runs the initializer's run() on its own thread, and dispatches events until terminate().
 */
package org.lanlelin.azureus2.ui.swt.mainwindow;

import org.eclipse.swt.widgets.Display;

import com.galderia.azureus.ui.IUIIntializer;

public class SWTThread {

	private static SWTThread instance;

	private final Display display;
	private final IUIIntializer initializer;
	private volatile boolean terminated;

	private SWTThread(IUIIntializer initializer) {
		this.initializer = initializer;
		display = Display.getDefault();
	}

	public static SWTThread getInstance() {
		return instance;
	}

	/** Returns when terminate() was called or the display was disposed. */
	public static void createInstance(final IUIIntializer initializer) {
		instance = new SWTThread(initializer);
		instance.runEventLoop();
	}

	private void runEventLoop() {
		if (initializer != null) {
			initializer.runInSWTThread();
			Thread runner = new Thread(initializer::run, "Main Initializer");
			runner.setDaemon(true);
			runner.start();
		}
		while (!terminated && !display.isDisposed()) {
			try {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		terminated = true;
		if (!display.isDisposed()) {
			display.dispose();
		}
	}

	public Display getDisplay() {
		return display;
	}

	public IUIIntializer getInitializer() {
		return initializer;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public void terminate() {
		terminated = true;
		if (!display.isDisposed()) {
			display.wake();
		}
	}
}
