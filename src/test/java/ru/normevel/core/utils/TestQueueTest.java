/*
 * Runs TestQueue.main in a child JVM and collects its output until three deletes and "THE END!"
 * appear. It then checks that each of the three files got start, end and delete lines and that the
 * folder is left empty.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestQueueTest {

	/** main lists "c:\temp\metatest" (a relative name here), reads and deletes its files, then waits forever. */
	@Test
	void readsAndDeletesEveryFile(@TempDir Path dir) throws Exception {
		// On a file system where backslash and colon are plain name characters, this is one folder
		// inside dir, and dir is the child's working directory.
		Path meta = Files.createDirectory(dir.resolve("c:\\temp\\metatest"));
		for(int i = 0; i < 3; i++) {
			Files.writeString(meta.resolve("f" + i), "1\n2\n3\n");
		}
		// The child reuses this JVM's java binary and class path, and stderr is merged so errors
		// land in the collected lines.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), TestQueue.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<>();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			long end = System.currentTimeMillis() + 20000;
			// As main never returns, reading stops on the expected lines, on end of stream or
			// after 20 seconds, never on the child exiting.
			while(System.currentTimeMillis() < end && !(lines.contains("THE END!") && count(lines, "delete ") == 3)) {
				String line = out.readLine();
				if(line == null) {
					break;
				}
				lines.add(line);
			}
		} finally {
			// the last file is deleted just after its line is printed: the run gets its time to end
			if (!p.waitFor(5, TimeUnit.SECONDS)) {
				// A child still alive after 5 seconds is killed.
				p.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
			}
		}
		assertTrue(lines.contains("THE END!"), lines.toString());
		assertEquals(3, count(lines, "start "), lines.toString());
		assertEquals(3, count(lines, "end "), lines.toString());
		assertEquals(3, count(lines, "delete "), lines.toString());
		// An empty listing shows that the deletes happened on disk, not only in the output.
		assertEquals(0, meta.toFile().list().length);
	}

	private static long count(List<String> lines, String prefix) {
		return lines.stream().filter(l -> l.startsWith(prefix)).count();
	}
}
