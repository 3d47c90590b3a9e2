package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaFileTest {

	@Test
	void filesInUseAreLeftOut(@TempDir Path dir) throws Exception {
		File a = dir.resolve("a").toFile();
		Files.writeString(dir.resolve("b"), "old1\nold2\n");
		MetaFile writer = MetaFile.getMetaFileFor(a);
		writer.writeLine("x");
		assertSame(writer, MetaFile.getMetaFileFor(a));
		assertEquals("[" + dir.resolve("b") + "]", MetaFile.getNotUsingMetaFiles(dir.toFile()).toString());
		writer.close();
		assertEquals(2, MetaFile.getNotUsingMetaFiles(dir.toFile()).size());
		assertTrue(MetaFile.getNotUsingMetaFiles(dir.resolve("none").toFile()).isEmpty());

		MetaFile b = MetaFile.getMetaFileFor(dir.resolve("b").toFile());
		b.writeLine("new"); // a writer starts the file anew
		b.close();
		assertEquals("new", b.readLine());
		assertNull(b.readLine());
		b.close();
		assertTrue(b.delete());
		assertFalse(MetaFile.exists(dir.resolve("b").toFile()));
	}
}
