/*
 * Stand-in for the torrent engine's plugin entry point.
 */
package org.lanlelin.azureus2.plugins;

public interface Plugin {

	void initialize(PluginInterface pluginInterface) throws PluginException;
}
