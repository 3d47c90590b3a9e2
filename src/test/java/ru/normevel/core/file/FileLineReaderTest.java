/*
 * Checks that FileLineReader.readLines decodes a file in the given charset and hands each line, in
 * order, to a boolean handler, returning true once every line has been read.
 */
package ru.normevel.core.file;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLineReaderTest {

	@Test
	void readsAllLinesOrStopsWhenHandlerSays(@TempDir Path tmp) throws Exception {
		Charset cp1251 = Charset.forName("cp1251");
		Path file = Files.write(tmp.resolve("f.txt"), List.of("один", "stop", "три"), cp1251);
		List<String> all = new ArrayList<>();
		assertTrue(FileLineReader.readLines(file.toFile(), cp1251, all::add));
		assertEquals(List.of("один", "stop", "три"), all);
		List<String> some = new ArrayList<>();
		// The handler records "stop" and then returns false, which ends the read there: the third
		// line is never passed and readLines returns false.
		assertFalse(FileLineReader.readLines(file.toFile(), cp1251, line -> some.add(line) && !line.equals("stop")));
		assertEquals(List.of("один", "stop"), some);
	}
}
