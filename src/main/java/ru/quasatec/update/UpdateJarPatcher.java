package ru.quasatec.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Applies a patch to a jar, in the constructor. The patch (a .pat file) is itself a zip of the entries
 * that replace the jar's entries of the same name, or are added after them; every other entry of the
 * jar is copied unchanged. No stream is closed here, and nothing is written to the log (its caller passes
 * none).
 */
public class UpdateJarPatcher {

	public UpdateJarPatcher(InputStream jar, InputStream patch, OutputStream newJar, PrintStream log) throws IOException {
		Map<String, byte[]> patched = new LinkedHashMap<String, byte[]>();
		ZipInputStream patchEntries = new ZipInputStream(patch);
		for (ZipEntry entry; (entry = patchEntries.getNextEntry()) != null;) {
			patched.put(entry.getName(), patchEntries.readAllBytes());
		}
		ZipOutputStream out = new ZipOutputStream(newJar);
		ZipInputStream jarEntries = new ZipInputStream(jar);
		for (ZipEntry entry; (entry = jarEntries.getNextEntry()) != null;) {
			byte[] data = patched.remove(entry.getName());
			out.putNextEntry(new ZipEntry(entry.getName()));
			if (data == null) {
				jarEntries.transferTo(out);
			} else {
				out.write(data);
			}
			out.closeEntry();
		}
		for (Map.Entry<String, byte[]> added : patched.entrySet()) {
			out.putNextEntry(new ZipEntry(added.getKey()));
			out.write(added.getValue());
			out.closeEntry();
		}
		out.finish();
	}
}
