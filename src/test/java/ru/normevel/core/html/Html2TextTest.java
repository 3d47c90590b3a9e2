/*
 * Runs Html2Text.main on a tree of book folders holding numbered .html files. It then checks the
 * text files written under the same relative path, without the extension, with one verse per line.
 */
package ru.normevel.core.html;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Html2TextTest {

	@Test
	void convertsVerseTreeToTextFiles(@TempDir Path tmp) throws Exception {
		Path book = Files.createDirectories(tmp.resolve("in/book"));
		// The first line loses its leading number, the no-break space entity and its tags, and its
		// entities are decoded. A marker whose anchor name and shown number differ produces no
		// line.
		Files.write(book.resolve("1.html"), List.of(
				"<html><body>",
				"<p>1 &nbsp; In the beginning &amp; <i>the end</i></p>",
				"<b><a name=x2>2</a></b> Second &quot;verse&quot;",
				"<b><a name=x3>3</a></b>   Third",
				"<b><a name=x4>5</a></b> skipped: anchor and number differ",
				"</body></html>"), Charset.defaultCharset());
		Files.write(book.resolve("2.html"), List.of("<b><a name=x10>10</a></b>Tenth"), Charset.defaultCharset());

		Html2Text.main(new String[] {tmp.resolve("in").toString(), tmp.resolve("out").toString()});

		// Only one space after a bold anchor marker is dropped, so the three spaces before "Third"
		// leave two; with no space, as in 2.html, the text starts right away.
		assertEquals(List.of("In the beginning & the end", "Second \"verse\"", "  Third"),
				Files.readAllLines(tmp.resolve("out/book/1"), Charset.defaultCharset()));
		assertEquals(List.of("Tenth"), Files.readAllLines(tmp.resolve("out/book/2"), Charset.defaultCharset()));
	}
}
