/*
 * Stand-in for the torrent engine's alert: type (0 information, 1 warning, 3 error) and text. An
 * alert made from a throwable is an error; Logger logs only its text.
 */
package org.lanlelin.azureus2.core3.logging;

public class LogAlert {

	public final int entryType;
	public final String text;

	public LogAlert(boolean repeatable, int entryType, String text) {
		this.entryType = entryType;
		this.text = text;
	}

	public LogAlert(boolean repeatable, String text, Throwable err) {
		this(repeatable, LogEvent.LT_ERROR, text);
	}
}
