/*
 * Checks SourceGrabber.main on a local repository laid out as
 * group/artifact/version/artifact-version.jar. It adds an artifact-version-sources.jar beside a
 * jar that lacks one, creates none for "other" and leaves an existing sources jar unchanged.
 */
package ru.normevel.core.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galderia.azureus.ui.swt.ProgramRun;

class SourceGrabberTest {

	@Test
	void mainFetchesMissingSourcesJars(@TempDir Path repo) throws Exception {
		Path hello = Files.createDirectories(repo.resolve("org/example/hello/1.0"));
		Path other = Files.createDirectories(repo.resolve("org/example/other/2.0"));
		Path done = Files.createDirectories(repo.resolve("org/example/done/3.0"));
		Files.writeString(hello.resolve("hello-1.0.jar"), "jar");
		Files.writeString(other.resolve("other-2.0.jar"), "jar");
		Files.writeString(done.resolve("done-3.0.jar"), "jar");
		Files.writeString(done.resolve("done-3.0-sources.jar"), "kept");
		ProgramRun.standIn();
		SourceGrabber.main(new String[] {repo.toString()});
		// The fetched jar must open as a zip and hold the artifact's source file, not just exist.
		try (ZipFile zip = new ZipFile(hello.resolve("hello-1.0-sources.jar").toFile())) {
			assertNotNull(zip.getEntry("org/example/Hello.java"));
		}
		assertFalse(Files.exists(other.resolve("other-2.0-sources.jar")));
		assertEquals("kept", Files.readString(done.resolve("done-3.0-sources.jar")));
		// a root given with dot segments fetches the same path
		Files.delete(hello.resolve("hello-1.0-sources.jar"));
		SourceGrabber.main(new String[] {repo.resolve("../" + repo.getFileName()).toString()});
		assertTrue(Files.size(hello.resolve("hello-1.0-sources.jar")) > 0);
	}
}
