/*
 * Stand-in for the torrent engine's pooled buffer: a copy of a slice of an array (no pool).
 */
package org.lanlelin.azureus2.pluginsimpl.local.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.lanlelin.azureus2.plugins.utils.PooledByteBuffer;

public class PooledByteBufferImpl implements PooledByteBuffer {

	private final byte[] data;

	public PooledByteBufferImpl(byte[] buffer, int offset, int length) {
		data = Arrays.copyOfRange(buffer, offset, offset + length);
	}

	@Override
	public ByteBuffer toByteBuffer() {
		return ByteBuffer.wrap(data);
	}
}
