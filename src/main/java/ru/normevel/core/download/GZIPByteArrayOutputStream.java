/*
 * A byte buffer that can also test whether its contents begin with a gzip header.
 */
package ru.normevel.core.download;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.ZipException;

public class GZIPByteArrayOutputStream extends ByteArrayOutputStream {

	/**
	 * Read cursor into the inherited buf; it is never reset, so a second checkGZIP call reads on
	 * from where the first stopped.
	 */
	private int pos = 0;

	/**
	 * Reads unsigned short in Intel byte order.
	 */
	private int readUShort() throws IOException {
		int b = readUByte();
		// Little-endian order: bytes 0x1f then 0x8b give 0x8b1f.
		return (readUByte() << 8) | b;
	}

	/**
	 * Reads unsigned byte.
	 */
	private int readUByte() throws IOException {
		int b = read();
		// Prints each byte read, with its position, to standard error.
		System.err.println("readUByte " + pos + " " + b);
		if (b == -1) {
			throw new EOFException();
		}
		if (b < -1 || b > 255) {
			throw new IOException("readUByte() returned value out of range -1..255: " + b);
		}
		return b;
	}

	private synchronized int read() {
		if (pos < count) {
			return buf[pos++] & 0xff;
		} else {
			return -1;
		}
	}

	/**
	 * Returns true only when the first two bytes are the gzip magic and the method byte is 8; too
	 * few bytes also give false.
	 */
	public boolean checkGZIP() {

		try {
			int magic = readUShort();
			// GZIP header magic number
			if (magic != 0x8b1f) {
				throw new ZipException("Not in GZIP format");
			}
			if (readUByte() != 8) {
				throw new ZipException("Unsupported compression method");
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

}
