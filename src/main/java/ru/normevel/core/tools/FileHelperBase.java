package ru.normevel.core.tools;

import java.io.File;
import java.io.FileFilter;

public class FileHelperBase {

	/**
	 * Deletes the files under file that filter accepts (all when null), then the emptied folders;
	 * the root itself only when deleteRoot. Returns false when something was left.
	 */
	public static boolean delete(File file, FileFilter filter, boolean deleteRoot) {
		boolean result = true;
		final File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					result &= delete(child, filter, true);
				} else if (filter == null || filter.accept(child)) {
					result &= child.delete();
				}
			}
		}
		if (deleteRoot && file.exists() && (file.isDirectory() || filter == null || filter.accept(file))) {
			result &= file.delete();
		}
		return result;
	}
}
