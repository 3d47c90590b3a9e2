package ru.normevel.security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import ru.normevel.core.hash.ProgressListener;
import ru.normevel.core.utils.ChecksumHelperBase;

/**
 * MD5 checksums as lowercase hex.
 */
public class ChecksumHelper extends ChecksumHelperBase {

	public static String getChecksum(File file) throws IOException {
		return getChecksum(new BufferedInputStream(new FileInputStream(file)), null, true);
	}

	/**
	 * MD5 of the rest of the stream. The stream is closed only when closeStream.
	 */
	public static String getChecksum(InputStream is, ProgressListener listener, boolean closeStream) throws IOException {
		final MessageDigest md5 = getMd5();
		read(is, closeStream, md5::update);
		return HexFormat.of().formatHex(md5.digest());
	}

	/**
	 * A relative path spread over two levels by the MD5 hex h of the id: "h[0..2]/h[0..4]", with
	 * "/h" appended when withName.
	 */
	public static String getMd5Folder(String id, boolean withName) {
		final String h = HexFormat.of().formatHex(getMd5().digest(id.getBytes(StandardCharsets.UTF_8)));
		return h.substring(0, 2) + "/" + h.substring(0, 4) + (withName ? "/" + h : "");
	}

	private static MessageDigest getMd5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
