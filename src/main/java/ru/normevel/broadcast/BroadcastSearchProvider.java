package ru.normevel.broadcast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.normevel.core.utils.IRunnableWithException;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.search.AbstractSearchProvider;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.ZonaSearchException;

/**
 * Searches the broadcasts of the parser's list: an item is found when each word of QUERY is in its
 * title or in one of its titles by language (case ignored); a blank QUERY finds every item. The
 * list's order is kept.
 */
public class BroadcastSearchProvider extends AbstractSearchProvider {
	private final BroadcastParser parser;

	public BroadcastSearchProvider(BroadcastParser parser) {
		this.parser = parser;
	}

	@Override
	public SearchResults search(Map<String, String> params) throws ZonaSearchException {
		String query = params.get("QUERY");
		String[] words = StringHelper.isEmpty(query) ? new String[0] : query.trim().toLowerCase().split("\\s+");
		try {
			List<SearchResult> result = new ArrayList<>();
			for (BroadcastSearchResult item : parser.parseBroadcasts()) {
				String titles = (item.getName() + " " + String.join(" ", item.getNameMap().values())).toLowerCase();
				boolean found = true;
				for (String word : words) {
					found &= titles.contains(word);
				}
				if (found) {
					result.add(item);
				}
			}
			return new SearchResults(result, result.size());
		} catch (IOException e) {
			throw new ZonaSearchException(e);
		}
	}

	@Override
	public String getName() {
		return "Трансляции";
	}

	@Override
	public String getSearchType() {
		return "sport";
	}

	@Override
	public IRunnableWithException<Exception> wrapLogin(IRunnableWithException<Exception> delegate, Map<String, String> params,
			ValueHolder<Map<String, Object>> loginData) {
		return delegate;
	}
}
