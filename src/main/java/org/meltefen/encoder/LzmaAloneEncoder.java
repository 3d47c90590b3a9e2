package org.meltefen.encoder;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.meltefen.encoder.compression.lzma.Encoder;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Writes the ".lzma alone" format: properties byte, 4-byte dictionary size, 8-byte uncompressed
 * size (-1 with an end marker), then the LZMA data.
 */
public class LzmaAloneEncoder {

	public static void encode(File inFile, InputStream in, OutputStream out, Encoder encoder, boolean eos, final ICodeProgress progress) throws IOException {
		final long[] written = new long[1];
		final OutputStream counting = new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				written[0] += len;
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				written[0]++;
			}
		};
		// the (out, options, long) constructor writes the header; the boolean one would not
		final LZMAOutputStream lzma = new LZMAOutputStream(counting, encoder.getOptions(), eos ? -1 : inFile.length());
		final byte[] buf = new byte[1 << 16];
		long read = 0;
		if (progress != null) {
			progress.SetProgress(0, written[0]);
		}
		int n;
		while ((n = in.read(buf)) != -1) {
			lzma.write(buf, 0, n);
			read += n;
			if (progress != null) {
				progress.SetProgress(read, written[0]);
			}
		}
		lzma.finish();
		if (progress != null) {
			progress.SetProgress(read, written[0]);
		}
	}
}
