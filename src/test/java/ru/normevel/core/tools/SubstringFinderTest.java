/*
 * Checks that SubstringFinder.main prints how many lines contain a substring, searching every
 * subfolder of a directory or a single file.
 */
package ru.normevel.core.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.normevel.core.SystemOutCapture;

class SubstringFinderTest {

	@Test
	void countsMatchingLinesInTree(@TempDir Path tmp) throws Exception {
		// A line counts once however often it matches: "foo bar foo" and "food" here, plus "a foo"
		// two folders down, give 3. The substring "bar foo" matches only the first line.
		Files.write(tmp.resolve("a.txt"), List.of("foo bar foo", "bar", "food"));
		Files.write(Files.createDirectories(tmp.resolve("sub/deeper")).resolve("b.log"), List.of("no", "a foo"));
		assertEquals("3\n", SystemOutCapture.capture(() -> SubstringFinder.main(new String[] {tmp.toString(), "foo"})));
		assertEquals("1\n", SystemOutCapture.capture(() -> SubstringFinder.main(new String[] {tmp.resolve("a.txt").toString(), "bar foo"})));
	}
}
