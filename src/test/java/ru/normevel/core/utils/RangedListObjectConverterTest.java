/*
 * Checks that RangedListObjectConverter, given a parser, item and range separators, a comparison
 * and a successor, expands each "a-b" into every value from a to b.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RangedListObjectConverterTest {

	static class Ints extends RangedListObjectConverter<Integer> {
		Ints() {
			super(s -> StringHelper.parseInteger(s), ",", "-");
		}

		@Override
		int compare(Integer one, Integer other) {
			return one.compareTo(other);
		}

		@Override
		Integer getValueAfterThis(Integer i) {
			return i + 1;
		}
	}

	@Test
	void rangesExpand() {
		// Spaces are trimmed, empty and unparsable items are dropped, and 7-7 gives the single
		// value 7.
		List<Integer> list = new Ints().convert("1, 3-5,,x, 7-7");
		assertEquals(Arrays.asList(1, 3, 4, 5, 7), list);
	}

	@Test
	void reversedOrBrokenRangeGivesNothing() {
		// A reversed range, a range with three parts and one with unparsable ends each yield no
		// values.
		assertTrue(new Ints().convert("5-3,1-2-3,a-b").isEmpty());
	}
}
