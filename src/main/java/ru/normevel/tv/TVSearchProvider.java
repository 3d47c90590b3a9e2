/*
 * Searches TV channels by name. It asks the parser for channels and programme lists, scores each
 * channel against the query words, and returns the channels best match first. With an empty query
 * every channel is returned, ordered by name.
 */
package ru.normevel.tv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.normevel.core.utils.IRunnableWithException;
import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.search.AbstractSearchProvider;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.ZonaSearchException;

public class TVSearchProvider extends AbstractSearchProvider {
	private ITVParser parser;

	public TVSearchProvider(ITVParser parser) {
		this.parser = parser;
	}

	@Override
	public SearchResults search(final Map<String, String> params) throws ZonaSearchException {
		final String query = params.get("QUERY");

		// The keyword array keeps duplicates while words is a set. A repeated keyword adds to its
		// score more than once but counts only once toward the all-words check.
		final String[] keywords = StringHelper.isEmpty(query) ? new String[0] : query.trim().toLowerCase().split("\\s+");
		final Set<String> words = StringHelper.isEmpty(query) ? Collections.emptySet() : new HashSet<>(Arrays.asList(keywords));

		try {
			List<PairValue<SearchResult, Double>> list = new ArrayList<>();

			List<TVChannel> tvChannels = parser.parseTVChannels(params);

			Map<String, List<Map<String, Object>>> programList = parser.parseProgramList();

			for (TVChannel c : tvChannels) {
				Map<String, Double> subMap = new HashMap<>();
				String s = c.name.toLowerCase();

				for (String keyword : keywords) {
					if (s.contains(keyword)) {
						Double d = subMap.get(keyword);

						if (d == null) {
							d = 0d;
						}

						// Each matching keyword adds its share of the name length. For the name
						// "sport 1 hd" (10 chars) and the query "sport hd" this gives 0.5 and 0.2,
						// and since both words match, 1 is added, for a score of 1.7. Matching is
						// by substring, so "hd" also matches inside longer words.
						subMap.put(keyword, d + ((double) keyword.length() / s.length()));
					}
				}

				double score = 0d;

				// With an empty query both sizes are 0, so every channel scores 1 and none is
				// filtered out.
				if (subMap.size() == words.size()) score++;

				for (Double d : subMap.values()) {
					score += d;
				}

				// With a non-empty query, a channel that matches no keyword is skipped.
				if (!words.isEmpty() && !(score > 0)) continue;

				TVSearchResult result = new TVSearchResult(c);

				if (programList != null) {
					// Programme lists are keyed by the raw channel id, not by the prefixed form
					// that getId returns.
					result.setProgramList(programList.get(c.id));
				}

				list.add(new PairValue<SearchResult, Double>(result, score));
			}

			Collections.sort(list, new Comparator<PairValue<SearchResult, Double>>() {
				@Override
				public int compare(PairValue<SearchResult, Double> o1, PairValue<SearchResult, Double> o2) {
					// Higher scores come first, and equal scores fall back to ascending name
					// order.
					int res = o2.getSecondValue().compareTo(o1.getSecondValue());

					if (res == 0) {
						res = o1.getFirstValue().getName().compareTo(o2.getFirstValue().getName());
					}

					return res;
				}
			});

			List<SearchResult> priorityList = new ArrayList<SearchResult>();

			for (PairValue<SearchResult, Double> el : list) {
				priorityList.add(el.getFirstValue());
			}

			return new SearchResults(priorityList, priorityList.size());
		} catch (IOException exc) {
			throw new ZonaSearchException(exc);
		}
	}

	@Override
	public String getName() {
		return "TV";
	}

	@Override
	public String getSearchType() {
		return "tv";
	}

	@Override
	public IRunnableWithException<Exception> wrapLogin(IRunnableWithException<Exception> delegate, Map<String, String> params, ValueHolder<Map<String, Object>> loginData) {
		// This provider needs no login, so the action runs unchanged.
		return delegate;
	}

}
