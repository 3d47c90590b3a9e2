/*
 * Stand-in for the torrent engine's plugin lifecycle callbacks.
 */
package org.lanlelin.azureus2.plugins;

public interface PluginListener {

	void initializationComplete();

	void closedownInitiated();

	void closedownComplete();
}
