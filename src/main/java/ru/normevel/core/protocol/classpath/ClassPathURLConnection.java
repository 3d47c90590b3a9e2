package ru.normevel.core.protocol.classpath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * classpath://host/path reads the resource "host/path" through the context ClassLoader.
 */
public class ClassPathURLConnection extends URLConnection {

	protected ClassPathURLConnection(URL url) {
		super(url);
	}

	/**
	 * Nothing is opened here; the resource is opened in getInputStream.
	 */
	@Override public void connect() throws IOException {}

	@Override
	public InputStream getInputStream() throws IOException {
		String resource = getURL().getHost() + getURL().getPath();
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
		if(is == null) {
			throw new FileNotFoundException(resource);
		}
		return is;
	}
}
