/*
 * Stand-in for the torrent engine's update manager callbacks.
 */
package org.lanlelin.azureus2.plugins.update;

public interface UpdateManagerListener {

	void checkInstanceCreated(UpdateCheckInstance instance);
}
