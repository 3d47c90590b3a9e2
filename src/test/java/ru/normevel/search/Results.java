package ru.normevel.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** For the search tests: params from keys and values in turn, and the ids or names of results. */
public final class Results {

	private Results() {
	}

	public static Map<String, String> params(String... keysAndValues) {
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	public static List<String> ids(Iterable<? extends SearchResult> results) {
		List<String> ids = new ArrayList<>();
		for (SearchResult result : results) {
			ids.add(result.getId());
		}
		return ids;
	}

	public static List<String> names(Iterable<? extends SearchResult> results) {
		List<String> names = new ArrayList<>();
		for (SearchResult result : results) {
			names.add(result.getName());
		}
		return names;
	}
}
