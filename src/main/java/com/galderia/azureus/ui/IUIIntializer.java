/*
 * Declares the contract for a UI startup initializer: running and stopping it, registering
 * listeners, reporting progress and the current task, completion, and minimized state.
 */
package com.galderia.azureus.ui;

public interface IUIIntializer {

	void stopIt(boolean for_restart, boolean close);

	void run();

	void addListener(InitializerListener l);

	void removeListener(InitializerListener l);

	void increaseProgress();

	void abortProgress();

	void reportCurrentTask(final String string);

	void reportPercent(final int percent);

	void initializationComplete();

	void runInSWTThread();

	boolean isMinimized();
}
