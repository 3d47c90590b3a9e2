/*
 * Stream handler whose connections are each opened as a new WorkspaceURLConnection for the URL.
 */
package ru.normevel.core.protocol.workspace;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	@Override protected URLConnection openConnection(URL u) throws IOException {
		return new WorkspaceURLConnection(u);
	}
}
