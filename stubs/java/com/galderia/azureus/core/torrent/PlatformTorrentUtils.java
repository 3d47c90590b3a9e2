/*
 * Stand-in for the torrent engine's content torrent fields. A content torrent carries a top-level
 * dictionary "content" with "Title", "DRM" (1 = protected), "Expires On" (ms since the epoch),
 * "Content Network" (an id) and "Content Hash".
 */
package com.galderia.azureus.core.torrent;

import java.util.Map;

import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.torrent.TOTorrent;

public class PlatformTorrentUtils {

	private static final String CONTENT = "content";
	private static final String PARAM_OPENED = "content.opened";

	private static Object get(TOTorrent torrent, String key) {
		Map<String, Object> content = torrent == null ? null : torrent.getAdditionalMapProperty(CONTENT);
		return content == null ? null : content.get(key);
	}

	private static long getLong(TOTorrent torrent, String key) {
		Object value = get(torrent, key);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public static boolean isContent(TOTorrent torrent, boolean requireContentHash) {
		return torrent != null && torrent.getAdditionalMapProperty(CONTENT) != null
				&& (!requireContentHash || get(torrent, "Content Hash") != null);
	}

	public static String getContentTitle(TOTorrent torrent) {
		Object title = get(torrent, "Title");
		return title == null ? null : title.toString();
	}

	public static boolean isContentDRM(TOTorrent torrent) {
		return getLong(torrent, "DRM") == 1;
	}

	public static long getExpiresOn(TOTorrent torrent) {
		return getLong(torrent, "Expires On");
	}

	public static long getContentNetworkID(TOTorrent torrent) {
		return getLong(torrent, "Content Network");
	}

	public static void setHasBeenOpened(DownloadManager dm, boolean opened) {
		dm.getDownloadState().setLongParameter(PARAM_OPENED, opened ? 1 : 0);
	}
}
