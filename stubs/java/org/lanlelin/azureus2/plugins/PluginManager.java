/*
 * Stand-in for the torrent engine's plugin manager: the loaded plugins by id.
 */
package org.lanlelin.azureus2.plugins;

public interface PluginManager {

	PluginInterface getPluginInterfaceByID(String id);

	/** @param operational true: only a plugin whose initialize has returned */
	PluginInterface getPluginInterfaceByID(String id, boolean operational);

	PluginInterface getDefaultPluginInterface();
}
