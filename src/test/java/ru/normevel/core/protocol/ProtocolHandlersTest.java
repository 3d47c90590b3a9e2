/*
 * Checks the classpath: and workspace: URL handlers in a second JVM whose
 * java.protocol.handler.pkgs names the handler package, so plain URL objects resolve these
 * schemes. This class's own main is that child and prints one line per URL.
 */
package ru.normevel.core.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** classpath: and workspace: URLs in a child JVM that names the handler package, as a developer would run it. */
class ProtocolHandlersTest {

	/** The child: prints each URL's first line, or the exception's simple name. */
	public static void main(String[] args) {
		for (String url : args) {
			// URLs are opened one by one, and a missing resource shows as an IOException whose
			// simple name is printed, so one bad URL does not stop the rest.
			try (InputStream in = new URL(url).openStream()) {
				System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
			} catch (IOException e) {
				System.out.println(e.getClass().getSimpleName());
			}
		}
	}

	@Test
	void classpathAndWorkspaceUrlsOpen(@TempDir Path tmp) throws Exception {
		Files.createDirectories(tmp.resolve("ws/.metadata"));
		Files.writeString(Files.createDirectories(tmp.resolve("ws/proj/dir")).resolve("a.txt"), "hello from workspace");
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"),
				"-Djava.protocol.handler.pkgs=ru.normevel.core.protocol",
				"-Dwtp.deploy=" + tmp.resolve("ws/.metadata/x"),
				ProtocolHandlersTest.class.getName(),
				"classpath://ru/normevel/core/protocol/hello.txt", "classpath://ru/normevel/missing.txt",
				"workspace://proj/dir/a.txt", "workspace://proj/missing.txt"));
		// Merging stderr into stdout lets a child stack trace appear in the assertion message, and
		// reading to the end before waitFor keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		assertEquals("hello from classpath\nFileNotFoundException\nhello from workspace\nFileNotFoundException\n", out.replace("\r\n", "\n"));
	}
}
