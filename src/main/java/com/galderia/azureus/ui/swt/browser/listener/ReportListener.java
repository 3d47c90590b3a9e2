package com.galderia.azureus.ui.swt.browser.listener;

/**
 * Problem reports: whether one is being uploaded, and the system's description they carry.
 */
public class ReportListener {

	/**
	 * Whether a problem report is on its way to the server, which would make closing ask first. Nothing
	 * in the program sends one yet, so none ever is.
	 */
	public static boolean isUploading() {
		return false;
	}

	/**
	 * The system's name, and with detailed its version and architecture, joined by "-" with no blanks,
	 * so it goes into a URL as it is.
	 */
	public static String getOS(boolean detailed) {
		String os = System.getProperty("os.name");
		if (detailed) {
			os += "-" + System.getProperty("os.version") + "-" + System.getProperty("os.arch");
		}
		return os.replaceAll("\\s+", "_");
	}
}
