/*
 * Stand-in for the torrent engine's plugin read listener.
 */
package org.lanlelin.azureus2.plugins.disk;

public interface DiskManagerListener {

	void eventOccurred(DiskManagerEvent event);
}
