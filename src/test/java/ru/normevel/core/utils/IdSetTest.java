package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IdSetTest {

	@Test
	void rules() {
		assertTrue(IdSet.createString("").isContains("RU"));
		IdSet only = IdSet.createString("RU, UA");
		assertTrue(only.isContains("UA"));
		assertFalse(only.isContains("US"));
		IdSet but = IdSet.createString("-US -GB");
		assertTrue(but.isContains("RU"));
		assertFalse(but.isContains("GB"));
	}
}
