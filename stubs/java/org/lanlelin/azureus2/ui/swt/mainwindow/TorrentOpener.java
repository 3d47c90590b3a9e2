/*
 * Stand-in for the engine UI's torrent opener: adds torrents from files, URLs and magnet links to the
 * global manager, and remembers the folder the file dialog last showed.
 */
package org.lanlelin.azureus2.ui.swt.mainwindow;

import java.util.Map;

public class TorrentOpener {

	public static String getFilterPathTorrent() {
		throw new UnsupportedOperationException("issue 13");
	}

	/** @return the parent folder of path, null for null */
	public static String setFilterPathTorrent(String path) {
		throw new UnsupportedOperationException("issue 13");
	}

	public static void openTorrents(String[] paths) {
		throw new UnsupportedOperationException("issue 13");
	}

	public static void openTorrent(String url, String referrer, Map<String, String> headers, OpenContext context) {
		throw new UnsupportedOperationException("issue 13");
	}
}
