/*
 * Stand-in for the torrent engine's holder of download statistics.
 */
package org.lanlelin.azureus2.plugins.download;

public interface DownloadStatsHolder {

	DownloadStats getStats();
}
