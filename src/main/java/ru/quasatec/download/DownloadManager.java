package ru.quasatec.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.global.GlobalManagerListener;
import org.lanlelin.azureus2.ui.swt.mainwindow.OpenContext;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;

import ru.normevel.core.utils.JSON;
import ru.normevel.search.SearchResult;
import ru.normevel.torrents.TorrentsSearchResult;

/**
 * The program's download list by item id, in the order added, and the id of the item that plays ("" for
 * none).
 */
public class DownloadManager {

	private static final DownloadManager INSTANCE = new DownloadManager();
	/** the types of the filters 3 to 5 */
	private static final String[] FILTER_TYPES = { null, null, null, "music", "episode", "movie" };

	private final Map<String, IDownload> downloads = Collections.synchronizedMap(new LinkedHashMap<String, IDownload>());
	private volatile String currentDownloadPlaying = "";

	public static DownloadManager instance() {
		return INSTANCE;
	}

	/** Its kept result is dated when it first comes into the list. */
	public void addDownload(IDownload download) {
		downloads.put(download.getId(), download);
		SearchResult result = OpenMyPageListener.getSearchResult(download.getId());
		if (result != null && result.getDownloadCreationTime() == 0) {
			result.setDownloadCreationTime(System.currentTimeMillis());
			OpenMyPageListener.saveFile(result);
		}
	}

	public void removeDownload(IDownload download) {
		downloads.remove(download.getId(), download);
	}

	/** The item with this id, null for none. */
	public IDownload getDownload(String id) {
		return downloads.get(id);
	}

	private List<IDownload> getDownloads() {
		synchronized (downloads) {
			return new ArrayList<IDownload>(downloads.values());
		}
	}

	public String getCurrentDownloadPlaying() {
		return currentDownloadPlaying;
	}

	public void setCurrentDownloadPlaying(String id) {
		currentDownloadPlaying = id;
	}

	/**
	 * Keeps each download of the engine in the list, those there and those added (restored, or opened by
	 * TorrentOpener), under a kept result (for one without: its name, the image its OpenContext names, and
	 * play-only when opened to play, which it does).
	 */
	public void addDownloads(GlobalManager globalManager) {
		globalManager.addListener(new GlobalManagerListener() {

			@Override
			public void downloadManagerAdded(org.lanlelin.azureus2.core3.download.DownloadManager dm) {
				String id = TorrentDownload.getId(dm);
				if (id == null) {
					return;
				}
				OpenContext context = (OpenContext) dm.getUserData(OpenContext.class);
				if (OpenMyPageListener.getSearchResult(id) == null) {
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					map.put("itemId", id);
					map.put("title", dm.getDisplayName());
					map.put("torrent", dm.getTorrentFileName());
					map.put("size", String.valueOf(dm.getSize()));
					map.put("preview", context == null ? null : context.getParam("image"));
					map.put("playOnly", String.valueOf(context != null && context.isPlay()));
					OpenMyPageListener.saveFile(new TorrentsSearchResult(map));
				}
				addDownload(new TorrentDownload(id));
				if (context != null && context.isPlay()) {
					ZonaBrowser.getInstance().play(Collections.<String, Object> singletonMap("id", id));
				}
			}

			@Override
			public void downloadManagerRemoved(org.lanlelin.azureus2.core3.download.DownloadManager dm) {
				downloads.remove(TorrentDownload.getId(dm));
			}

			@Override
			public void destroyInitiated() {
			}

			@Override
			public void destroyed() {
			}

			@Override
			public void seedingStatusChanged(boolean seedingOnlyMode, boolean potentiallySeedingOnlyMode) {
			}
		}, true);
	}

	/**
	 * The downloads as the page's JSON object by id, of a filter type (0 all, 1 active, 2 done, 3 music,
	 * 4 episodes, 5 movies), each with whether it is selected and whether it plays.
	 *
	 * @param onlyChanged only those changed since they were last given
	 * @param ids only these, null for all
	 * @param selected the ids selected, null for none
	 */
	public String getDownloadsAsJSONString(boolean onlyChanged, int filterType, Set<String> ids, Set<String> selected) {
		String playing = FileInfo.getDownloadId(currentDownloadPlaying);
		Map<String, Object> items = new LinkedHashMap<String, Object>();
		for (IDownload item : getDownloads()) {
			AbstractDownload download = (AbstractDownload) item;
			if (ids != null && !ids.contains(download.getId())) {
				continue;
			}
			Map<String, Object> status = download.getStatus();
			boolean done = "done".equals(status.get("state"));
			if (onlyChanged && !download.isChanged() || filterType == 1 && done || filterType == 2 && !done
					|| filterType > 2 && !FILTER_TYPES[filterType].equals(status.get("type"))) {
				continue;
			}
			download.setChanged(false);
			status.put("selected", selected != null && selected.contains(download.getId()));
			status.put("playing", download.getId().equals(playing));
			items.put(download.getId(), status);
		}
		return JSON.toString(items);
	}

	/** Marks the result as downloading, done and playing as its download is. */
	public void updateSearchResultStatus(SearchResult result) {
		AbstractDownload download = (AbstractDownload) getDownload(result.getId());
		boolean done = download != null && "done".equals(download.getState());
		result.setStatusDownloading(download != null && !done);
		result.setStatusDone(done);
		result.setStatusPlaying(result.getId() != null && result.getId().equals(FileInfo.getDownloadId(currentDownloadPlaying)));
	}

	public boolean hasDownload(String id) {
		return downloads.containsKey(id);
	}

	/** The downloads of music, in the list's order. */
	public List<IDownload> getMusicDownloads() {
		List<IDownload> music = new ArrayList<IDownload>();
		for (IDownload download : getDownloads()) {
			if ("music".equals(((AbstractDownload) download).getType())) {
				music.add(download);
			}
		}
		return music;
	}

	/**
	 * Deletes the oldest download kept only for playing, other than the one the player plays and than
	 * forDownload.
	 *
	 * @return whether an old download was removed to make room for this one
	 */
	public boolean checkAndRemoveOldDownloads(boolean removeData, org.lanlelin.azureus2.core3.download.DownloadManager forDownload) {
		String playing = ZonaBrowser.getInstance().getVideoPlayer().isActive() ? FileInfo.getDownloadId(currentDownloadPlaying) : null;
		String added = TorrentDownload.getId(forDownload);
		IDownload oldest = null;
		long oldestTime = Long.MAX_VALUE;
		for (IDownload download : getDownloads()) {
			SearchResult result = OpenMyPageListener.getSearchResult(download.getId());
			long time = result == null ? 0 : result.getDownloadCreationTime();
			if (download.isPlayOnly() && !download.getId().equals(playing) && !download.getId().equals(added) && time < oldestTime) {
				oldest = download;
				oldestTime = time;
			}
		}
		if (oldest == null) {
			return false;
		}
		oldest.delete(removeData);
		return true;
	}
}
