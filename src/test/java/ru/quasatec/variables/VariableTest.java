/*
 * These tests check that Variable.ZONA_RU has a default host, and that ZONA_URL and a
 * ComplexVariable build URLs around it. They also check that a variable.ZONA_RU system property,
 * picked up by VariableProvider.initTemp, replaces that host.
 */
package ru.quasatec.variables;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.normevel.core.utils.IValueProvider;

class VariableTest {

	@AfterEach
	void clear() {
		// The property is cleared before initTemp runs, so the reload brings back the default for
		// the next test.
		System.clearProperty("variable.ZONA_RU");
		VariableProvider.initTemp();
	}

	@Test
	void defaultOrOverrideAndJoinedWhenRead() {
		VariableProvider.initTemp();
		// Made before the override, yet at the end it yields the new host: the parts are joined on
		// each read, not at creation.
		IValueProvider<String> game = ComplexVariable.create("http://dev.", Variable.ZONA_RU, "/zona/game");
		assertEquals("site.example", Variable.ZONA_RU.getValue());
		// Concatenation goes through ZONA_URL's toString.
		assertEquals("http://site.example/update.html", Variable.ZONA_URL + "/update.html");
		assertEquals("http://dev.site.example/zona/game", game.getValue());

		System.setProperty("variable.ZONA_RU", "127.0.0.1:8089");
		VariableProvider.initTemp();
		assertEquals("127.0.0.1:8089", Variable.ZONA_RU.toString());
		assertEquals("http://dev.127.0.0.1:8089/zona/game", game.toString());
	}
}
