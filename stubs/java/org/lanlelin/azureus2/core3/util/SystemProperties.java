/*
 * Stand-in for the torrent engine's application paths. The user folder, where settings, logs and
 * caches live, is the system property app.user.path (default ~/.client); the application folder is
 * the working directory. Folder paths end with SEP.
 */
package org.lanlelin.azureus2.core3.util;

import java.io.File;

public class SystemProperties {

	public static final String SEP = File.separator;

	public static final String SYS_PROP_USER_PATH = "app.user.path";

	private static final String APPLICATION_NAME = "Client";

	public static String getApplicationName() {
		return APPLICATION_NAME;
	}

	public static String getApplicationPath() {
		return withSep(System.getProperty("user.dir"));
	}

	public static String getUserPath() {
		String path = System.getProperty(SYS_PROP_USER_PATH);
		if (path == null) {
			path = System.getProperty("user.home") + SEP + "." + APPLICATION_NAME.toLowerCase();
		}
		new File(path).mkdirs();
		return withSep(path);
	}

	/** The user's documents folder, or the home folder when there is none. */
	public static String getDocPath() {
		File docs = new File(System.getProperty("user.home"), "Documents");
		return docs.isDirectory() ? docs.getAbsolutePath() : System.getProperty("user.home");
	}

	private static String withSep(String path) {
		return path.endsWith(SEP) ? path : path + SEP;
	}
}
