/*
 * Round-trips a small folder through SevenZipFolderEncoder and the decoder, and checks the
 * decoder's exit codes for missing paths and broken input. packFolder builds the same tree on
 * every call: a UTF-8 text in Cyrillic, 300,000 seeded random bytes and a nested jar. It then
 * packs the tree, with or without a CRC32 list depending on its argument. decoderMain always runs
 * the decoder in a child JVM and returns only the child's exit status.
 */
package org.meltefen.decoder;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltefen.encoder.SevenZipFolderEncoder;

class SevenZipFolderDecoderTest {

	@TempDir
	Path tmp;

	/** The decoder's main calls System.exit on errors, so it runs in a child JVM. */
	private static int decoderMain(String... args) throws Exception {
		// The command is the current runtime's java, the current class path and the decoder class,
		// followed by the given arguments.
		String[] cmd = Stream.concat(Stream.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), SevenZipFolderDecoder.class.getName()), Stream.of(args)).toArray(String[]::new);
		// Standard error is merged into standard output and both are discarded, so only the exit
		// code is compared.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	private File packFolder(boolean crc) throws Exception {
		Path src = tmp.resolve("src");
		Files.createDirectories(src.resolve("a/lib"));
		Files.writeString(src.resolve("a/b.txt"), "привет");
		byte[] data = new byte[300_000];
		// Seed 1 produces the same bytes on every run.
		new Random(1).nextBytes(data);
		Files.write(src.resolve("c.bin"), data);
		// Putting a jar inside the folder checks that an archive comes back byte for byte and
		// still opens as a zip.
		try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(src.resolve("a/lib/x.jar").toFile()))) {
			jar.putNextEntry(new ZipEntry("m.txt"));
			jar.write("manifest".getBytes());
		}
		File out = tmp.resolve("out/pack.lzma").toFile();
		out.getParentFile().mkdirs();
		// The third argument is "true" or "false" and decides whether the CRC32 sum file is
		// written.
		SevenZipFolderEncoder.main(new String[] {src.toString(), out.toString(), String.valueOf(crc)});
		return out;
	}

	@Test
	void folderRoundTripWithCrc32Sum() throws Exception {
		File packed = packFolder(true);
		Path dst = Files.createDirectories(tmp.resolve("dst"));
		assertEquals(0, decoderMain(packed.toString(), dst.toString()));

		Path src = tmp.resolve("src");
		Set<String> expected = new HashSet<>();
		for (String name : new String[] {"a/b.txt", "c.bin", "a/lib/x.jar"}) {
			byte[] bytes = Files.readAllBytes(src.resolve(name));
			assertArrayEquals(bytes, Files.readAllBytes(dst.resolve(name)), name);
			CRC32 crc = new CRC32();
			crc.update(bytes);
			// Each expected line reads "crc length ./path", matching the format of the sum file.
			expected.add(crc.getValue() + " " + bytes.length + " ./" + name);
		}
		String sums = Files.readString(dst.resolve(SevenZipFolderEncoder.CRC32SUM_TXT));
		// Lines are separated by CRLF and compared as a set, so their order does not matter, and
		// the file must not end with a newline.
		assertEquals(expected, Set.of(sums.split("\r\n")));
		assertFalse(sums.endsWith("\n"));
		try (ZipFile jar = new ZipFile(dst.resolve("a/lib/x.jar").toFile())) {
			assertEquals("manifest", new String(jar.getInputStream(jar.getEntry("m.txt")).readAllBytes()));
		}
	}

	@Test
	void exitCodes() throws Exception {
		File packed = packFolder(false);
		Path dst = Files.createDirectories(tmp.resolve("dst"));
		// A missing input file and a missing output folder each produce a distinct exit code.
		assertEquals(LzmaException.INPUT_FILE_NOT_FOUND, decoderMain(tmp.resolve("none.lzma").toString(), dst.toString()));
		assertEquals(LzmaException.OUTPUT_FOLDER_NOT_FOUND, decoderMain(packed.toString(), tmp.resolve("none").toString()));

		// a corrupt stream must not end in exit 0: too short a header, and data cut in half
		Path shortFile = Files.write(tmp.resolve("short.lzma"), new byte[] {93, 0, 0});
		assertEquals(LzmaException.INPUT_FILE_IS_TOO_SHORT, decoderMain(shortFile.toString(), dst.toString()));
		// valid properties and size, then plain text where the LZMA data should be
		Path plain = Files.write(tmp.resolve("plain.lzma"), new byte[] {93, 0, 0, 16, 0, 5, 0, 0, 0, 0, 0, 0, 0});
		Files.writeString(plain, "plain text", StandardOpenOption.APPEND);
		assertEquals(LzmaException.ERROR_IN_DATA_STREAM, decoderMain(plain.toString(), dst.toString()));
		try (RandomAccessFile f = new RandomAccessFile(packed, "rw")) {
			// Cutting the valid archive in half must also be reported as a data-stream error.
			f.setLength(f.length() / 2);
		}
		Path log = tmp.resolve("err.log");
		// The third argument names a file that receives the error text.
		assertEquals(LzmaException.ERROR_IN_DATA_STREAM, decoderMain(packed.toString(), dst.toString(), log.toString()));
		// The error text is written URL-encoded, and only its beginning is checked.
		assertTrue(Files.readString(log, StandardCharsets.UTF_8).startsWith("LzmaException+code+%3D+104%0A"));
	}
}
