package ru.normevel.bencoder;

public class ByteFormatter {

	/** Hex text (two digits a byte, either case) to bytes. */
	public static byte[] decodeString(String hex) {
		final byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
