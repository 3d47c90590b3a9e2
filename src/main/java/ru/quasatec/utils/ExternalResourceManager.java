package ru.quasatec.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.normevel.core.tools.FileHelper;

/**
 * Finds the resources that belong to a media file: its subtitle files, named as the media file is.
 */
public class ExternalResourceManager {

	private static final List<String> SUBTITLE_EXTENSIONS = Arrays.asList("srt", "sub", "ssa", "ass", "smi", "vtt");
	private static final ExternalResourceManager INSTANCE = new ExternalResourceManager();

	public static ExternalResourceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The subtitle files in dir (and its subfolders when recursive) whose names begin with the media
	 * file's name without its extension, e.g. film.srt and film.en.srt for film.avi.
	 */
	public List<File> detectSubtitles(File media, File dir, boolean recursive) {
		String name = media.getName();
		String base = name.substring(0, name.length() - FileHelper.getExtension(name).length()).replaceAll("\\.$", "");
		List<File> found = new ArrayList<File>();
		collect(dir, base.toLowerCase(Locale.ROOT), recursive, found);
		return found;
	}

	private void collect(File dir, String base, boolean recursive, List<File> found) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName().toLowerCase(Locale.ROOT);
			if (file.isDirectory()) {
				if (recursive) {
					collect(file, base, true, found);
				}
			} else if (name.startsWith(base) && SUBTITLE_EXTENSIONS.contains(FileHelper.getExtension(name))) {
				found.add(file);
			}
		}
	}
}
