/*
 * Stand-in for the torrent engine's pooled buffer: data handed to a read listener.
 */
package org.lanlelin.azureus2.plugins.utils;

import java.nio.ByteBuffer;

public interface PooledByteBuffer {

	/** The data, positioned at its start. */
	ByteBuffer toByteBuffer();
}
