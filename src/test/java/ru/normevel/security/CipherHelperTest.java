package ru.normevel.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CipherHelperTest {

	@Test
	void roundTripAndNull() throws Exception {
		String secret = "пароль {\"host\":\"a b\"}";
		String encrypted = CipherHelper.encrypt(secret);
		assertNotEquals(secret, encrypted);
		assertTrue(encrypted.matches("[0-9a-f]+"), "safe in a URL parameter");
		assertEquals(secret, CipherHelper.decrypt(encrypted));
		assertNull(CipherHelper.encrypt(null));
		assertThrows(Exception.class, () -> CipherHelper.decrypt("not a cipher text"));
	}
}
