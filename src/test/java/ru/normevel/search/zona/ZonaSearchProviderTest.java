/*
 * Exercises ZonaSearchProvider's searches, entity and torrent lookups, change detection,
 * notifications, suggestions and best-torrent choice. start() runs once: it calls
 * ProgramRun.standIn(), sets a Russian default locale and gives the image cache a temporary
 * folder. The search helper turns key and value pairs into the parameter map. Some tests point the
 * ZONA_RU variable at an unreachable host and restore it in finally.
 */
package ru.normevel.search.zona;

import static org.junit.jupiter.api.Assertions.*;
import static ru.normevel.search.Results.ids;
import static ru.normevel.search.Results.params;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.httpclient.methods.PostMethod;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.torrent.TOTorrentFactory;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.core.SystemOutCapture;
import ru.normevel.core.utils.JSON;
import ru.normevel.http.HttpHelper;
import ru.normevel.search.SearchResults;
import ru.normevel.search.image.AsynchCachedImageFactory;
import ru.normevel.search.rating.DiskFreeSizeRatingCalculator;
import ru.quasatec.variables.VariableProvider;
import standin.SearchService;

/**
 * The film and series search against the stand-in search index and kinopoisk pages (data in
 * stubs/resources/standin/search), reached through the JVM's proxy setting.
 */
class ZonaSearchProviderTest {
	@BeforeAll
	static void start() throws Exception {
		// Called first so the server is running before any request is made.
		ProgramRun.standIn();
		// Locale.setDefault changes the whole JVM, so later tests in the same run see this locale
		// too.
		Locale.setDefault(new Locale("ru", "RU"));
		// Results create cover images, so the image cache needs a writable folder; a fresh temp
		// directory keeps runs apart.
		AsynchCachedImageFactory.setImageFolder(Files.createTempDirectory("images").toFile());
	}

	private static SearchResults search(String... keysAndValues) throws Exception {
		return ZonaSearchProvider.getInstance().search(params(keysAndValues));
	}

	@Test
	void searchesByKinopoiskIdsThenByNameThenByPerson() throws Exception {
		// kinopoisk finds 100004 and the adult 100008 by the Russian name; adult stays out
		assertEquals(Arrays.asList("e100004"), ids(search("QUERY", "ночь")));
		// kinopoisk knows no original names, so the index's name query finds it
		assertEquals("e100001", search("QUERY", "Silent DUNE").get(0).getId());
		// A slash and a different letter case in the query still find the same entity first.
		assertEquals("e100001", search("QUERY", "Silent/Dune").get(0).getId());
		// Asking for a language the film lacks filters the match out completely.
		assertEquals(0, search("QUERY", "Ледяной маяк", "languages", "fr").size());
		// A partner film comes back as the partner subclass, so callers can tell it apart by type.
		assertTrue(search("QUERY", "Северный экспресс").get(0) instanceof ZonaPartnerEntitySearchResult);
		List<String> byPerson = ids(search("person_id", "200005"));
		assertTrue(byPerson.contains("e100001"), byPerson.toString());
	}

	@Test
	void getsEntitiesWithTheirTorrentsMostSeededFirst() throws Exception {
		ZonaEntitySearchResult entity = ZonaSearchProvider.getEntity("e100001");
		assertEquals("e100001", entity.getId());
		List<Integer> seeds = new ArrayList<>();
		for (ZonaTorrentSearchResult torrent : entity.getTorrents()) {
			seeds.add(torrent.getSeedsAsInt());
		}
		// Torrents are listed by seed count, highest first.
		assertEquals(Arrays.asList(561, 493, 156), seeds);
		// With the second argument true, a lookup by the name 'dune' gives the same entity.
		assertEquals("e100001", ZonaSearchProvider.getEntity("dune", true).getId());
		// An unknown id gives null rather than an exception.
		assertNull(ZonaSearchProvider.getEntity("e999"));
		// Ids work with or without the 'e' prefix; comparing sets ignores the order the results
		// come in.
		assertEquals(new TreeSet<>(Arrays.asList("e100001", "e100002")),
				new TreeSet<>(ids(ZonaSearchProvider.getEntities(Arrays.asList("e100002", "100001")))));
		// With the flag true, e100011 is left out and only e100013 is returned.
		assertEquals(Arrays.asList("e100013"), ids(ZonaSearchProvider.getEntities(Arrays.asList("e100011", "e100013"), true)));
		// A series' linked episodes come back as keys joined by single spaces.
		assertEquals("S01E01 S01E02 S01E03", ZonaSearchProvider.updateEpisodesLinked("e100012"));
	}

	@Test
	void getsTorrentsByIdAndByHashWithTheirEntity() throws Exception {
		// A torrent's id is its info hash as 40 upper-case hex digits, not the index id it was
		// asked for by.
		ZonaTorrentSearchResult byId = ZonaSearchProvider.getTorrent(Collections.singletonMap("id", "300001"));
		assertEquals("BFB1A63388C322435431474571FCAE90116083AC", byId.getId());
		assertEquals("e100001", byId.getEntity().getId());
		// The size comes back in bytes as a long.
		assertEquals(2867200L, byId.getSizeAsLong());
		ZonaTorrentSearchResult byHash = ZonaSearchProvider.getTorrent(Collections.singletonMap("hash", byId.getHash()));
		// Looking up by hash gives a result equal to looking up by index id.
		assertEquals(byId, byHash);
		assertNull(ZonaSearchProvider.getTorrent(Collections.singletonMap("id", "1")));
		// The batch lookup drops the unknown hash "X" and keeps the order of the rest, so the
		// second result is torrent 300010's.
		List<ZonaTorrentSearchResult> batch = ZonaSearchProvider.getTorrents(Arrays.asList(byId.getHash(), "X", getHashOf("300010")));
		assertEquals(2, batch.size());
		assertEquals("e100004", batch.get(1).getEntity().getId());
		// saved and read back, it keeps the index's fields
		ZonaTorrentSearchResult saved = new ZonaTorrentSearchResult((Map<String, Object>) JSON.parse(JSON.toString(byId.toJSONMap())));
		assertEquals(Arrays.asList(byId.getLanguages(), byId.getFiles(), byId.getSeedsAsInt(), byId.getEntityId()),
				Arrays.asList(saved.getLanguages(), saved.getFiles(), saved.getSeedsAsInt(), saved.getEntityId()));
	}

	/** Every torrent of the index opens as the torrent of the hash it is known by. */
	@Test
	void everyTorrentOfTheIndexIsTheTorrentOfItsHash() throws Exception {
		// Counts the torrents of entities e100001 to e100013; the total of 34 shows that none was
		// skipped.
		int count = 0;
		for (int id = 100001; id <= 100013; id++) {
			for (Object doc : ZonaSearchProvider.loadTorrentsData("e" + id)) {
				Map<?, ?> torrent = (Map<?, ?>) doc;
				try (InputStream in = new URL((String) torrent.get("torrent_download_link")).openStream()) {
					// The hash of the downloaded torrent, parsed and written as upper-case hex,
					// must equal the hash the index lists for it.
					assertEquals(torrent.get("hash"), HexFormat.of().withUpperCase().formatHex(TOTorrentFactory.deserialiseFromBEncodedByteArray(in.readAllBytes()).getHash()));
				}
				count++;
			}
		}
		assertEquals(34, count);
	}

	/** A POST to the local index on this machine goes to it directly, as the JVM's own connections do, not through the proxy. */
	@Test
	void postsToThisMachineLeaveOutTheProxy() throws Exception {
		// The host in the path sits after the local port, and the reply must carry the film's
		// title, returned by getResponse on the executed POST.
		PostMethod post = new PostMethod("http://127.0.0.1:" + ProgramRun.standIn().getPort() + "/search.site.example/solr/entity/select");
		post.addParameter("q", "id:100001");
		assertTrue(HttpHelper.executeMethod(post).getResponse().contains("The Silent Dune"));
	}

	private static String getHashOf(String torrentId) {
		// Resolves an index torrent id to its hash; an unknown id makes getTorrent return null and
		// this call throw a NullPointerException.
		return ZonaSearchProvider.getTorrent(Collections.singletonMap("id", torrentId)).getHash();
	}

	@Test
	void findsChangedFollowedEntities() {
		// A LinkedHashMap keeps the order of the changes, though the result is compared as a
		// sorted set.
		Map<String, Map<String, Object>> changes = new LinkedHashMap<>();
		changes.put("100011", Collections.singletonMap("episodes_linked", "S02E02"));
		changes.put("100002", Collections.singletonMap("quality", 6));
		changes.put("100001", Collections.singletonMap("quality", 3));
		// A change in partner episodes also counts as a change.
		changes.put("100013", Collections.singletonMap("partner_episodes_linked", "S01E05"));
		// 100001 has no torrent better than quality 3; 100002 has one of quality 5
		assertEquals(new TreeSet<>(Arrays.asList("e100002", "e100011", "e100013")),
				new TreeSet<>(ids(ZonaSearchProvider.getChanges(changes))));
	}

	@Test
	void movieOfTheDayNotificationsAndSuggestions() throws Exception {
		// With the index reachable, the movie of the day is e100006; with ZONA_RU pointing to an
		// unreachable host, the call gives null instead of throwing.
		assertEquals("e100006", ZonaSearchProvider.getMovieOfTheDay().getId());
		System.setProperty("variable.ZONA_RU", "nowhere.example");
		VariableProvider.initTemp();
		try {
			assertNull(ZonaSearchProvider.getMovieOfTheDay());
		} finally {
			System.clearProperty("variable.ZONA_RU");
			VariableProvider.initTemp();
		}
		// The same id and date are sent twice, yet they appear only once in
		// SearchService.NOTIFICATIONS.
		ZonaSearchProvider.sendMovieNotificationInfo("100006", "2026-12-16");
		ZonaSearchProvider.sendMovieNotificationInfo("100006", "2026-12-16");
		assertEquals(1, Collections.frequency(SearchService.NOTIFICATIONS, "100006 2026-12-16"));
		List<Map<String, String>> suggestions = ZonaSearchProvider.quickSearch("dun");
		// The person suggestion's year is taken from the reply itself, so only its id, type and
		// name are fixed.
		assertEquals(Arrays.asList("e100001 movie Тихая дюна 2010", "p200005 person Илья Дунин " + suggestions.get(1).get("year")),
				Arrays.asList(line(suggestions.get(0)), line(suggestions.get(1))));
		assertTrue(suggestions.get(0).get("imageUrl").endsWith("/preview/100001.jpg"));
	}

	private static String line(Map<String, String> suggestion) {
		// Joins a suggestion's id, type, title and year with spaces, so each suggestion can be
		// compared as one string.
		return suggestion.get("id") + " " + suggestion.get("type") + " " + suggestion.get("title") + " " + suggestion.get("year");
	}

	@Test
	void picksTheBestTorrentByTheRatingAspects() throws Exception {
		ZonaEntitySearchResult dune = ZonaSearchProvider.getEntity("e100001");
		// Russian sound first, then the lower quality id among the well-seeded ones
		assertEquals("300001", torrentId(dune.getBestTorrent(false, Collections.emptyMap())));
		// the 1080p file does not fit on the disk
		assertEquals("300002", torrentId(dune.getBestTorrent(false,
				Collections.singletonMap(DiskFreeSizeRatingCalculator.DISK_FREE_SPACE, 2500000L))));
		// not the private torrent with failed loads, though it has more seeds
		assertEquals("300010", torrentId(ZonaSearchProvider.getEntity("e100004").getBestTorrent(false, Collections.emptyMap())));
	}

	/**
	 * The result's id is the hash, so the index id is read from the JSON map instead.
	 */
	private static String torrentId(ZonaTorrentSearchResult torrent) {
		return String.valueOf(torrent.toJSONMap().get("id"));
	}

	@Test
	void partnerEntityPageListsItsEpisodesAllowedInTheUsersCountry() throws Exception {
		ZonaEntitySearchResult express = ZonaSearchProvider.getEntity("e100013");
		// saved and read back, it still knows its partner
		express = new ZonaPartnerEntitySearchResult((Map) JSON.parse(JSON.toString(express.toJSONMap())));
		// With an empty options map, the page gives the partner type and one item per episode.
		Map<String, Object> page = express.getMapForMoviePage(Collections.emptyMap());
		assertEquals("partner", page.get("partnerType"));
		List<String> episodes = new ArrayList<>();
		for (Map<String, Object> episode : (List<Map<String, Object>>) page.get("partnerItems")) {
			episodes.add(episode.get("season") + "/" + episode.get("episode") + " " + episode.get("episodeId") + " " + episode.get("geo_rules"));
		}
		// Episode 3 is listed but has geo_rules false, which marks it as not allowed.
		assertEquals(Arrays.asList("1/1 7000101 true", "1/2 7000102 true", "1/3 7000103 false", "1/4 7000104 true",
				"1/5 7000105 true"), episodes);
		// For a known partner type, the player code puts the episode id in its path; an unknown
		// type throws.
		assertTrue(ZonaPartnerEntitySearchResult.getPartnerPlayerCode("partner", 7000103L, null).contains("/partner/partner/7000103"));
		assertThrows(Exception.class, () -> ZonaPartnerEntitySearchResult.getPartnerPlayerCode("other", 1L, null));
		// a partner unknown here: the page lists the episodes, with no player type
		Map<String, Object> saved = (Map<String, Object>) JSON.parse(JSON.toString(express.toJSONMap()));
		saved.put("partner_type", "other");
		page = new ZonaPartnerEntitySearchResult(saved).getMapForMoviePage(Collections.emptyMap());
		assertEquals(5, ((List<?>) page.get("partnerItems")).size());
		assertNull(page.get("partnerType"));
	}

	@Test
	void mainPrintsTheIndexReply() throws Exception {
		// main with no arguments sends a query that matches nothing and prints the reply, which
		// should report zero hits.
		String out = SystemOutCapture.capture(() -> ZonaSearchProvider.main(new String[0]));
		assertTrue(out.contains("\"numFound\":0"), out);
	}
}
