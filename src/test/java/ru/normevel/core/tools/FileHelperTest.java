package ru.normevel.core.tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FileHelperTest {

	/** TorrentsSearchResult strips the trailing "B" of a size such as "700 MB" and parses the rest. */
	@Test
	void sizeParsingAndDisplay() {
		assertEquals(700L << 20, FileHelper.parseFileSize("700 M"));
		assertEquals(3L << 29, FileHelper.parseFileSize("1.5G"));
		assertEquals(2048, FileHelper.parseFileSize("2 k"));
		assertEquals(512, FileHelper.parseFileSize("512"));
		assertThrows(NumberFormatException.class, () -> FileHelper.parseFileSize("700 X"));
		assertThrows(NumberFormatException.class, () -> FileHelper.parseFileSize(""));

		assertEquals("512 B", FileHelper.getSizeAsString(512));
		assertEquals("700 MB", FileHelper.getSizeAsString(700L << 20));
		assertEquals("1.5 GB", FileHelper.getSizeAsString(3L << 29));
		assertEquals("2 TB", FileHelper.getSizeAsString(2L << 40));
	}
}
