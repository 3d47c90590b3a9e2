package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ISO639Test {

	@Test
	void threeLettersToTwo() {
		assertEquals("ru", ISO639.getCode("rus"));
		assertEquals("en", ISO639.getCode("eng"));
		assertNull(ISO639.getCode("original"));
	}
}
