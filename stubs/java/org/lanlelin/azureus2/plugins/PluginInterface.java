/*
 * Stand-in for the torrent engine's view of one loaded plugin: its id, properties, resources (its
 * class loader), folder and lifecycle.
 */
package org.lanlelin.azureus2.plugins;

import java.util.Properties;

import org.lanlelin.azureus2.plugins.ipc.IPCInterface;
import org.lanlelin.azureus2.plugins.sharing.ShareException;
import org.lanlelin.azureus2.plugins.sharing.ShareManager;
import org.lanlelin.azureus2.plugins.update.UpdateManager;
import org.lanlelin.azureus2.plugins.utils.Utilities;

public interface PluginInterface {

	String getPluginVersion();

	Properties getPluginProperties();

	/** Loads the plugin's classes and its resources, which lie at the root of its class path. */
	ClassLoader getPluginClassLoader();

	String getPluginDirectoryName();

	Plugin getPlugin();

	PluginState getPluginState();

	PluginManager getPluginManager();

	void addListener(PluginListener listener);

	ShareManager getShareManager() throws ShareException;

	UpdateManager getUpdateManager();

	Utilities getUtilities();
	/** Calls the plugin's own public methods by name. */
	IPCInterface getIPC();
}
