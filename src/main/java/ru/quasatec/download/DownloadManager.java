package ru.quasatec.download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's download list by item id, and the id of the item that plays ("" for none).
 */
public class DownloadManager {

	private static final DownloadManager INSTANCE = new DownloadManager();

	private final Map<String, IDownload> downloads = new ConcurrentHashMap<String, IDownload>();
	private volatile String currentDownloadPlaying = "";

	public static DownloadManager instance() {
		return INSTANCE;
	}

	public void addDownload(IDownload download) {
		downloads.put(download.getId(), download);
	}

	public void removeDownload(IDownload download) {
		downloads.remove(download.getId(), download);
	}

	/** The item with this id, null for none. */
	public IDownload getDownload(String id) {
		return id == null ? null : downloads.get(id);
	}

	public String getCurrentDownloadPlaying() {
		return currentDownloadPlaying;
	}

	public void setCurrentDownloadPlaying(String id) {
		currentDownloadPlaying = id;
	}
}
