/*
 * Stand-in for the torrent engine's statistics of all downloads: their receive and send rates.
 */
package org.lanlelin.azureus2.core3.global;

public interface GlobalManagerStats {

	/** Bytes per second received by all downloads. */
	int getDataReceiveRate();

	/** Bytes per second sent by all downloads (no peers here: 0). */
	int getDataSendRate();
}
