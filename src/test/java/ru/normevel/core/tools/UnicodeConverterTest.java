/*
 * Checks that UnicodeConverter.main prints each line of a file with every non-ASCII char as a
 * lowercase backslash-u escape of four hex digits. It reads the text right from a cp1251 file with
 * no charset argument and from UTF-8 when that is named. convertEncodedToUnicode turns such
 * escapes back into text.
 */
package ru.normevel.core.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.normevel.core.SystemOutCapture;

class UnicodeConverterTest {

	@Test
	void mainEscapesNonAsciiAndConvertEncodedReversesIt(@TempDir Path tmp) throws Exception {
		Path cp1251 = Files.write(tmp.resolve("ru.txt"), List.of("Привет, world"), Charset.forName("cp1251"));
		String escaped = "\\u041f\\u0440\\u0438\\u0432\\u0435\\u0442, world\n";
		assertEquals(escaped, SystemOutCapture.capture(() -> UnicodeConverter.main(new String[] {cp1251.toString()})));
		Path utf8 = Files.write(tmp.resolve("u.txt"), List.of("é"), StandardCharsets.UTF_8);
		assertEquals("\\u00e9\n", SystemOutCapture.capture(() -> UnicodeConverter.main(new String[] {utf8.toString(), "UTF-8"})));

		assertEquals("Привет, world", UnicodeConverter.convertEncodedToUnicode(escaped.trim()));
		// Hex digits may be upper case, a backslash-t becomes a tab and a doubled backslash
		// becomes a single one.
		assertEquals("\u00C9\ta\\b", UnicodeConverter.convertEncodedToUnicode("\\u00C9\\ta\\\\b"));
		// An escape with non-hex digits throws rather than being copied as it stands.
		assertThrows(IllegalArgumentException.class, () -> UnicodeConverter.convertEncodedToUnicode("\\u04zz"));
	}
}
