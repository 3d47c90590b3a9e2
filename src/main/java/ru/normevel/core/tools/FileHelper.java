package ru.normevel.core.tools;

import java.io.File;
import java.math.BigDecimal;
import java.util.Locale;

public class FileHelper extends FileHelperBase {

	private static final String UNITS = "KMGT";

	/** Recursive delete of a file or a folder tree. */
	public static boolean delete(File file) {
		return delete(file, null, true);
	}

	/**
	 * The text after the last '.' of the name, "" when there is none; a URL's query and fragment
	 * are ignored. The case is kept.
	 */
	public static String getExtension(String nameOrUrl) {
		String name = nameOrUrl;
		int cut = name.indexOf('?');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		cut = name.indexOf('#');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * "&lt;number&gt;[ ]&lt;K|M|G|T&gt;" in binary multiples, e.g. "700 M" or "1.5G"; a plain number is
	 * bytes. Throws NumberFormatException on anything else.
	 */
	public static long parseFileSize(String s) {
		String value = s.trim();
		long multiplier = 1;
		if (value.length() > 0) {
			final int unit = UNITS.indexOf(Character.toUpperCase(value.charAt(value.length() - 1)));
			if (unit >= 0) {
				multiplier = 1L << (10 * (unit + 1));
				value = value.substring(0, value.length() - 1).trim();
			}
		}
		return new BigDecimal(value).multiply(BigDecimal.valueOf(multiplier)).longValue();
	}

	/** The inverse of parseFileSize for display: "512 B", "700 MB", "1.5 GB" (up to 2 decimals). */
	public static String getSizeAsString(long size) {
		int unit = -1;
		double value = size;
		while (value >= 1024 && unit < UNITS.length() - 1) {
			value /= 1024;
			unit++;
		}
		final String number = new BigDecimal(String.format(Locale.US, "%.2f", value)).stripTrailingZeros().toPlainString();
		return number + " " + (unit < 0 ? "" : String.valueOf(UNITS.charAt(unit))) + "B";
	}
}
