/*
 * Stand-in for the torrent engine's debug reporting: messages and traces go to the slf4j logger
 * "Debug".
 */
package org.lanlelin.azureus2.core3.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Debug {

	private static final Logger LOGGER = LoggerFactory.getLogger("Debug");

	public static void out(String text) {
		LOGGER.warn(text);
	}

	public static void out(Throwable e) {
		out("", e);
	}

	public static void out(String text, Throwable e) {
		LOGGER.warn(text, e);
	}

	public static void printStackTrace(Throwable e) {
		LOGGER.error("", e);
	}

	/** The messages of the throwable and of its causes, joined with ", ". */
	public static String getNestedExceptionMessage(Throwable e) {
		StringBuilder text = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
		}
		return text.toString();
	}
}
