package com.galderia.azureus.core.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * The source of a stream file: an http URL, reopened at a byte with a Range request when its server
 * accepts ranges, or a file. A stream that ends before its length fails. A stream opens when its
 * details are asked for it (by the context of the file that reads).
 */
public class UrlStreamFactory implements DiskManagerFileInfoStreamDirect.StreamFactory {

	private final URL url;

	public UrlStreamFactory(URL url) {
		this.url = url;
	}

	/** The length of the source: the file's, or the Content-Length of a HEAD request; -1 when unknown. */
	public long getLength() throws IOException {
		if (isFile()) {
			return file().length();
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("HEAD");
			return connection.getContentLengthLong();
		} finally {
			connection.disconnect();
		}
	}

	@Override
	public StreamDetails getStream(Object owner) {
		return new Details();
	}

	@Override
	public void destroyed(Object owner) {
		// each stream is closed by its reader
	}

	private boolean isFile() {
		return "file".equals(url.getProtocol());
	}

	private File file() {
		return new File(url.getPath());
	}

	private class Details implements StreamDetails {
		/** where the current stream ends: the source's length, -1 when unknown */
		private volatile long end = -1;
		private volatile long position;
		private volatile boolean supportRange;

		@Override
		public InputStream getStream() {
			try {
				return getStream(0);
			} catch (IOException e) {
				return new InputStream() {
					@Override
					public int read() throws IOException {
						throw e;
					}
				};
			}
		}

		@Override
		public InputStream getStream(long pos) throws IOException {
			InputStream in;
			if (isFile()) {
				in = new FileInputStream(file());
				end = file().length();
				supportRange = true;
				in.skip(pos);
			} else {
				URLConnection connection = url.openConnection();
				if (pos > 0) {
					connection.setRequestProperty("Range", "bytes=" + pos + "-");
				}
				in = connection.getInputStream();
				supportRange = "bytes".equalsIgnoreCase(connection.getHeaderField("Accept-Ranges"));
				long length = connection.getContentLengthLong();
				end = length < 0 ? -1 : pos + length;
			}
			position = pos;
			return new FilterInputStream(in) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					if (n > 0) {
						position += n;
					} else if (n < 0 && hasFailed()) {
						// broken off: the copy opens the source again where it broke
						throw new IOException("the stream ended at byte " + position + " of " + end);
					}
					return n;
				}
			};
		}

		@Override
		public boolean isSupportRange() {
			return supportRange;
		}

		/** The source ended before its length. */
		@Override
		public boolean hasFailed() {
			return end >= 0 && position < end;
		}
	}
}
