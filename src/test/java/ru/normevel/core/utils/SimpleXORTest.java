/*
 * Checks that SimpleXOR.encrypt gives space-separated lowercase hex bytes and that decrypt
 * reverses it for any text.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SimpleXORTest {

	@Test
	void roundTripOfAnyText() {
		// The key repeats: a^a=0, b^e=0x62^0x65=7, c^a=2 and $^e=0x24^0x65=0x41, written without
		// zero padding.
		assertEquals("0 7 2 41", SimpleXOR.encrypt("abc$", "ae"));
		for (String text : new String[] {"abc$", "Щука-2.0 é", ""}) {
			String encoded = SimpleXOR.encrypt(text, "key");
			assertTrue(encoded.matches("([0-9a-f]{1,2}( [0-9a-f]{1,2})*)?"), encoded);
			assertEquals(text, SimpleXOR.decrypt(encoded, "key"));
		}
	}
}
