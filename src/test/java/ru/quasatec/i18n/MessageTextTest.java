/*
 * Checks MessageText under two default locales: English text with positional parameters filled in,
 * and a fallback to Russian when the JVM locale's language has none. An unknown key comes back as
 * the key itself.
 */
package ru.quasatec.i18n;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MessageTextTest {
	/**
	 * Read when each test's instance is built, before the test changes the default, so restore can
	 * put the JVM's locale back for later tests.
	 */
	private final Locale locale = Locale.getDefault();

	@AfterEach
	void restore() {
		Locale.setDefault(locale);
	}

	@Test
	void textOfTheCurrentLocaleWithParameters() {
		Locale.setDefault(Locale.ENGLISH);
		assertEquals("en", MessageText.getCurrentLocale().getLanguage());
		assertEquals("Downloading module player: 5%", MessageText.getString("Plugin.downloading.percent", new String[] {"player", "5%"}));
	}

	@Test
	void defaultLanguageWhereTheLocaleHasNone() {
		Locale.setDefault(Locale.GERMAN);
		assertEquals(MessageText.LOCALE_RUSSIAN, MessageText.getCurrentLocale());
		assertEquals("Пауза", MessageText.getString("player.message.paused"));
		assertEquals("ru", MessageText.getDefaultLang("en"));
		assertEquals("ru", MessageText.getDefaultLang("ru"));
		assertEquals("no.such.key", MessageText.getString("no.such.key"));
	}
}
