package ru.normevel.search;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.swt.ProgramRun;

/**
 * The cover of a result that is a plain URL, looked up on the stand-in last.fm (standin/lastfm.json)
 * through the JVM's proxy setting.
 */
class UrlSearchResultTest {

	private static String cover(String name) throws Exception {
		return new UrlSearchResult("http://files.example/track.mp3", null, name, true, true).getCoverUrl();
	}

	@Test
	void coverFromLastFmByArtistAndTitle() throws Exception {
		ProgramRun.standIn();
		UrlSearchResult song = new UrlSearchResult("http://files.example/blood.mp3", null, "Кино - Группа крови", true, true);
		assertEquals("http://userserve-ak.last.fm/serve/300x300/1001.png", song.getCoverUrl());
		assertEquals("http://userserve-ak.last.fm/serve/300x300/1001.png", song.toJSONMap().get("preview"));
		assertEquals("http://userserve-ak.last.fm/serve/300x300/1002.png", cover("daft punk – One More Time"));
		// unknown to last.fm, known without a cover, and a name with no artist
		assertEquals("", cover("Кино - Звезда по имени Солнце"));
		assertEquals("", cover("Unknown Band - No Cover"));
		assertEquals("", cover("Группа крови"));
		// a result that has an image keeps it
		assertEquals("http://img.example/own.jpg",
				new UrlSearchResult("http://files.example/blood.mp3", "http://img.example/own.jpg", "Кино - Группа крови", true, true).getCoverUrl());
		// one with no image shows an empty preview, not null
		assertEquals("", new UrlSearchResult("http://files.example/clip.avi", null, "clip", true, false).toMap().get("preview"));
	}
}
