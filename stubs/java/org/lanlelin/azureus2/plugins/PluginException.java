/*
 * Stand-in for the torrent engine's plugin failure.
 */
package org.lanlelin.azureus2.plugins;

public class PluginException extends Exception {
}
