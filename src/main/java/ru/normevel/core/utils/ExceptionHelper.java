package ru.normevel.core.utils;

import org.slf4j.LoggerFactory;

public class ExceptionHelper {

	/** Reports the throwable and lets the caller go on. */
	public static void handleThrowable(Throwable t) {
		LoggerFactory.getLogger(ExceptionHelper.class).error(getErrorMessage(t, ""), t);
	}

	/** The innermost cause. */
	public static Throwable getCause(Throwable t) {
		while(t != null && t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t;
	}

	/** One line: the class name and the message, or def when there is no throwable. */
	public static String getErrorMessage(Throwable t, String def) {
		if(t == null) {
			return def;
		}
		return t.getMessage() == null ? t.getClass().getName() : t.getClass().getName() + ": " + t.getMessage();
	}
}
