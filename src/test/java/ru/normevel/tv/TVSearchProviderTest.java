package ru.normevel.tv;

import static org.junit.jupiter.api.Assertions.*;
import static ru.normevel.search.Results.names;
import static ru.normevel.search.Results.params;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.broadcast.base.BroadcastLink;
import ru.normevel.core.utils.JSON;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.zona.type.TVDataProvider;

/**
 * The TV search over the stand-in TV server's channels (stubs/resources/standin/tv.site.example), reached
 * through the JVM's proxy setting.
 */
class TVSearchProviderTest {
	@BeforeAll
	static void start() throws Exception {
		ProgramRun.standIn();
	}

	private static SearchResults search(String... keysAndValues) throws Exception {
		return new TVSearchProvider(TVDataProvider.PARSER).search(params(keysAndValues));
	}

	@Test
	void findsChannelsByKeywordsBestFirstWithTheirPrograms() throws Exception {
		// "Евроспорт 1" has both words (a point more), "Спорт ТВ" a longer share of its name than the
		// ties "Россия 1" and "Футбол 1", which go by name; the name's no-break space became a space
		SearchResults results = search("QUERY", " Спорт 1 ");
		assertEquals(Arrays.asList("Евроспорт 1", "Спорт ТВ", "Россия 1", "Футбол 1"), names(results));
		assertEquals(4, results.getTotal());
		TVSearchResult eurosport = (TVSearchResult) results.get(0);
		assertEquals("sport@channel3", eurosport.getId());
		assertEquals("Теннис. Ролан Гаррос", eurosport.getProgramList().get(0).get("n"));
		assertNull(((TVSearchResult) results.get(1)).getProgramList());

		// the adult channel only when asked for; the channel without links is left out
		assertEquals(Arrays.asList("Первый канал"), names(search("QUERY", "канал")));
		assertEquals(Arrays.asList("Ночной канал", "Первый канал"), names(search("QUERY", "канал", "adult", "true")));

		// no query: every channel, by name
		assertEquals(Arrays.asList("Евроспорт 1", "Кино Премьера", "Первый канал", "Россия 1", "Спорт ТВ", "Футбол 1"),
				names(search()));
	}

	@Test
	void channelByServerIdKeepsItsLinksWhenSavedAndRead() throws Exception {
		List<SearchResult> found = ((ZonaTVParser) TVDataProvider.PARSER).getById(Arrays.asList("sport@channel99", "sport@channel3"));
		assertEquals(1, found.size());
		TVSearchResult saved = (TVSearchResult) found.get(0);
		TVSearchResult read = new TVSearchResult((Map) JSON.parse(JSON.toString(saved.toJSONMap())));
		assertEquals("sport@channel3", read.getId());
		assertEquals("Евроспорт 1", read.getName());
		assertEquals("2", read.getGenreIds());
		assertTrue(read.isHD() && read.isPlayable());
		assertEquals("http://img.site.example/broadcast/tv/img/3.png", read.getImageUrl());
		assertEquals("mms", read.getBroadcastLink("mms://stream.tv.site.example/3").title);
		List<String> urls = new ArrayList<>();
		for (BroadcastLink link : read.getBroadcastLinks()) {
			urls.add(link.url + " " + link.lang + " " + link.date);
		}
		assertEquals(Arrays.asList("http://stream.tv.site.example/live/3.ts ru 1717990000000", "mms://stream.tv.site.example/3 en 1717990000000"), urls);
	}
}
