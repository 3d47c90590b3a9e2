/*
 * Packs a folder tree into a zip file and extracts a zip stream into a folder. zipFolder gathers
 * the files in sorted order through listFiles and names each entry by its path relative to the
 * folder, with "/" as separator. It takes the compression level from the IZipCreator, shows it
 * each file entry before copying, then appends its additional entries. unzipFile writes entries in
 * stream order, creating folders and restoring file times. Both close the streams they open.
 */
package ru.normevel.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.normevel.core.hash.ProgressListener;

public class ZipHelper {

	public static final int NO_COMPRESSION = Deflater.NO_COMPRESSION;

	/**
	 * The simple form: a fixed level, no work per entry and no extra entries.
	 */
	public static void zipFolder(File zipFile, File folder, final int level) throws IOException {
		zipFolder(zipFile, folder, new IZipCreator() {
			@Override
			public int getDeflaterLevel() {
				return level;
			}

			@Override
			public void handleEntry(ZipEntry entry, File file, int entriesTotal, int entryNum) {
			}

			@Override
			public Map<String, InputStream> getAdditionalEntries() {
				return null;
			}
		});
	}

	/**
	 * Zips the files under folder with paths relative to it; handleEntry runs before each file is
	 * read, so it may still change the file. Additional entries come last.
	 */
	public static void zipFolder(File zipFile, File folder, IZipCreator creator) throws IOException {
		final List<File> files = new ArrayList<File>();
		listFiles(folder, files);
		// The +1 skips the separator after the folder path; e.g. folder "/a" (length 2) and file
		// "/a/b/c.txt" give base 3 and the name "b/c.txt".
		final int base = folder.getAbsolutePath().length() + 1;
		final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		try {
			zos.setLevel(creator.getDeflaterLevel());
			int num = 0;
			for (File file : files) {
				final String name = file.getAbsolutePath().substring(base).replace('\\', '/');
				// Only empty folders reach the list, stored as a name ending in "/" with no data
				// so that they come back on extraction.
				if (file.isDirectory()) {
					zos.putNextEntry(new ZipEntry(name + "/"));
					zos.closeEntry();
					continue;
				}
				final ZipEntry entry = new ZipEntry(name);
				// entryNum counts files only, from 0, while entriesTotal is the whole list's size,
				// empty folders included.
				creator.handleEntry(entry, file, files.size(), num++);
				// Set after handleEntry, so a time that handleEntry put on the entry is replaced
				// by the file's.
				entry.setTime(file.lastModified());
				zos.putNextEntry(entry);
				final InputStream in = new BufferedInputStream(new FileInputStream(file));
				try {
					in.transferTo(zos);
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
			final Map<String, InputStream> additional = creator.getAdditionalEntries();
			if (additional != null) {
				for (Map.Entry<String, InputStream> e : additional.entrySet()) {
					zos.putNextEntry(new ZipEntry(e.getKey()));
					e.getValue().transferTo(zos);
					// zipFolder closes each extra stream once it is copied.
					e.getValue().close();
					zos.closeEntry();
				}
			}
		} finally {
			zos.close();
		}
	}

	public static void unzipFile(File zipFile, File folder, ProgressListener listener) throws IOException {
		unzipFile(new BufferedInputStream(new FileInputStream(zipFile)), folder, listener);
	}

	/**
	 * Extracts every entry under folder, creating folders as needed. Closes the stream.
	 */
	public static void unzipFile(InputStream in, File folder, ProgressListener listener) throws IOException {
		final ZipInputStream zis = new ZipInputStream(in);
		try {
			folder.mkdirs();
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				final File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					final OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
					try {
						zis.transferTo(out);
					} finally {
						out.close();
					}
					// A time of -1 means the entry has none; the file then keeps the time it was
					// written.
					if (entry.getTime() != -1) {
						file.setLastModified(entry.getTime());
					}
				}
			}
		} finally {
			zis.close();
		}
	}

	private static void listFiles(File folder, List<File> result) {
		final File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		// Sorting gives the same entry order, and so the same entryNum, on each run over the same
		// tree.
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				final String[] children = file.list();
				// A folder is added itself only when empty; the recursion below then adds nothing
				// for it.
				if (children == null || children.length == 0) {
					result.add(file);
				}
				listFiles(file, result);
			} else {
				result.add(file);
			}
		}
	}
}
