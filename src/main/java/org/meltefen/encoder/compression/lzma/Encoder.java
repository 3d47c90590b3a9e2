package org.meltefen.encoder.compression.lzma;

import org.tukaani.xz.LZMA2Options;

/**
 * LZMA settings for LzmaAloneEncoder: the library's default preset (8 MiB dictionary, lc=3, lp=0,
 * pb=2).
 */
public class Encoder {

	private final LZMA2Options options = new LZMA2Options();

	public LZMA2Options getOptions() {
		return options;
	}
}
