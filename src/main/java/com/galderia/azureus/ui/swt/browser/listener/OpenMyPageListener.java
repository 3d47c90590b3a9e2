package com.galderia.azureus.ui.swt.browser.listener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lanlelin.azureus2.core3.util.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galderia.azureus.core.impl.AzureusCoreImpl;

import ru.normevel.core.utils.FileStore;
import ru.normevel.core.utils.JSON;
import ru.normevel.search.SearchResult;
import ru.normevel.search.zona.ZonaEntitySearchResultWatched;
import ru.normevel.search.zona.ZonaTorrentSearchResult;

/**
 * "My page": the results kept by the user (played, downloaded, watched) by id, saved with their class in
 * the user folder's myResults.json and read back through the class's Map constructor.
 */
public class OpenMyPageListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(OpenMyPageListener.class);

	private static final FileStore STORE = new FileStore(FileUtil.getUserFile("myResults.json"));
	private static Map<String, SearchResult> results;

	/** The kept result with this id, null for none. */
	public static synchronized SearchResult getSearchResult(String id) {
		return results().get(id);
	}

	public static synchronized void saveFile(SearchResult result) {
		results().put(result.getId(), result);
		save();
	}

	public static synchronized void removeResult(String id) {
		if (results().remove(id) != null) {
			save();
		}
	}

	/** The torrent's film was watched. */
	public static synchronized void addWatched(ZonaTorrentSearchResult result) {
		result.setStatusWatched(true);
		saveFile(result);
	}

	/** Which items of a group getItemsByType gives. */
	public enum GetItemsFilter {
		FAVORITE, FOLLOW
	}

	/** The items of a group as the page's maps, each with its "itemId". */
	public static List<Map<String, Object>> getItemsByType(String group, GetItemsFilter filter) {
		throw new UnsupportedOperationException("issue 13");
	}

	public static void addFavorite(SearchResult result, boolean sync) {
		throw new UnsupportedOperationException("issue 13");
	}

	public static void removeFavorite(SearchResult result, boolean sync) {
		throw new UnsupportedOperationException("issue 13");
	}

	public static void addFollow(SearchResult result, boolean sync) {
		throw new UnsupportedOperationException("issue 13");
	}

	public static void removeFollow(SearchResult result, boolean sync) {
		throw new UnsupportedOperationException("issue 13");
	}

	public static List<ZonaEntitySearchResultWatched> getWatched(String typeId) {
		throw new UnsupportedOperationException("issue 13");
	}

	public static void addWatched(ZonaTorrentSearchResult result, boolean sync) {
		throw new UnsupportedOperationException("issue 13");
	}

	public static void removeWatched(SearchResult result, boolean sync) {
		throw new UnsupportedOperationException("issue 13");
	}

	public static void updateItemCounters() {
		throw new UnsupportedOperationException("issue 13");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, SearchResult> results() {
		if (results == null) {
			results = new LinkedHashMap<String, SearchResult>();
			String text = STORE.load();
			if (text != null) {
				for (Object item : ((Map<String, Object>) JSON.parse(text)).values()) {
					try {
						Map<String, Object> map = (Map<String, Object>) item;
						SearchResult result = (SearchResult) Class.forName((String) map.get("class")).getConstructor(Map.class).newInstance(map);
						results.put(result.getId(), result);
					} catch (Exception e) {
						LOGGER.error("can't read a kept result", e);
					}
				}
			}
		}
		return results;
	}

	private static void save() {
		STORE.save(JSON.toString(results));
	}

	private static final AtomicBoolean MY_DOWNLOADS = new AtomicBoolean();

	/** Once: the program's download list takes in the engine's downloads, those there and each one added. */
	public static void initMyDownloads() {
		if (MY_DOWNLOADS.compareAndSet(false, true)) {
			ru.quasatec.download.DownloadManager.instance().addDownloads(AzureusCoreImpl.getSingleton().getGlobalManager());
		}
	}
}
