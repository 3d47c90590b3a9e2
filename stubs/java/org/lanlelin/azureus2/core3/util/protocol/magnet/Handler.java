/*
 * Stand-in for the torrent engine's magnet: URL handler (found through java.protocol.handler.pkgs,
 * which the core sets): a magnet link is a URL, and its connection is that of its torrent's source
 * (TorrentOpener.getMagnetSource).
 */
package org.lanlelin.azureus2.core3.util.protocol.magnet;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.lanlelin.azureus2.ui.swt.mainwindow.TorrentOpener;

public class Handler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL magnet) throws IOException {
		String source = TorrentOpener.getMagnetSource(magnet.toString());
		if (source == null) {
			throw new IOException("a magnet link with neither source nor hash: " + magnet);
		}
		return new URL(source).openConnection();
	}
}
