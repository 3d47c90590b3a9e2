/*
 * Stand-in for the torrent engine's start-up progress callbacks.
 */
package com.galderia.azureus.ui;

public interface InitializerListener {

	void reportCurrentTask(String task);

	void reportPercent(int percent);
}
