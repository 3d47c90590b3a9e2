/*
 * Stand-in for the torrent engine's file helpers.
 */
package org.lanlelin.azureus2.core3.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

	/** A file or folder under the user folder. */
	public static File getUserFile(String name) {
		return new File(SystemProperties.getUserPath(), name);
	}

	public static boolean mkdirs(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	/** The file as UTF-8 text, cut to limit chars when limit is not negative. */
	public static String readFileAsString(File file, int limit) throws IOException {
		try (InputStream is = new FileInputStream(file)) {
			String text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			return limit < 0 || text.length() <= limit ? text : text.substring(0, limit);
		}
	}

	public static boolean writeStringAsFile(File file, String text) {
		try (OutputStream os = new FileOutputStream(file)) {
			os.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			Debug.out(e);
			return false;
		}
	}

	public static boolean copyFile(File from, File to) {
		try {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			Debug.out(e);
			return false;
		}
	}

	public static void copyFile(InputStream is, OutputStream os, boolean closeInputStream) throws IOException {
		try {
			is.transferTo(os);
		} finally {
			if (closeInputStream) {
				is.close();
			}
			os.close();
		}
	}

	/** Whether a file can be created in the application folder. */
	public static boolean canReallyWriteToAppDirectory() {
		try {
			File test = File.createTempFile("write", ".test", new File(SystemProperties.getApplicationPath()));
			return test.delete();
		} catch (IOException e) {
			return false;
		}
	}
}
