/*
 * Stand-in for the torrent engine's plugin read request: run() delivers the range [offset, offset +
 * length) to its listeners as events, waiting for data still missing.
 */
package org.lanlelin.azureus2.plugins.disk;

public interface DiskManagerRequest {

	/** Only 1, a read, is supported. */
	void setType(int type);

	void setOffset(long offset);

	/** -1: to the end of the data. */
	void setLength(long length);

	void setMaximumReadChunkSize(int size);

	long getAvailableBytes();

	long getRemaining();

	void run();

	void cancel();

	void setUserAgent(String agent);

	void addListener(DiskManagerListener listener);

	void removeListener(DiskManagerListener listener);
}
