/*
 * Stand-in for the torrent engine's statistics of one download: receive rate, its limit and ETA.
 */
package org.lanlelin.azureus2.core3.download;

public interface DownloadManagerStats {

	/** Seconds until complete: 0 when complete, Long.MAX_VALUE (unknown) when nothing arrives. */
	long getETA();

	/** Bytes per second received, a moving average. */
	long getDataReceiveRate();

	/** 0: unlimited. */
	int getDownloadRateLimitBytesPerSecond();

	/** Per mille of its wanted (not skipped) data there; live: as of now rather than as last checked (the same here). */
	int getDownloadCompleted(boolean live);
}
