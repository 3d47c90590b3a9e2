/*
 * Stand-in for the torrent engine's named attribute of torrents; the program only hands it on.
 */
package org.lanlelin.azureus2.plugins.torrent;

public interface TorrentAttribute {
}
