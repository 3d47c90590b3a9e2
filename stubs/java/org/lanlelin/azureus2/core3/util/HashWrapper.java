/*
 * Stand-in for the torrent engine's hash key: bytes compared by value.
 */
package org.lanlelin.azureus2.core3.util;

import java.util.Arrays;

public class HashWrapper {

	private final byte[] hash;

	public HashWrapper(byte[] hash) {
		this.hash = hash;
	}

	public byte[] getBytes() {
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HashWrapper && Arrays.equals(hash, ((HashWrapper) o).hash);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(hash);
	}
}
