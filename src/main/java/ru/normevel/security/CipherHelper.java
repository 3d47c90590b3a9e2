package ru.normevel.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC of short strings (stored passwords, request parameters). The result is hex of a random
 * 16-byte IV followed by the cipher text, so it can go into a URL as is. null stays null.
 */
public class CipherHelper {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final SecretKeySpec KEY = new SecretKeySpec("q7Rz2LmX9vTb4NcW".getBytes(StandardCharsets.US_ASCII), "AES");
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			final byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
			final byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			final byte[] result = Arrays.copyOf(iv, iv.length + data.length);
			System.arraycopy(data, 0, result, iv.length, data.length);
			return HexFormat.of().formatHex(result);
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String text) throws Exception {
		if (text == null) {
			return null;
		}
		final byte[] data = HexFormat.of().parseHex(text);
		final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
	}
}
