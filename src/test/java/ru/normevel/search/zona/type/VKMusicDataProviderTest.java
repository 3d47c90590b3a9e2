package ru.normevel.search.zona.type;

import static org.junit.jupiter.api.Assertions.*;
import static ru.normevel.search.Results.names;
import static ru.normevel.search.Results.params;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.normevel.search.zona.DataProviderFactory;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.filter.FilterStatePersister;
import ru.normevel.vkontakte.VkStandIn;
import ru.normevel.vkontakte.VkontakteSearchException;
import ru.quasatec.services.VkontakteLoginProvider;

/**
 * The music tops as the top page asks DataProviderFactory for them, against the stand-in VK API.
 */
class VKMusicDataProviderTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		VkStandIn.start();
		FilterStatePersister.init(dir.toString(), null);
		DataProviderFactory.init(dir.toString());
	}

	/** The top page's params: 60 a page, the token and the top's kind. */
	private static List<String> top(String offset, String... keysAndValues) throws Exception {
		Map<String, String> params = params(keysAndValues);
		params.put("MAX", "60");
		params.put("OFFSET", offset);
		params.put("access_token", VkontakteLoginProvider.getAccessToken());
		return names(ZonaSearchProvider.searchEntity(SearchParams.newInstance(params), "music"));
	}

	/** Job 2: the popular top (most played first, by genre, English only, paged), a friend's audio, a friend's closed audio. */
	@Test
	void musicTops() throws Exception {
		assertEquals(Arrays.asList("Останусь", "Summer Nights", "Summer Rain (Remix)", "Summer Rain", "Рассвет", "Lighthouse",
				"Дорога домой", "Волна"), top("0", "topType", "popular", "onlyEng", "false"));
		assertEquals(Arrays.asList("Summer Rain", "Lighthouse"), top("2", "topType", "popular", "genreId", "", "onlyEng", "true"));
		assertEquals(Arrays.asList("Рассвет", "Дорога домой", "Волна"), top("0", "topType", "popular", "genreId", "1"));
		assertEquals(Arrays.asList("Summer Nights", "Останусь", "Lighthouse"), top("0", "topType", "friends", "friendId", "1002"));
		VkontakteSearchException denied = assertThrows(VkontakteSearchException.class, () -> top("0", "topType", "friends", "friendId", "1003"));
		assertTrue(denied.getMessage().endsWith("Access to users audio is denied"));
	}
}
