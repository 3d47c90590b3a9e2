/*
 * Stand-in for the torrent engine's plugin read event: 1 data (getBuffer, getOffset, getLength), 2 a
 * failure (getFailure), 3 waiting for data at getOffset.
 */
package org.lanlelin.azureus2.plugins.disk;

import org.lanlelin.azureus2.plugins.utils.PooledByteBuffer;

public interface DiskManagerEvent {

	int getType();

	DiskManagerRequest getRequest();

	long getOffset();

	int getLength();

	PooledByteBuffer getBuffer();

	Throwable getFailure();
}
