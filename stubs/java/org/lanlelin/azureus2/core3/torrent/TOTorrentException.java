/*
 * Stand-in for the torrent engine's torrent failure.
 */
package org.lanlelin.azureus2.core3.torrent;

public class TOTorrentException extends Exception {

	public TOTorrentException(String message, Throwable cause) {
		super(message, cause);
	}
}
