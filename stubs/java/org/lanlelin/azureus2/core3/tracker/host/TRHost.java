/*
 * Stand-in for the torrent engine's tracker host: the torrents it hosts.
 */
package org.lanlelin.azureus2.core3.tracker.host;

import org.lanlelin.azureus2.core3.torrent.TOTorrent;

public interface TRHost {

	TOTorrent[] getTorrents();
}
