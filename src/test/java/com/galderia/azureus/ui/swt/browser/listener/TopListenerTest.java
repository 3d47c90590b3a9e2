package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.swt.browser.listener.user.UserPage.waitForCall;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.FileUtil;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.core.utils.JSON;
import ru.normevel.vkontakte.VkStandIn;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.variables.VariableProvider;

/** The top pages of the running program, opened and filtered from its page against the stand-in server. */
class TopListenerTest {

	@BeforeAll
	static void start() throws Exception {
		VkStandIn.start();
		ProgramRun.start(() -> COConfigurationManager.setParameter("advanced-top", true));
	}

	/** The arguments of the page function's call that the form brings. */
	static Object[] open(String function, String... fields) throws Exception {
		ProgramRun.send("top.open", fields);
		return (Object[]) JSON.parse(waitForCall(function, "["));
	}

	/** The page's items by id. */
	@SuppressWarnings("unchecked")
	static Map<String, Map<String, Object>> items(Object list) {
		Map<String, Map<String, Object>> items = new java.util.LinkedHashMap<>();
		for (Object item : list instanceof String ? (Object[]) JSON.parse((String) list) : (Object[]) list) {
			items.put((String) ((Map<String, Object>) item).get("itemId"), (Map<String, Object>) item);
		}
		return items;
	}

	/**
	 * Job 1: the top of each group (the first open sets the many-pictures mode of "advanced-top"): films and
	 * series with localised titles, ratings and quality, the next step's page, TV channels with their guide,
	 * radio, broadcasts with their dates, and the music top.
	 */
	@Test
	void topOfEachGroup() throws Exception {
		Object[] movie = open("openTopPage", "type", "movie", "step", "0", "pageKey", "7");
		assertEquals(List.of("movie", 0L, "7", 9L), List.of(movie[0], movie[2], movie[3], movie[5]));
		Map<String, Object> dune = items(movie[1]).get("e100001");
		assertEquals("{\"ru\":\"Тихая дюна\",\"en\":\"The Silent Dune\"}", dune.get("title"));
		assertEquals("{\"ru\":\"7,4\",\"en\":\"7.4\"}", ((Map<?, ?>) dune.get("rating")).get("value"));
		assertEquals("3", dune.get("quality"));
		assertFalse(dune.containsKey("nameMap") || dune.containsKey("size") || dune.containsKey("length"), dune.toString());
		assertEquals(Map.of("rating", "0", "year", "0", "sort", "seeds"), movie[4]);

		Object[] next = open("openTopPage", "type", "movie", "step", "1", "pageKey", "7");
		assertEquals(List.of("movie", 0, 1L, 9L), List.of(next[0], ((Object[]) next[1]).length, next[2], next[5]));
		var log = ProgramRun.page("top.open");
		assertEquals(1.0, ProgramRun.ui(() -> log.evaluate("return document.getElementById('log').textContent.split('setTopPageWithManyPictures(true)').length - 1")));

		Object[] episode = open("openTopPage", "type", "episode", "step", "0", "pageKey", "7");
		assertEquals("{\"ru\":\"Тайны долины\",\"en\":\"Valley Secrets\"}", items(episode[1]).get("e100011").get("title"));

		Map<String, Object> channel = items(open("openTopPage", "type", "tv", "step", "0", "pageKey", "7")[1]).get("sport@channel1");
		Map<?, ?> show = (Map<?, ?>) ((Object[]) channel.get("guide"))[0];
		assertEquals(new SimpleDateFormat("H:mm").format(new Date((Long) show.get("b"))), show.get("t"));

		Map<String, Object> radio = items(open("openTopPage", "type", "radio", "step", "0", "pageKey", "7")[1]).get("radio@1");
		assertEquals("{\"ru\":\"Джаз FM\",\"en\":\"Jazz FM\"}", radio.get("title"));

		Map<String, Object> match = items(open("openTopPage", "type", "sport", "step", "0", "pageKey", "7")[1]).get("sport@1001");
		assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(1718038800000L)), match.get("bfulldate"));
		assertTrue(((String) match.get("bdate")).matches("\\{\"ru\":\"1[01] июня\",\"en\":\"1[01] June\"}"), (String) match.get("bdate"));
		assertNotNull(match.get("btime"));

		Object[] music = open("openMusicPage", "type", "music", "step", "0", "pageKey", "7", "topType", "popular");
		assertEquals(List.of("audio1002-4", "audio1002-3", "audio-2000-7", "audio1001-2", "audio-2000-8", "audio1002-5", "audio1001-1",
				"audio1003-6"), new ArrayList<>(items(music[0]).keySet()));
		assertEquals(List.of("7", true, "{\"onlyEng\":false,\"top\":\"popular\"}"), List.of(music[1], music[2], music[3]));
		Object[] genre = open("openMusicPage", "type", "music", "step", "0", "pageKey", "7", "topType", "popular", "genreId", "1");
		assertEquals(List.of("audio-2000-8", "audio1001-1", "audio1003-6"), new ArrayList<>(items(genre[0]).keySet()));
		assertEquals(Map.of("top", "popular", "onlyEng", false, "genreId", "1"), JSON.parse((String) genre[3]));
	}

	/**
	 * Errors: an unreachable search server shows the search error (the page gets no top), any other error its
	 * own message (here an open with no step); VK's refusal of a
	 * friend's audio opens the friends top marked forbidden, and music shows no error.
	 */
	@Test
	void errors() throws Exception {
		System.setProperty("variable.ZONA_RU", "down.example");
		VariableProvider.initTemp();
		try {
			assertEquals("[\"" + MessageText.getString("Common.error.ZonaSearch") + "\"]",
					JSON.toString(open("showError", "type", "episode", "step", "0", "pageKey", "7")));
			assertNull(ProgramRun.call("openTopPage"));
		} finally {
			System.clearProperty("variable.ZONA_RU");
			VariableProvider.initTemp();
		}
		assertNotEquals(MessageText.getString("Common.error.ZonaSearch"), ((Object[]) open("showError", "type", "movie", "pageKey", "7"))[0]);
		Object[] denied = open("openMusicPage", "type", "music", "step", "0", "pageKey", "8", "topType", "friends", "friendId", "1003");
		assertEquals(List.of("{}", "8", true), List.of(denied[0], denied[1], denied[2]));
		assertEquals(Map.of("top", "friends", "friendId", "1003", "forbidden", true), JSON.parse((String) denied[3]));
		Thread.sleep(1000);
		assertNull(ProgramRun.call("showError"));
	}

	/** Issue 18: the films' previews are fetched into the user folder's images, and the top then gives those files. */
	@Test
	void cachedPreviews() throws Exception {
		String images = FileUtil.getUserFile("images").toURI().toURL().toExternalForm();
		ProgramRun.waitFor("a cached preview", () -> {
			try {
				Object preview = items(open("openTopPage", "type", "movie", "step", "0", "pageKey", "6")[1]).values().iterator().next().get("preview");
				return preview.toString().startsWith(images) && new File(new URI(preview.toString())).length() > 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/**
	 * Job 2: a filter's preview gives only the count of what it would show; all filters set at once open the
	 * first page of the films that pass them, with their count.
	 */
	@Test
	void filters() throws Exception {
		String preview = "calls = {}; var f = document.getElementById('top.setFilter'); f.reset(); f.elements.type.value = 'movie';"
				+ "f.elements.filter.value = 'year'; f.elements.value.value = '2010'; f.elements.preview.checked = true;"
				+ "f.elements.pageKey.value = '9'; f.querySelector('button').click();";
		var browser = ProgramRun.page("top.setFilter");
		ProgramRun.ui(() -> browser.execute(preview));
		ProgramRun.waitFor("the count", () -> ProgramRun.call("setFilterQuickSearch") != null);
		assertEquals("[1,9]", ProgramRun.call("setFilterQuickSearch"));
		assertNull(ProgramRun.call("openTopPage"));

		ProgramRun.send("top.setAllFilters", "type", "movie", "values", "{\"year\":\"2000\",\"rating\":\"7-\"}", "pageKey", "9");
		ProgramRun.waitFor("the count", () -> ProgramRun.call("setFilterQuickSearch") != null);
		Object[] page = (Object[]) JSON.parse(ProgramRun.call("openTopPage"));
		assertEquals(List.of("e100006"), new ArrayList<>(items(page[1]).keySet()));
		assertEquals("[1,9]", ProgramRun.call("setFilterQuickSearch"));
		ProgramRun.send("top.setAllFilters", "type", "movie", "values", "{\"year\":\"0\",\"rating\":\"0\"}", "pageKey", "9");
		ProgramRun.waitFor("the count", () -> "[9,9]".equals(ProgramRun.call("setFilterQuickSearch")));
	}
}
