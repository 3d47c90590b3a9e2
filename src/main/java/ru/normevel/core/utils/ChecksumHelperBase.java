package ru.normevel.core.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import ru.normevel.core.hash.ProgressListener;

public class ChecksumHelperBase {

	protected static final int BUFFER_SIZE = 1 << 16;

	/** CRC32 of the string's UTF-8 bytes. */
	public static long getCRC32ChecksumValue(String s) throws IOException {
		return getCRC32ChecksumValue(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), null, true);
	}

	/**
	 * CRC32 of the rest of the stream. The stream is closed only when closeStream.
	 */
	public static long getCRC32ChecksumValue(InputStream is, ProgressListener listener, boolean closeStream) throws IOException {
		final CRC32 crc = new CRC32();
		read(is, closeStream, crc::update);
		return crc.getValue();
	}

	protected interface ByteSink {
		void update(byte[] buf, int off, int len);
	}

	/** Hands the rest of the stream to the sink, block by block. */
	protected static void read(InputStream is, boolean closeStream, ByteSink sink) throws IOException {
		try {
			final byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while ((n = is.read(buf)) != -1) {
				sink.update(buf, 0, n);
			}
		} finally {
			if (closeStream) {
				is.close();
			}
		}
	}
}
