/*
 * Checks that TwoWayHashMap keeps its value-to-key lookup in step with put and remove, both when a
 * key is overwritten and when two keys share a value.
 */
package ru.normevel.core.map;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TwoWayHashMapTest {

	@Test
	void putOverKeyDropsOldReverseEntry() {
		TwoWayHashMap<String, Integer> map = new TwoWayHashMap<>();
		map.put("k", 1);
		// put returns the old value 1, and after the overwrite value 1 no longer leads back to
		// "k".
		assertEquals(1, map.put("k", 2));
		assertEquals("k", map.getKeyByValue(2));
		assertNull(map.getKeyByValue(1));
		assertFalse(map.containsValue(1));
	}

	@Test
	void removeKeepsReverseEntryOfReassignedValue() {
		TwoWayHashMap<String, Integer> map = new TwoWayHashMap<>();
		map.put("a", 1);
		// The reverse entry follows the last put, so removing "a" leaves value 1 pointing at "b",
		// and only removing "b" clears it.
		map.put("b", 1);
		assertEquals("b", map.getKeyByValue(1));
		assertEquals(1, map.remove("a"));
		assertEquals("b", map.getKeyByValue(1));
		assertEquals(1, map.remove("b"));
		assertFalse(map.containsValue(1));
	}
}
