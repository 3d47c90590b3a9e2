/*
 * Stand-in for the torrent engine's SHA-1 helper, over java.security.
 */
package org.lanlelin.azureus2.core3.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Simple {

	public byte[] calculateHash(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
