/*
 * Decodes an ".lzma alone" stream into out: reads the 13-byte header, checks its properties, then
 * copies the decompressed bytes through LZMAInputStream in 64 KiB blocks, reporting progress after
 * each block.
 */
package org.meltefen.decoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.LZMAInputStream;
import org.tukaani.xz.UnsupportedOptionsException;

/**
 * Reads the ".lzma alone" format written by LzmaAloneEncoder. Errors are LzmaException codes
 * 101-104. The output stream is not closed.
 */
public class LzmaAloneDecoder {

	public static void decode(InputStream in, OutputStream out, IDecodeListener listener) throws Exception {
		final DataInputStream din = new DataInputStream(in);
		final byte[] props = new byte[5];
		try {
			din.readFully(props);
		} catch (final IOException e) {
			throw new LzmaException(LzmaException.INPUT_FILE_IS_TOO_SHORT);
		}
		final int propsByte = props[0] & 0xFF;
		// The dictionary size is little-endian; a size of 2^31 or more makes the int negative and
		// is refused below.
		final int dictSize = (props[1] & 0xFF) | (props[2] & 0xFF) << 8 | (props[3] & 0xFF) << 16 | (props[4] & 0xFF) << 24;
		// The properties byte packs (pb*5+lp)*9+lc with lc<9, lp<5 and pb<5, so only 0 to 224 are
		// valid.
		if (propsByte >= 9 * 5 * 5 || dictSize < 0) {
			throw new LzmaException(LzmaException.INCORRECT_STREAM_PROPERTIES);
		}
		long size = 0;
		try {
			// Eight little-endian bytes; all 0xFF gives -1, which LZMAInputStream takes as an
			// unknown size ended by a marker.
			for (int i = 0; i < 8; i++) {
				size |= ((long) din.readUnsignedByte()) << (8 * i);
			}
		} catch (final IOException e) {
			throw new LzmaException(LzmaException.CAN_NOT_READ_STREAM_SIZE);
		}
		final LZMAInputStream lzma;
		try {
			lzma = new LZMAInputStream(din, size, (byte) propsByte, dictSize);
		} catch (final UnsupportedOptionsException e) {
			throw new LzmaException(e.getMessage(), LzmaException.INCORRECT_STREAM_PROPERTIES);
		} catch (final IOException e) {
			throw new LzmaException(String.valueOf(e), LzmaException.ERROR_IN_DATA_STREAM);
		}
		final byte[] buf = new byte[1 << 16];
		long total = 0;
		while (true) {
			final int n;
			try {
				n = lzma.read(buf);
			} catch (final IOException e) {
				throw new LzmaException(String.valueOf(e), LzmaException.ERROR_IN_DATA_STREAM);
			}
			if (n == -1) {
				break;
			}
			out.write(buf, 0, n);
			total += n;
			// The size passed on is the header's, so it is -1 for a marker-ended stream.
			if (listener != null) {
				listener.onDecoded(size, total);
			}
		}
	}
}
