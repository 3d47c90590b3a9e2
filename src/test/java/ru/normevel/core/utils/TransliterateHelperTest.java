/*
 * Checks transliteration of Russian text to Latin through the command-line entry point and the
 * transliterate overloads, which turn symbols into words or underscores and may trim the edges or
 * take another separator.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import ru.normevel.core.SystemOutCapture;

class TransliterateHelperTest {

	@Test
	void mainTransliteratesAndTrimsReplacedEdges() throws Exception {
		// The leading spaces and the final '!' are dropped while the inner ", " becomes two
		// underscores, so only replaced characters at the edges are trimmed.
		assertEquals("privet__mir\n", SystemOutCapture.capture(() -> TransliterateHelper.main(new String[] {"  Привет, Мир!"})));
	}

	@Test
	void symbolRules() {
		assertEquals("shchuka_and_yozh-2.0", TransliterateHelper.transliterate("Щука&Ёж-2.0"));
		assertEquals("x_y", TransliterateHelper.transliterate("x€y"));
		assertEquals("__", TransliterateHelper.transliterate("!!"));
		assertEquals("yolka _and_ co!", TransliterateHelper.transliterate("Ёлка & co!", TransliterateHelper.REPLACE, false));
		assertEquals("a--b", TransliterateHelper.transliterate("a b", TransliterateHelper.REPLACE, "--", true));
	}
}
