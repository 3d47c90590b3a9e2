/*
 * Stand-in for the engine UI's torrent opener: adds torrents from files, URLs and magnet links to the
 * global manager (saved under "Default save path"), and remembers the folder the file dialog last
 * showed. A magnet link's torrent is fetched from its exact source ("xs"), else from the torrent
 * cache (the setting "Torrent Cache Host": http://<host>/torrent/<HEX INFO HASH>.torrent). A download
 * added by URL or magnet keeps its OpenContext as user data under OpenContext.class, set before the
 * global manager's listeners are told of it.
 */
package org.lanlelin.azureus2.ui.swt.mainwindow;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.ui.swt.Alerts;
import org.lanlelin.azureus2.ui.swt.OpenTorrentWindow;

import com.galderia.azureus.core.impl.AzureusCoreImpl;

import ru.normevel.core.utils.URLWithParams;

public class TorrentOpener {

	private static final String FILTER_PATH = "previous.filter.dir.torrent";
	private static final String TORRENT_CACHE_HOST = "Torrent Cache Host";
	private static final String TORRENT_CACHE_HOST_DEFAULT = "torrent-cache.example";

	public static String getFilterPathTorrent() {
		return COConfigurationManager.getStringParameter(FILTER_PATH);
	}

	/** @return the parent folder of path, null for null */
	public static String setFilterPathTorrent(String path) {
		if (path == null) {
			return null;
		}
		String parent = new File(path).getParent();
		COConfigurationManager.setParameter(FILTER_PATH, parent);
		return parent;
	}

	/** Adds the torrent files; one that can't be read raises an alert. */
	public static void openTorrents(String[] paths) {
		for (String path : paths) {
			open(path, null);
		}
	}

	/**
	 * Fetches (on a thread of its own) the torrent of an http URL or a magnet link and adds it; a
	 * failure raises an alert. No caller passes a referrer or headers.
	 */
	public static void openTorrent(final String url, String referrer, Map<String, String> headers, final OpenContext context) {
		new AEThread2("TorrentOpener") {
			@Override
			public void run() {
				open(url, context);
			}
		}.start();
	}

	private static void open(String location, final OpenContext context) {
		GlobalManager gm = AzureusCoreImpl.getSingleton().getGlobalManager();
		if (OpenTorrentWindow.openTorrent(gm, location, context == null ? null : dm -> dm.setUserData(OpenContext.class, context)) == null) {
			Alerts.showErrorMessageBox(new Object[0], "can't open the torrent " + location);
		}
	}

	/** The URL of a magnet link's torrent: its exact source, else the cache's for its info hash; null when it has neither. */
	public static String getMagnetSource(String magnet) {
		int query = magnet.indexOf('?');
		Map<String, String> params = URLWithParams.parseParams(query < 0 ? null : magnet.substring(query + 1));
		if (params.containsKey("xs")) {
			return URLDecoder.decode(params.get("xs"), StandardCharsets.UTF_8);
		}
		String topic = URLDecoder.decode(params.getOrDefault("xt", ""), StandardCharsets.UTF_8);
		if (!topic.startsWith("urn:btih:")) {
			return null;
		}
		return "http://" + COConfigurationManager.getStringParameter(TORRENT_CACHE_HOST, TORRENT_CACHE_HOST_DEFAULT) + "/torrent/"
				+ topic.substring(9).toUpperCase() + ".torrent";
	}
}
