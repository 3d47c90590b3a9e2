package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStoreTest {

	@Test
	void saveReplacesAndLoadReads(@TempDir Path dir) {
		FileStore store = new FileStore(dir.resolve("sub/commandBatch.json").toFile());
		assertNull(store.load());
		store.save("[1]");
		store.save("[\"\u0416\"]");
		assertEquals("[\"\u0416\"]", store.load());
	}
}
