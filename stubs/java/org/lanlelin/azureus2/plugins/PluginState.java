/*
 * Stand-in for the torrent engine's plugin state: operational once its initialize returned.
 */
package org.lanlelin.azureus2.plugins;

public interface PluginState {

	boolean isOperational();
}
