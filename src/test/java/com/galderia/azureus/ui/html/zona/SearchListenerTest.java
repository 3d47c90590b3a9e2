package com.galderia.azureus.ui.html.zona;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.core.utils.ValueHolder;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.helper.ISearchResultListener;
import ru.normevel.search.helper.SearchProviderHelper;
import ru.normevel.vkontakte.VkStandIn;
import ru.quasatec.services.VkontakteLoginProvider;

class SearchListenerTest {

	/**
	 * Job 3: the page's search form, sent in the running program, searches every provider and the page opens a
	 * top page of each group with its results and the search key (adult films too: the family filter is off).
	 */
	@Test
	void theSearchFormOfThePageOpensTheResultsOfEveryProvider() throws Exception {
		VkStandIn.start();
		String[][] searches = { { "ночь", "video", "Бархатная ночь" }, { "summer", "music", "Summer Rain" },
				{ "Зенит", "sport", "Зенит — Спартак" }, { "канал", "tv", "Ночной канал" }, { "Джаз", "radio", "Джаз FM" } };
		for (String[] search : searches) {
			ProgramRun.send("search.search", "query", search[0], "searchKey", "key " + search[0]);
			Map<String, String> pages = topPages("key " + search[0], 5);
			for (Map.Entry<String, String> page : pages.entrySet()) {
				assertEquals(page.getKey().equals(search[1]), page.getValue().contains(search[2]), page.getValue());
			}
		}
	}

	/** A provider's failure (here VK refuses an expired token) opens its group's top page empty. */
	@Test
	void aProviderThatFailsOpensAnEmptyTopPage() throws Exception {
		VkStandIn.start();
		Map<String, Object> expired = new HashMap<>();
		expired.put("access_token", "expired");
		VkontakteLoginProvider.PARAMS.setValue(expired);
		try {
			ProgramRun.send("search.search", "query", "summer", "group", "music", "searchKey", "expired");
			assertEquals("openTopPage(\"music\", [], 0, \"expired\", {}, 0)", topPages("expired", 1).get("music"));
		} finally {
			VkontakteLoginProvider.PARAMS.setValue(null);
		}
	}

	/** The group and type filters pick the providers; the listener hears the start, their results, the end. */
	@Test
	void theFiltersPickTheProvidersAndTheListenerHearsTheSearchFromStartToFinish() throws Exception {
		ProgramRun.start();
		VkStandIn.start();
		List<String> heard = new CopyOnWriteArrayList<>();
		ISearchResultListener listener = new ISearchResultListener() {
			@Override
			public void starting(String searchKey, List<String> providerNames) {
				heard.add("starting " + searchKey + " " + providerNames);
			}

			@Override
			public void resultsReceived(Map<String, String> params, SearchResults results) {
				List<String> names = new ArrayList<>();
				for (SearchResult result : results) {
					names.add(result.getName());
				}
				heard.add(params.get("SEARCHGROUP") + "/" + params.get("SEARCHTYPE") + " " + params.get("PAGE_KEY") + " " + names);
			}

			@Override
			public void errorOccurred(Map<String, String> params, Exception e) {
				heard.add("error " + params.get("SEARCHTYPE") + " " + e);
			}

			@Override
			public void finished(String searchKey) {
				heard.add("finished " + searchKey);
			}
		};
		SearchProviderHelper.doSearch(new HashMap<>(Map.of("QUERY", "Зенит")), Set.of("sport"), null, "k1", "p1", listener, new ValueHolder<>());
		assertEquals(List.of("starting k1 [Трансляции]", "sport/sport p1 [Зенит — Спартак, Зенит — ЦСКА]", "finished k1"), heard);
		heard.clear();
		SearchProviderHelper.doSearch(new HashMap<>(Map.of("QUERY", "Джаз")), null, Set.of("radio"), "k2", "p2", listener, new ValueHolder<>());
		assertEquals(List.of("starting k2 [Радио]", "radio/radio p2 [Джаз FM]", "finished k2"), heard);
	}

	/** getEpisodeList: the episodes of the list at the URL, in its order; a list not there fails the search. */
	@Test
	void theEpisodeListComesInItsOrder() throws Exception {
		ProgramRun.standIn();
		List<String> episodes = new ArrayList<>();
		for (SearchResult episode : SearchProviderHelper.getEpisodeList("http://search.site.example/episodes/100011.json")) {
			episodes.add(episode.getSearchType() + " " + episode.getName() + " " + episode.getId());
		}
		assertEquals(List.of("episode Тайны долины, серия 1 http://media.site.example/valley-1x01.avi?size=2000000&rate=500000",
				"episode Тайны долины, серия 2 http://media.site.example/valley-1x02.avi?size=2000000&rate=500000",
				"episode Тайны долины, серия 3 http://media.site.example/valley-1x03.avi?size=2000000&rate=500000"), episodes);
		assertThrows(ZonaSearchException.class, () -> SearchProviderHelper.getEpisodeList("http://search.site.example/episodes/1.json"));
	}

	/** The page's openTopPage calls (as its log shows them) for this search key by group, once there are so many. */
	private static Map<String, String> topPages(String searchKey, int count) throws InterruptedException {
		Map<String, String> pages = new HashMap<>();
		ProgramRun.waitFor(count + " top pages of " + searchKey, () -> {
			String log = ProgramRun.ui(() -> (String) ZonaBrowser.getInstance().getBrowser().evaluate("return document.getElementById('log').innerText"));
			for (String line : log.split("\n")) {
				if (line.startsWith("openTopPage(") && line.contains(", \"" + searchKey + "\", {}, ")) {
					pages.put(line.split("\"")[1], line);
				}
			}
			return pages.size() == count;
		});
		return pages;
	}
}
