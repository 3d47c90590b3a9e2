/*
 * Stand-in for the torrent engine's constants: the operating system this runs on, safe mode (system
 * property safe.mode) and version comparison.
 */
package org.lanlelin.azureus2.core3.util;

public class Constants {

	private static final String OS = System.getProperty("os.name");
	private static final double OS_VERSION = parseVersion(System.getProperty("os.version"));

	public static final boolean isOSX = OS.startsWith("Mac");
	public static final boolean isWindows = OS.startsWith("Windows");
	public static final boolean isWindows9598ME = isWindows && (OS.contains("95") || OS.contains("98") || OS.contains("ME"));
	public static final boolean isWindowsVistaOrHigher = isWindows && OS_VERSION >= 6;
	public static final boolean isWindows7OrHigher = isWindows && OS_VERSION >= 6.1;
	public static final boolean isSafeMode = Boolean.getBoolean("safe.mode");

	/**
	 * Compares dotted versions part by part by their leading digits ("1.10" is after "1.9"); a
	 * missing or empty part (or version, as an unset setting gives) counts as 0. Negative, 0 or positive as version_1 is before, equal to or after version_2.
	 */
	public static int compareVersions(String version_1, String version_2) {
		String[] parts1 = version_1 == null ? new String[0] : version_1.split("\\.");
		String[] parts2 = version_2 == null ? new String[0] : version_2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int result = Long.compare(part(parts1, i), part(parts2, i));
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private static long part(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].trim().replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	private static double parseVersion(String version) {
		try {
			String[] parts = version.split("\\.");
			return Double.parseDouble(parts[0] + (parts.length > 1 ? "." + parts[1] : ""));
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
