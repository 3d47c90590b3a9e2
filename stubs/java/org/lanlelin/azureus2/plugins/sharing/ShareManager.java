/*
 * Stand-in for the torrent engine's share manager: the files and folders shared by hosting.
 */
package org.lanlelin.azureus2.plugins.sharing;

public interface ShareManager {

	ShareResource[] getShares();
}
