package com.galderia.azureus.ui.swt.browser.listener;

import java.util.ArrayList;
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
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.search.zona.ZonaEntitySearchResultWatched;
import ru.normevel.search.zona.ZonaTorrentSearchResult;
import ru.normevel.search.zona.type.EntityType;
import ru.quasatec.sync.manager.SyncVariableRegister;
import ru.quasatec.sync.manager.SyncableVariable;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * "My page": the results kept by the user (played, downloaded, favorites, follows) by id, saved with their
 * class in the user folder's myResults.json and read back through the class's Map constructor, and the
 * watched films and series, kept so in myWatched.json. Favorites, follows and watched items are synced
 * through the OpenMyPageListenerSync handlers.
 */
public class OpenMyPageListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(OpenMyPageListener.class);

	private static final FileStore STORE = new FileStore(FileUtil.getUserFile("myResults.json"));
	private static final FileStore WATCHED_STORE = new FileStore(FileUtil.getUserFile("myWatched.json"));
	private static Map<String, SearchResult> results;
	/** The watched entities by their id. */
	private static Map<String, SearchResult> watched;

	/** The kept result with this id, else the watched entity, null for none. */
	public static synchronized SearchResult getSearchResult(String id) {
		SearchResult result = results().get(id);
		return result != null ? result : watched().get(id);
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

	/** The torrent's film was watched: kept so, and its entity kept as watched and synced. */
	public static void addWatched(ZonaTorrentSearchResult result) {
		result.setStatusWatched(true);
		saveFile(result);
		addWatched(result, true);
	}

	/** Which items of a group getItemsByType gives; each is synced per group as "favorite-movie" and so on. */
	public enum GetItemsFilter {
		FAVORITE, FOLLOW;

		String getVarName(String group) {
			return name().toLowerCase() + "-" + group;
		}
	}

	/** The groups whose favorites, follows and watched items are synced. */
	private static final EntityType[] SYNCED_TYPES = { EntityType.MOVIE, EntityType.EPISODE };
	private static final String WATCHED_VAR = "watched";

	/**
	 * Registers the synced sets of favorites and follows of each synced group and the watched pairs, before
	 * a sync manager starts.
	 */
	public static void registerSyncVariables() {
		SyncVariableRegister register = SyncVariableRegister.getInstance();
		for (EntityType type : SYNCED_TYPES) {
			register.registerVariable(GetItemsFilter.FAVORITE.getVarName(type.getId()), new OpenMyPageListenerSync.IdSetValueHolder(
					type.getId(), GetItemsFilter.FAVORITE), new OpenMyPageListenerSync.FavoriteHandler(), SyncableVariable.ChangeScopeType.NONE);
			register.registerVariable(GetItemsFilter.FOLLOW.getVarName(type.getId()), new OpenMyPageListenerSync.IdSetValueHolder(
					type.getId(), GetItemsFilter.FOLLOW), new OpenMyPageListenerSync.FollowHandler(), SyncableVariable.ChangeScopeType.NONE);
		}
		register.registerVariable(WATCHED_VAR, new OpenMyPageListenerSync.WatchedIdListValueHolder(SYNCED_TYPES),
				new OpenMyPageListenerSync.WatcherHandler(), SyncableVariable.ChangeScopeType.NONE);
	}

	/** The items of a group as the page's maps, each with its "itemId". */
	public static synchronized List<Map<String, Object>> getItemsByType(String group, GetItemsFilter filter) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (SearchResult result : results().values()) {
			if (group.equals(result.getSearchType()) && (filter == GetItemsFilter.FAVORITE ? result.isFavorite() : result.isFollow())) {
				items.add(new LinkedHashMap<String, Object>(result.toMap()));
			}
		}
		return items;
	}

	/** Kept as a favorite (the sync's handlers call it with sync false); null (an id nothing knows) does nothing. */
	public static void addFavorite(SearchResult result, boolean sync) {
		mark(result, GetItemsFilter.FAVORITE, true);
	}

	public static void removeFavorite(SearchResult result, boolean sync) {
		mark(result, GetItemsFilter.FAVORITE, false);
	}

	public static void addFollow(SearchResult result, boolean sync) {
		mark(result, GetItemsFilter.FOLLOW, true);
	}

	public static void removeFollow(SearchResult result, boolean sync) {
		mark(result, GetItemsFilter.FOLLOW, false);
	}

	private static void mark(SearchResult result, GetItemsFilter filter, boolean on) {
		if (result == null) {
			return;
		}
		synchronized (OpenMyPageListener.class) {
			SearchResult kept = results().get(result.getId());
			if (kept == null) {
				kept = result;
				results.put(kept.getId(), kept);
			}
			if (filter == GetItemsFilter.FAVORITE) {
				kept.setFavorite(on);
			} else {
				kept.setFollow(on);
			}
			save();
		}
		updateItemCounters();
	}

	/** The watched films or series of a group, each with the torrent it was watched from. */
	public static synchronized List<ZonaEntitySearchResultWatched> getWatched(String typeId) {
		List<ZonaEntitySearchResultWatched> list = new ArrayList<ZonaEntitySearchResultWatched>();
		for (SearchResult result : watched().values()) {
			if (typeId.equals(result.getSearchType())) {
				list.add((ZonaEntitySearchResultWatched) result);
			}
		}
		return list;
	}

	/** The torrent's film or series was watched from it; its entity comes from the search index. */
	public static void addWatched(ZonaTorrentSearchResult result, boolean sync) {
		ZonaEntitySearchResult entity;
		try {
			entity = result.getEntity();
		} catch (ZonaSearchException e) {
			LOGGER.error("no entity of the watched torrent " + result.getId(), e);
			return;
		}
		if (entity == null) {
			return;
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>(entity.toJSONMap());
		map.put("torrent", result.toJSONMap());
		synchronized (OpenMyPageListener.class) {
			watched().put(entity.getId(), new ZonaEntitySearchResultWatched(map));
			WATCHED_STORE.save(JSON.toString(watched));
		}
		if (sync) {
			sync(WATCHED_VAR);
		}
		updateItemCounters();
	}

	/** The entity is no longer watched (the sync's handler calls it with sync false); null does nothing. */
	public static void removeWatched(SearchResult result, boolean sync) {
		if (result == null) {
			return;
		}
		synchronized (OpenMyPageListener.class) {
			if (watched().remove(result.getId()) == null) {
				return;
			}
			WATCHED_STORE.save(JSON.toString(watched));
		}
		updateItemCounters();
	}

	/** The counts of favorites, follows and watched items (history) to the page. */
	public static void updateItemCounters() {
		Map<String, Integer> counters = new LinkedHashMap<String, Integer>();
		synchronized (OpenMyPageListener.class) {
			int favorites = 0;
			int follows = 0;
			for (SearchResult result : results().values()) {
				favorites += result.isFavorite() ? 1 : 0;
				follows += result.isFollow() ? 1 : 0;
			}
			counters.put("favorite", favorites);
			counters.put("follow", follows);
			counters.put("history", watched().size());
		}
		BrowserFunctionInvoker.setItemCounters(counters);
	}

	/** The variable's local value, as it now is, goes to the current sync manager. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void sync(String varName) {
		SyncableVariable var = SyncVariableRegister.getInstance().getVariable(varName);
		if (var != null) {
			var.setValue(var.getValue());
		}
	}

	private static Map<String, SearchResult> results() {
		if (results == null) {
			results = load(STORE);
		}
		return results;
	}

	private static Map<String, SearchResult> watched() {
		if (watched == null) {
			watched = load(WATCHED_STORE);
		}
		return watched;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, SearchResult> load(FileStore store) {
		Map<String, SearchResult> loaded = new LinkedHashMap<String, SearchResult>();
		String text = store.load();
		if (text != null) {
			for (Object item : ((Map<String, Object>) JSON.parse(text)).values()) {
				try {
					Map<String, Object> map = (Map<String, Object>) item;
					SearchResult result = (SearchResult) Class.forName((String) map.get("class")).getConstructor(Map.class).newInstance(map);
					loaded.put(result.getId(), result);
				} catch (Exception e) {
					LOGGER.error("can't read a kept result", e);
				}
			}
		}
		return loaded;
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
