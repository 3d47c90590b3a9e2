/*
 * Searches broadcasts and radio stations through their providers, and pages through the tv, radio
 * and sport top lists with ZonaSearchProvider.searchEntity. start calls ProgramRun.standIn() and
 * points DataProviderFactory at a temporary folder. Because the folder and the set-up are static,
 * both tests share them. Results are compared by ids, which take the form "type@id" in the
 * expected lists.
 */
package ru.normevel.broadcast;

import static org.junit.jupiter.api.Assertions.*;
import static ru.normevel.search.Results.ids;
import static ru.normevel.search.Results.params;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.core.utils.JSON;
import ru.normevel.radio.RadioSearchProvider;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.zona.DataProviderFactory;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.type.BroadcastDataProvider;
import ru.normevel.search.zona.type.RadioDataProvider;
import ru.normevel.search.zona.type.SearchParams;

/**
 * Broadcasts and radio stations of the stand-in TV server (sport.json, radio.json), searched by their
 * providers and listed, with the TV channels, as the top pages list them through DataProviderFactory.
 */
class BroadcastSearchProviderTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		ProgramRun.standIn();
		DataProviderFactory.init(dir.toString());
	}

	@Test
	void findsBroadcastsAndStationsByEveryWordOfAnyTitle() throws Exception {
		// The Cyrillic query matches two broadcasts, returned in id order 1001 and 1003.
		SearchResults zenit = new BroadcastSearchProvider(BroadcastDataProvider.PARSER).search(params("QUERY", "зенит"));
		assertEquals(Arrays.asList("sport@1001", "sport@1003"), ids(zenit));
		BroadcastSearchResult match = (BroadcastSearchResult) zenit.get(0);
		assertEquals("sport", match.getSearchType());
		assertEquals(1718038800000L, match.getDate().getTime());
		assertEquals("Zenit — Spartak", match.getNameMap().get("en"));
		// getBroadcastLink finds a link by its URL, and this link's title is "English".
		assertEquals("English", match.getBroadcastLink("http://stream.tv.site.example/live/1001en.ts").title);
		// the English title, and both words
		assertEquals(Arrays.asList("sport@1002"), ids(new BroadcastSearchProvider(BroadcastDataProvider.PARSER)
				.search(params("QUERY", "CSKA dynamo"))));

		// Only one of the three stations has "Radio" in a title.
		SearchResults radio = new RadioSearchProvider(RadioDataProvider.PARSER).search(params("QUERY", "Radio"));
		assertEquals(Arrays.asList("radio@2"), ids(radio));
		assertEquals("radio", radio.get(0).getSearchType());
		// Radio results carry no date.
		assertNull(((BroadcastSearchResult) radio.get(0)).getDate());
		// Empty search parameters return every station, which is all three.
		assertEquals(3, new RadioSearchProvider(RadioDataProvider.PARSER).search(params()).size());
	}

	@Test
	void topPagesOfTvRadioAndSportComeInPages() throws Exception {
		// MAX 1 with OFFSET 4 returns only the fifth entry. getTotal still counts the whole list
		// of 6.
		SearchResults tv = ZonaSearchProvider.searchEntity(SearchParams.newInstance(params("MAX", "1", "OFFSET", "4")), "tv");
		assertEquals(Arrays.asList("sport@channel4"), ids(tv));
		assertEquals(6, tv.getTotal());
		// The first two of the three stations are returned, and the total is still 3.
		SearchResults radio = ZonaSearchProvider.searchEntity(SearchParams.newInstance(params("MAX", "2", "OFFSET", "0")), "radio");
		assertEquals(Arrays.asList("radio@1", "radio@2"), ids(radio));
		assertEquals(3, radio.getTotal());
		// the page's preview asks only for the count
		SearchResults sport = ZonaSearchProvider.searchEntity(SearchParams.newInstance(params("MAX", "0", "OFFSET", "0", "adult", "true")), "sport");
		assertEquals(0, sport.size());
		assertEquals(3, sport.getTotal());

		// a broadcast saved with the top page comes back the same
		SearchResult saved = ZonaSearchProvider.searchEntity(SearchParams.newInstance(params("MAX", "1", "OFFSET", "0")), "sport").get(0);
		// The result is sent through a JSON string and rebuilt from the parsed map, and must
		// compare equal in its map, names, date and links.
		BroadcastSearchResult read = new BroadcastSearchResult((Map) JSON.parse(JSON.toString(saved.toJSONMap())));
		assertEquals(saved.toMap(), read.toMap());
		assertEquals(saved.getNameMap(), read.getNameMap());
		assertEquals(((BroadcastSearchResult) saved).getDate(), read.getDate());
		assertEquals(2, read.getBroadcastLinks().size());
	}
}
