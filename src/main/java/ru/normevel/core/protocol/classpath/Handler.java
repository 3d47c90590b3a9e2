/*
 * Stream handler whose connections are each opened as a new ClassPathURLConnection for the URL.
 */
package ru.normevel.core.protocol.classpath;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	@Override protected URLConnection openConnection(URL u) throws IOException {
		return new ClassPathURLConnection(u);
	}
}
