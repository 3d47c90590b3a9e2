/*
 * Stand-in for one of the torrent engine's shared files or folders.
 */
package org.lanlelin.azureus2.plugins.sharing;

public interface ShareResource {
}
