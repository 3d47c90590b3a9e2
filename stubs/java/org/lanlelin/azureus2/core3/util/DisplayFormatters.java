/*
 * Stand-in for the torrent engine's formatters of byte counts and rates in binary units.
 */
package org.lanlelin.azureus2.core3.util;

import java.util.Locale;

public class DisplayFormatters {

	public static final int UNIT_MB = 2;

	private static final String[] UNITS = {"B", "KiB", "MiB", "GiB", "TiB"};

	public static String getUnit(int unit) {
		return UNITS[unit];
	}

	public static String formatByteCountToKiBEtcPerSec(long bytes) {
		return formatByteCountToKiBEtcPerSec(bytes, false);
	}

	public static String formatByteCountToKiBEtcPerSec(long bytes, boolean dropZeroDecimals) {
		return formatByteCountToKiBEtc(bytes, dropZeroDecimals) + "/s";
	}

	/**
	 * The count in the largest unit that keeps it at 1 or more, with two decimals, for example
	 * 1536 as "1.50 KiB"; dropZeroDecimals trims trailing zeros ("1.5 KiB", "2 MiB").
	 */
	public static String formatByteCountToKiBEtc(long bytes, boolean dropZeroDecimals) {
		int unit = 0;
		double value = bytes;
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		String number = unit == 0 ? String.valueOf(bytes) : String.format(Locale.ROOT, "%.2f", value);
		if (dropZeroDecimals && number.contains(".")) {
			number = number.replaceAll("\\.?0+$", "");
		}
		return number + " " + UNITS[unit];
	}
}
