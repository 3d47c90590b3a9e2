package ru.quasatec.download;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.normevel.search.SearchResult;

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

	/**
	 * The downloads as the page's JSON, of a filter type (0 all, 1 active, 2 done, 3 music, 4 episodes,
	 * 5 movies).
	 */
	public String getDownloadsAsJSONString(boolean onlyChanged, int filterType, Set<String> ids, Set<String> selected) {
		throw new UnsupportedOperationException("issue 13");
	}

	public void updateSearchResultStatus(SearchResult result) {
		throw new UnsupportedOperationException("issue 13");
	}

	public boolean hasDownload(String id) {
		throw new UnsupportedOperationException("issue 13");
	}

	public List<IDownload> getMusicDownloads() {
		throw new UnsupportedOperationException("issue 13");
	}

	/** @return whether an old download was removed to make room for this one */
	public boolean checkAndRemoveOldDownloads(boolean removeData, org.lanlelin.azureus2.core3.download.DownloadManager forDownload) {
		throw new UnsupportedOperationException("issue 13");
	}
}
