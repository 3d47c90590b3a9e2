package ru.normevel.core.tools;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import ru.normevel.core.utils.ExceptionHelper;

/**
 * Walks a file or a folder tree and hands every file (those the filter accepts; all with a null
 * filter) to handleFileInternal. A failure on one file is reported and the walk goes on.
 */
public abstract class FileHandler {

	protected abstract void handleFileInternal(File file) throws IOException;

	public static void handleFile(FileHandler handler, File file, FileFilter filter) {
		if(file.isDirectory()) {
			File[] files = file.listFiles(filter);
			if(files != null) {
				for(File sub: files) {
					handleFile(handler, sub, filter);
				}
			}
		}
		else {
			try {
				handler.handleFileInternal(file);
			} catch(IOException e) {
				ExceptionHelper.handleThrowable(e);
			}
		}
	}
}
