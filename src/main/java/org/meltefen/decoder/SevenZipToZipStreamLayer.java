/*
 * Connects one writer thread to one reader thread through a single 10 MiB buffer that is filled
 * and then drained, not used as a ring. The writer appends at writePos until the buffer is full,
 * and the reader consumes from readPos; when the reader reaches the limit, both positions reset to
 * zero. Two single-permit semaphores act as wake-up signals, each side releasing the other's
 * before waiting on its own. Closing the output makes read return -1 once the buffer is drained;
 * closing the input makes further writes return silently.
 */
package org.meltefen.decoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Buffer to transfer unpacked data into ZipHelper.unzipFile
 * 
 */
public class SevenZipToZipStreamLayer {

	static class IS extends InputStream {

		private SevenZipToZipStreamLayer layer;

		private IS(final SevenZipToZipStreamLayer layer) {
			super();
			this.layer = layer;
		}

		@Override
		public int read() throws IOException {
			// Waits while the buffer is fully consumed or no unread bytes exist.
			while (this.layer.readPos >= BUFFER_LIMIT || this.layer.readPos >= this.layer.writePos) {
				if (this.layer.readPos >= BUFFER_LIMIT) {
					// readPos reaches the limit only when writePos is there too, so the writer is
					// stalled and cannot be copying during this reset.
					this.layer.readPos = this.layer.writePos = 0;
				}
				try {
					// Releasing only when no permit is left keeps each semaphore at one permit at
					// most, so repeated signals do not pile up.
					if (this.layer.writeSemaphore.availablePermits() == 0) {
						this.layer.writeSemaphore.release();
					}
					// Positions are read again after the end flag, so data written just before
					// close is not lost.
					if (this.layer.endOfOutputstream.get() && this.layer.readPos >= this.layer.writePos) {
						return -1;
					}
					// Blocks until the writer signals through flush, close or a full buffer.
					this.layer.readSemaphore.acquire();
				} catch (final InterruptedException e) {
					throw new IOException(e);
				}
			}
			// Masking maps the byte to 0-255, keeping -1 reserved for end of stream.
			return this.layer.buffer[this.layer.readPos++] & 0xFF;
		}

		@Override
		public void close() throws IOException {
			super.close();
			this.layer.closedInputstream.set(true);
			// wake a writer waiting for free space so it can stop
			if (this.layer.writeSemaphore.availablePermits() == 0) {
				this.layer.writeSemaphore.release();
			}
		}

	}

	static class OS extends OutputStream {

		private SevenZipToZipStreamLayer layer;

		private OS(final SevenZipToZipStreamLayer layer) {
			super();
			this.layer = layer;
		}

		@Override
		public void write(final int b) throws IOException {
			// Callers must use the array form.
			throw new UnsupportedOperationException();
		}

		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {

			// Once the reader has closed, data is dropped without an error.
			if (this.layer.closedInputstream.get()) {
				return;
			}

			int written = 0;
			while (written < len) {
				// Buffer full: wake the reader and wait until it drains the buffer and resets the
				// positions.
				while (this.layer.writePos >= BUFFER_LIMIT) {
					if (this.layer.closedInputstream.get()) {
						return;
					}
					try {
						if (this.layer.readSemaphore.availablePermits() == 0) {
							this.layer.readSemaphore.release();
						}
						this.layer.writeSemaphore.acquire();
					} catch (final InterruptedException e) {
						throw new IOException(e);
					}
				}
				final int freeSpace = getFreeSpace();
				// Example: with writePos 100 bytes below the limit and 300 bytes pending, 100 are
				// copied now and 200 after the reset.
				final int bytesCount = Math.min(freeSpace, len - written);
				System.arraycopy(b, off + written, this.layer.buffer, this.layer.writePos, bytesCount);
				this.layer.writePos += bytesCount;
				written += bytesCount;
			}

		}

		private int getFreeSpace() {
			return BUFFER_LIMIT - this.layer.writePos;
		}

		@Override
		public void flush() throws IOException {
			super.flush();
			// Wakes a reader blocked in read so it can consume data before the buffer fills.
			if (this.layer.readSemaphore.availablePermits() == 0) {
				this.layer.readSemaphore.release();
			}
		}

		@Override
		public void close() throws IOException {
			// The flag is set before the flush wakes the reader, so the woken reader sees end of
			// stream once it has drained the buffer.
			this.layer.endOfOutputstream.set(true);
			flush();
		}

	}

	private static final int BUFFER_LIMIT = 10 * 1024 * 1024;

	private final byte[] buffer;
	// Volatile: the writer's new writePos publishes the bytes copied before it to the reader.
	private volatile int readPos;
	private volatile int writePos;
	private IS is;
	private OS os;

	private Semaphore readSemaphore;
	private Semaphore writeSemaphore;
	private AtomicBoolean endOfOutputstream;
	private AtomicBoolean closedInputstream;

	public SevenZipToZipStreamLayer() {
		super();
		this.buffer = new byte[BUFFER_LIMIT];
		this.readPos = 0;
		this.writePos = 0;
		// Each semaphore starts with one permit, so the first wait on either side returns at once
		// and the positions are checked again.
		this.readSemaphore = new Semaphore(1);
		this.writeSemaphore = new Semaphore(1);
		this.endOfOutputstream = new AtomicBoolean(false);
		this.closedInputstream = new AtomicBoolean(false);
		this.is = new IS(this);
		this.os = new OS(this);
	}

	public IS getInputStream() {
		return this.is;
	}

	public OS getOtputStream() {
		return this.os;
	}

}
