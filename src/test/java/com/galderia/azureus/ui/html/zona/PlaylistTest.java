package com.galderia.azureus.ui.html.zona;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.normevel.core.utils.JSON;
import ru.normevel.search.UrlSearchResult;
import ru.quasatec.player.PlayerOptions;
import ru.quasatec.player.swt.Utils;

class PlaylistTest {

	/** Job 5: a playlist read back from its JSON keeps its items in order; next wraps, an unknown id gives the first. */
	@Test
	void jsonRoundTripNextAndFirst() {
		Playlist playlist = new Playlist("p1", "Evening", "music");
		playlist.add(new UrlSearchResult("http://h/a.mp3", null, "A", true, true));
		playlist.add(new UrlSearchResult("http://h/b.mp3", null, "B", true, true));
		Playlist read = new Playlist((Map) JSON.parse(JSON.toString(playlist)));
		assertEquals("p1", read.getId());
		assertEquals("Evening", read.getTitle());
		assertEquals("B", read.getSearchResult("http://h/b.mp3").getName());
		assertEquals("http://h/a.mp3", read.getFirst());
		assertEquals("http://h/b.mp3", read.getNext("http://h/a.mp3"));
		assertEquals("http://h/a.mp3", read.getNext("http://h/b.mp3"));
		assertEquals("http://h/a.mp3", read.getNext("unknown"));
		assertNull(new Playlist("empty", "", "").getFirst());
	}

	/** Job 5: an option set by name reaches the player's options, and its times show hours only when there are some or asked. */
	@Test
	void playerOptionsAndTimeFormats() {
		PlayerOptions options = new PlayerOptions();
		assertFalse(options.isStreaming());
		options.setOption(PlayerOptions.OPTION_STREAM, true);
		assertTrue(options.isStreaming());
		assertEquals("1:02:05", Utils.getFormatedTime(3725, false));
		assertEquals("1:05", Utils.getFormatedTime(65, false));
		assertEquals("0:01:05", Utils.getFormatedTime(65, true));
	}
}
