package ru.normevel.vkontakte;

import static org.junit.jupiter.api.Assertions.*;
import static ru.normevel.search.Results.names;
import static ru.normevel.search.Results.params;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.normevel.core.SystemOutCapture;
import ru.normevel.core.utils.JSON;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.ZonaSearchException;
import ru.quasatec.services.VkontakteLoginProvider;

/**
 * VK's audio search, a track's actions and the Zaycev top, against the stand-in VK API
 * (stubs/resources/standin/api.vk.com/data.json) and zaycev.net (standin/zaycev.net/top.json).
 */
class VkontakteTest {

	@BeforeAll
	static void start() throws Exception {
		VkStandIn.start();
	}

	/** Job 1: the search finds the tracks holding every word, signing the user in on the way. */
	@Test
	void audioSearchFindsTracksWithEveryWord() throws Exception {
		SearchResults found = new VkontakteAudioSearchProvider().search(params("QUERY", "summer RAIN"));
		assertEquals(Arrays.asList("Summer Rain", "Summer Rain (Remix)"), names(found));
		VkontakteAudioResult first = (VkontakteAudioResult) found.get(0);
		assertEquals("audio1001-2", first.getId());
		assertEquals("The Paper Lanterns - Summer Rain", first.getFullName());
		assertEquals("3:07", first.getSize());
		assertEquals("http://cs1.vk.example/u1001/a2.mp3", first.getPlayerUrl());
		// a group's track: its owner id is negative
		assertArrayEquals(new String[] { "-2000", "7" }, ((VkontakteAudioResult) found.get(1)).getIds());
		assertEquals("Иван", VkontakteLoginProvider.PARAMS.getValue().get("first_name"));
		assertEquals("1001", VkontakteLoginProvider.PARAMS.getValue().get("user_id"));

		SearchResults second = new VkontakteAudioSearchProvider().search(params("QUERY", "summer rain", "MAX", "1", "OFFSET", "1"));
		assertEquals(Arrays.asList("Summer Rain (Remix)"), names(second));
		assertEquals(2, second.getTotal());
	}

	/** Job 3: a track's player URL from getById; added, moved to an album, edited and deleted; the album edited and deleted. */
	@Test
	void trackAndAlbumActionsChangeTheUsersAudio() throws Exception {
		String token = VkontakteLoginProvider.getAccessToken();
		VkontakteAudioResult friends = new VkontakteAudioResult("audio1002-5", "Lighthouse", "Deep Harbor", "5:01", null, null);
		assertEquals("http://cs2.vk.example/u1002/a5.mp3", friends.getPlayerUrl(params("access_token", token)));

		VkontakteAudioResult added = new VkontakteAudioResult("audio1001-" + friends.addAudio(token, null), "Lighthouse", "Deep Harbor", "5:01", null, null);
		assertTrue(added.moveToAlbum(token, null, 51));
		assertTrue(added.editAudio(token, null, params("title", "Маяк", "no_search", "1")));
		Map<String, String> mine = params("topType", "friends", "friendId", "1001", "access_token", token);
		assertEquals(Arrays.asList("Дорога домой", "Summer Rain", "Маяк"), names(new VkontakteAudioSearchProvider().search(mine)));
		// no_search hides it from the search
		assertEquals(Arrays.asList("Lighthouse"), names(new VkontakteAudioSearchProvider().search(params("QUERY", "deep harbor"))));

		Album album = new Album(51L, "Дорога", new ArrayList<SearchResult>());
		assertTrue(album.edit(token, null, "Дорога и маяк"));
		assertTrue(album.delete(token, null));
		assertTrue(added.deleteAudio(token, null));
		assertEquals(Arrays.asList("Дорога домой", "Summer Rain"), names(new VkontakteAudioSearchProvider().search(mine)));
	}

	/** VK's error form and the calls that can't be made become VkontakteSearchException. */
	@Test
	void vkErrorsBecomeVkontakteSearchException() throws Exception {
		ZonaSearchException wrapped = assertThrows(ZonaSearchException.class,
				() -> new VkontakteAudioSearchProvider().search(params("QUERY", "summer", "access_token", "expired")));
		assertEquals("User authorization failed: invalid access_token", wrapped.getInnerException().getMessage());
		assertInstanceOf(VkontakteSearchException.class, wrapped.getInnerException());

		String token = VkontakteLoginProvider.getAccessToken();
		VkontakteAudioResult friends = new VkontakteAudioResult("audio1002-3", "Summer Nights", "Marina Blue", "4:02", null, null);
		assertEquals("Access denied", assertThrows(VkontakteSearchException.class, () -> friends.deleteAudio(token, null)).getMessage());
		assertEquals("remixsid is undefined", assertThrows(VkontakteSearchException.class, () -> friends.getNewPlayerUrl(params())).getMessage());
		assertEquals("unknown field lyrics", assertThrows(VkontakteSearchException.class,
				() -> friends.editAudio(token, null, params("lyrics", "la"))).getMessage());
		assertThrows(VkontakteSearchException.class, () -> new Album(99L, "none", new ArrayList<SearchResult>()).delete(token, null));
		// a reply in no error form is the message itself
		assertEquals("{\"response\":null}", assertThrows(VkontakteSearchException.class,
				() -> VkontakteSearchProvider.handleVKError("{\"response\":null}")).getMessage());
	}

	/** Job 4: the tool lists zaycev.net's top (durations of up to five characters), each track found on VK or not. */
	@Test
	void top100ZaycevResolvesEachTrackOnVk() throws Exception {
		String[] lines = SystemOutCapture.capture(() -> Top100Zaycev.main(new String[0])).split("\n");
		assertEquals(4, lines.length);
		Map<?, ?> first = (Map<?, ?>) JSON.parse(lines[0]);
		assertEquals("Останусь", first.get("title"));
		assertEquals("Город 312", first.get("description"));
		assertEquals("audio1002-4", first.get("itemId"));
		assertEquals("http://cs2.vk.example/u1002/a4.mp3", first.get("playerUrl"));
		assertEquals("NOT FOUND Tom's Song", lines[2]);
		assertEquals("audio-2000-8", ((Map<?, ?>) JSON.parse(lines[3])).get("itemId"));

		SearchResult top = Top100Zaycev.getTop100().get(2);
		assertEquals("zaycev-rock--and--roll-band-tom-s-song", top.getId());
		assertEquals("Rock & Roll Band", top.getDesc());
		assertEquals("2:58", top.getSize());
	}
}
