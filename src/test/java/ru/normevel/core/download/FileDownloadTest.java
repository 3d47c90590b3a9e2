/*
 * Tests FileDownload against HTTP replies after ProgramRun.standIn() has been called. start reads
 * the body of TEXT from the test resources under standin/, at the same host path, so every
 * download of TEXT is checked against those bytes. The tests cover main writing a file and main in
 * a child JVM running 1000 downloads through a queue. They also cover gzip handling, size limits,
 * counting with no output stream, cancel types, a missing URL, a failing final flush and the
 * User-Agent list cached under java.io.tmpdir.
 */
package ru.normevel.core.download;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.core.hash.CancelableProgressListener;

class FileDownloadTest {
	private static final String REPO = "http://maven.alfresco.com/nexus/content/repositories/public/org/example/hello/1.0/";
	private static final String TEXT = REPO + "hello-1.0-sources/org/example/Hello.java";
	private static final String AGENTS = "http://browserlist.example/agents.txt.gz";
	private static byte[] text;

	@BeforeAll
	static void start() throws Exception {
		ProgramRun.standIn();
		try (InputStream in = FileDownloadTest.class.getClassLoader().getResourceAsStream(
				"standin/maven.alfresco.com/nexus/content/repositories/public/org/example/hello/1.0/hello-1.0-sources/org/example/Hello.java")) {
			text = in.readAllBytes();
		}
	}

	@Test
	void mainDownloadsToFile(@TempDir Path dir) throws Exception {
		File jar = dir.resolve("hello-sources.jar").toFile();
		// The third argument to main is "false".
		FileDownload.main(new String[] {REPO + "hello-1.0-sources.jar", jar.getPath(), "false"});
		try (ZipFile zip = new ZipFile(jar)) {
			assertNotNull(zip.getEntry("org/example/Hello.java"));
		}
	}

	@Test
	void mainRunsThousandDownloadsThroughQueueAndExits() throws Exception {
		// The child gets proxy host and port properties pointing at the port from
		// ProgramRun.standIn(), and receives the URL as its only argument.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Dhttp.proxyHost=127.0.0.1",
				"-Dhttp.proxyPort=" + ProgramRun.standIn().getPort(), FileDownload.class.getName(), TEXT).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		// The output must contain a line reading exactly 1000 and the word queueEnded, and must
		// not contain "Exception".
		assertTrue(out.contains("\n1000\n") && out.contains("queueEnded"), out);
		assertFalse(out.contains("Exception"), out);
	}

	@Test
	void downloadUrlGunzipsOnlyWhenReplySaysGzip() throws Exception {
		String expected = new String(text, StandardCharsets.UTF_8);
		// The same text comes back with the flag set to true and with the overload that omits it.
		assertEquals(expected, FileDownload.downloadUrl(TEXT, StandardCharsets.UTF_8, true));
		assertEquals(expected, FileDownload.downloadUrl(TEXT, StandardCharsets.UTF_8));
	}

	@Test
	void sizeLimitAndLengthComeFromDeclaredLength() throws Exception {
		SizeLimitExceededException e = assertThrows(SizeLimitExceededException.class,
				() -> FileDownload.download(TEXT, new ByteArrayOutputStream(), null, null, 10, 0));
		assertEquals(text.length, e.getLength());
		assertEquals(text.length, FileDownload.getLength(TEXT, 0));
	}

	@Test
	void nullStreamCountsAndChecksums() throws Exception {
		CRC32 crc = new CRC32();
		// With no stream, the call returns the byte count and still feeds every byte to the CRC.
		// -1 is passed in the limit position, where the size-limit test passed 10.
		assertEquals(text.length, FileDownload.download(TEXT, null, null, crc, -1, 0));
		CRC32 expected = new CRC32();
		expected.update(text);
		assertEquals(expected.getValue(), crc.getValue());
	}

	@Test
	void cancelThrowsEnoughStopsAndEmptyFileIsDeleted(@TempDir Path dir) throws Exception {
		// CANCEL ends the download with an exception. ENOUGH returns 0 and deletes the file, which
		// was left empty.
		assertThrows(CancelDownloadException.class,
				() -> FileDownload.download(TEXT, new ByteArrayOutputStream(), listener(CancelType.CANCEL), null, -1, 0));
		File file = dir.resolve("enough").toFile();
		assertEquals(0, FileDownload.download(TEXT, file, listener(CancelType.ENOUGH), null, -1));
		assertFalse(file.exists());
		File missing = dir.resolve("missing").toFile();
		FileNotFoundException e = assertThrows(FileNotFoundException.class,
				() -> FileDownload.download(REPO + "nothing.jar", missing, null, null, -1));
		assertEquals(REPO + "nothing.jar", e.getMessage());
		assertFalse(missing.exists());
	}

	@Test
	void failingFinalFlushIsThrown() {
		// a full disk: the small body stays in the buffer until the final flush
		assertThrows(IOException.class, () -> FileDownload.download(TEXT,
				new BufferedOutputStream(new FileOutputStream("/dev/full")), null, null, -1, 0));
	}

	private static CancelableProgressListener listener(CancelType type) {
		// The listener ignores progress and always reports the cancel type it was created with.
		return new CancelableProgressListener() {
			@Override
			public void update(long processed, long total, int step) {
			}

			@Override
			public CancelType getCanceled() {
				return type;
			}
		};
	}

	@Test
	void userAgentComesFromListCachedByContentMd5(@TempDir Path dir) throws Exception {
		String tmp = System.getProperty("java.io.tmpdir");
		// java.io.tmpdir is pointed at the test folder so that javaCache is written there, and it
		// is restored in finally.
		System.setProperty("java.io.tmpdir", dir.toString());
		try {
			List<String> lines = Files.readAllLines(Path.of(FileDownloadTest.class.getClassLoader()
					.getResource("standin/useragents.txt").toURI()));
			// another test may have loaded the list in this JVM already
			Field agents = FileDownload.class.getDeclaredField("AGENT_LIST");
			agents.setAccessible(true);
			((List<?>) agents.get(null)).clear();
			// The supplier returns the URL of the gzipped agent list.
			Map<String, String> headers = FileDownload.getRequestHeaders("http://ref.example/", () -> AGENTS);
			assertTrue(lines.contains(headers.get("User-Agent")), headers.toString());
			assertEquals("http://ref.example/", headers.get("Referer"));
			assertEquals("ru", headers.get("Accept-Language"));
			// The list is cached as javaCache/agents.txt, next to a non-empty agents.txt.md5 file.
			Path cache = dir.resolve("javaCache");
			assertEquals(lines, Files.readAllLines(cache.resolve("agents.txt")));
			assertTrue(Files.size(cache.resolve("agents.txt.md5")) > 0);

			List<String> again = new ArrayList<String>();
			// Asking for the same name again returns the cached file's path and fills the given
			// list with the same lines.
			assertEquals(cache.resolve("agents.txt").toString(), FileDownload.cacheUrl(AGENTS, "agents.txt", again, true));
			assertEquals(lines, again);
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
	}
}
