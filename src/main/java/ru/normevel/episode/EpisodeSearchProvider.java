package ru.normevel.episode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.UrlSearchResult;
import ru.normevel.search.ZonaSearchException;

/**
 * The episodes of a serial: QUERY is the URL of its episode list, a JSON array of UrlSearchResult
 * maps (url, title, preview, status), each episode a result of type "episode" in the list's order.
 */
public class EpisodeSearchProvider {

	public SearchResults search(Map<String, String> params) throws ZonaSearchException {
		try {
			Object[] items = (Object[]) JSON.parse(FileDownload.downloadUrl(params.get("QUERY"), Utils.UTF_8_CHARSET));
			List<SearchResult> episodes = new ArrayList<>(items.length);
			for (Object item : items) {
				UrlSearchResult episode = new UrlSearchResult((Map) item);
				episode.setSearchType("episode");
				episodes.add(episode);
			}
			return new SearchResults(episodes, episodes.size());
		} catch (IOException | RuntimeException e) {
			throw new ZonaSearchException(e);
		}
	}
}
