/*
 * Stand-in for the torrent engine's plugin that can be unloaded while the program runs.
 */
package org.lanlelin.azureus2.plugins;

public interface UnloadablePlugin extends Plugin {

	void unload();
}
