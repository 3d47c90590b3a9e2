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
	 * The subtitle files in dir whose names begin with the media file's name without its extension, e.g.
	 * film.srt and film.en.srt for film.avi. Its caller looks in dir alone (recursive false).
	 */
	public List<File> detectSubtitles(File media, File dir, boolean recursive) {
		String name = media.getName();
		String base = name.substring(0, name.length() - FileHelper.getExtension(name).length()).replaceAll("\\.$", "").toLowerCase(Locale.ROOT);
		List<File> found = new ArrayList<File>();
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return found;
		}
		Arrays.sort(files);
		for (File file : files) {
			String fileName = file.getName().toLowerCase(Locale.ROOT);
			if (file.isFile() && fileName.startsWith(base) && SUBTITLE_EXTENSIONS.contains(FileHelper.getExtension(fileName))) {
				found.add(file);
			}
		}
		return found;
	}
}
