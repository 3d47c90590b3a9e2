package ru.quasatec.sync.manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * Request entity that gzips the content while writing it out. The content is either a one-shot
 * stream or a buffer filled by getContentLength.
 */
public class GZIPRequestEntity implements RequestEntity {

	/**
	 * Counts uncompressed bytes written from the stream path only. Writing from the buffer does
	 * not add to it.
	 */
	long mTotal = 0;

	/**
	 * Sentinel meaning the length is unknown until the stream has been buffered.
	 */
	public static final int CONTENT_LENGTH_AUTO = -2;

	/** The content stream. */
	private InputStream content;

	/** Buffer for unknown lengths */
	private byte[] buffer = null;

	/** The content length. */
	private long contentLength;

	/** The content type. */
	private String contentType;

	/**
	 * Creates a new GZIPRequestEntity with unknown length
	 * 
	 * @param content
	 *            the content to write to the server
	 */
	public GZIPRequestEntity(InputStream content) {
		this(content, "application/x-gzip");
	}

	/**
	 * Creates a new GZIPRequestEntity with unknown length
	 * 
	 * @param content
	 *            the content to write to the server
	 * @param contentType
	 *            the content type of this data
	 */
	public GZIPRequestEntity(InputStream content, String contentType) {
		this(content, CONTENT_LENGTH_AUTO, contentType);
	}

	/**
	 * Creates a new GZIPRequestEntity with known length. No content type
	 * will be specified to the server.
	 * 
	 * @param content
	 *            the content to write to the server
	 * @param contentLength
	 *            the number of bytes in {@code content} to send to the server. If
	 *            contentLength is {@code CONTENT_LENGTH_AUTO}, the data will be
	 *            buffered locally when the length is requested.
	 */
	public GZIPRequestEntity(InputStream content, long contentLength) {
		this(content, contentLength, null);
	}

	/**
	 * Creates a new GZIPRequestEntity.
	 * 
	 * @param content
	 *            the content to write to the server
	 * @param contentLength
	 *            the number of bytes in {@code content} to send to the server. If
	 *            contentLength is {@code CONTENT_LENGTH_AUTO}, the data will be
	 *            buffered locally when the length is requested.
	 * @param contentType
	 *            the content type of the data to send to the server. May be
	 *            {@code null}
	 */
	public GZIPRequestEntity(InputStream content, long contentLength, String contentType) {
		super();
		if (content == null) {
			throw new IllegalArgumentException("The content cannot be null");
		}
		this.content = content;
		this.contentLength = contentLength;
		this.contentType = contentType;
	}

	/**
	 * Buffers the content first if its length is {@code CONTENT_LENGTH_AUTO}.
	 * 
	 * @return the content length
	 */
	public long getContentLength() {
		// The first call reads the whole stream into memory. After that, content is null and
		// writeRequest uses the buffer.
		if (contentLength == CONTENT_LENGTH_AUTO && buffer == null) {
			bufferContent();
		}
		return this.contentLength;
	}

	/**
	 * Gets this request entity's content type. The value passed in to the
	 * constructor of this entity will be returned, which may be {@code null}.
	 */
	public String getContentType() {
		return this.contentType;
	}

	/**
	 * @return {@code true} if the content has been buffered
	 */
	public boolean isRepeatable() {
		return this.buffer != null;
	}

	/**
	 * If reading fails, both content and buffer are dropped and the length becomes 0, so a later
	 * writeRequest throws IllegalStateException.
	 */
	private void bufferContent() {
		if (this.buffer != null) {
			return;
		}
		if (this.content != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int l = 0;
				while ((l = this.content.read(b)) >= 0) {
					System.out.println("buffer content l :" + l);
					baos.write(b, 0, l);
				}
				this.buffer = baos.toByteArray();
				// Clearing content sends writeRequest down the buffer branch, which can be
				// repeated.
				this.content = null;
				// The declared length is that of the gzipped body that writeRequest writes.
				ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
				GZIPOutputStream gzipOutStream = new GZIPOutputStream(gzipped);
				gzipOutStream.write(this.buffer);
				gzipOutStream.finish();
				this.contentLength = gzipped.size();
			} catch (IOException e) {
				e.printStackTrace();
				this.buffer = null;
				this.content = null;
				this.contentLength = 0;
			}
		}

	}

	/**
	 * Writes the content, gzip-compressed, to the given output stream, either
	 * from the input stream or from the buffer.
	 * 
	 * @throws java.io.IOException
	 */
	public void writeRequest(OutputStream out) throws IOException {

		// finish writes the gzip trailer but does not close out, so closing stays with the caller.
		GZIPOutputStream gzipOutStream = new GZIPOutputStream(out);
		try {
			// The stream branch can be used only once. A second call finds the stream at its end
			// and writes an empty gzip body.
			if (this.content != null) {
				byte[] b = new byte[4096];
				int l = this.content.read(b);
				while (l >= 0) {

					gzipOutStream.write(b, 0, l);

					mTotal += l;
					l = this.content.read(b);
				}
				gzipOutStream.flush();
			} else if (this.buffer != null) {
				System.out.println("write buffer");
				gzipOutStream.write(this.buffer);
			} else {
				throw new IllegalStateException("Content must be set before entity is written");
			}
		} finally {
			if (gzipOutStream != null) {
				gzipOutStream.flush();
				gzipOutStream.finish();
			}

			gzipOutStream = null;

		}

	}

	public InputStream getContent() {
		return content;
	}

	public long getNbreBytesTransfere() {
		return mTotal;
	}
}
