/*
 * XORs a string's default-charset bytes with the key repeated to the same length, writing each
 * byte as unpadded lowercase hex separated by spaces; decrypt parses the hex and XORs with the
 * same key bytes, which restores the original bytes.
 */
package ru.normevel.core.utils;

public class SimpleXOR {	
	public static String encrypt(final String plain, final String key) {
		if(plain == null) {
			return "";
		}
		String res = "";
		
		// the key as long as the text's bytes, as decrypt takes it
		byte[] bPln = plain.getBytes();
		String newKey = key;
		while(newKey.length() < bPln.length) {
			newKey += newKey;
		}
		newKey = newKey.substring(0, bPln.length);
		byte[] bKey = newKey.getBytes();
		for (int i = 0; i < bPln.length; i++) {
			// The 0xff mask keeps bytes in 0 to ff; equal text and key bytes give "0".
			res += " " + Integer.toHexString((bPln[i] ^ bKey[i]) & 0xff);
		}
		// Drops the leading space added before the first byte.
		return res.isEmpty() ? res : res.substring(1);
	}
	
	public static String decrypt(final String encoded, final String key) {
		if(encoded == null) {
			return "";
		}
		String[] hexBytes = encoded.split(" ");
		String newKey = key;
		while(newKey.length() < hexBytes.length) {
			newKey += newKey;
		}
		newKey = newKey.substring(0, hexBytes.length);
		byte[] bEnc = new byte[hexBytes.length];
		for (int i = 0; i < bEnc.length; i++) {
			try {
				bEnc[i] = (byte) Integer.parseInt(hexBytes[i], 16);
			} catch(NumberFormatException e) {
				// Any token that is not hex makes the whole result empty.
				return "";
			}
		}
		byte[] bKey = newKey.getBytes();
		for (int i = 0; i < bEnc.length; i++) {			
			bEnc[i] ^= bKey[i];
		}
		// the text's bytes, as encrypt took them
		return new String(bEnc);
	}
}
