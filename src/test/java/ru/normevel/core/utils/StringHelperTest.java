/*
 * Checks assorted StringHelper behaviour: blank strings count as empty, and concat skips blank or
 * null items only when asked. Also covers number parsing with a default or a trailing part, name
 * case conversion, unquoting, the ASCII check and month forms.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StringHelperTest {

	@Test
	void emptinessIsTrimmed() {
		assertTrue(StringHelper.isEmpty(" \t"));
		assertTrue(StringHelper.isEmpty(null));
		assertTrue(StringHelper.isNotEmpty(" a "));
	}

	@Test
	void concatSkipsEmptyOnlyWhenAsked() {
		assertEquals("a,,b", StringHelper.concat(Arrays.asList("a", "", "b"), ","));
		// With false, blank and null items are dropped together with their separators. A null
		// collection gives null, not an empty string.
		assertEquals("a,b", StringHelper.concat(Arrays.asList("a", " ", null, "b"), ",", false));
		assertNull(StringHelper.concat((java.util.Collection<?>) null, ","));
	}

	@Test
	void numbersAndNames() {
		// The leading number after trimming is read and the rest is ignored, and a string not
		// starting with a digit gives null.
		assertEquals(2010L, StringHelper.parseLongIgnoreTail(" 2010 - 2014"));
		assertNull(StringHelper.parseLongIgnoreTail("x1"));
		assertEquals(-1, StringHelper.parseInt("x", -1));
		assertEquals("audio_quality", StringHelper.replaceUpperCharacters("AudioQuality"));
		assertEquals("audioQuality", StringHelper.replaceUnderscoreCharacters("audio_quality"));
		assertEquals("a", StringHelper.unquote("'a'"));
		assertFalse(StringHelper.isUSASCII("\u0416"));
	}

	@Test
	void monthForms() {
		// The first month gains one trailing letter, the second swaps its last letter, and the
		// nominative conversion undoes that swap.
		assertEquals("\u043c\u0430\u0440\u0442\u0430", StringHelper.convertMonthToGenitive("\u043c\u0430\u0440\u0442"));
		assertEquals("\u043c\u0430\u044f", StringHelper.convertMonthToGenitive("\u043c\u0430\u0439"));
		assertEquals("\u043c\u0430\u0439", StringHelper.convertMonthToNominative("\u043c\u0430\u044f"));
	}
}
