/*
 * Stand-in for the torrent engine's plugin download statistics.
 */
package org.lanlelin.azureus2.plugins.download;

public interface DownloadStats {

	/** Bytes per second received, averaged. */
	long getDownloadAverage();
}
