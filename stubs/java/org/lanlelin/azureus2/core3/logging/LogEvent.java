/*
 * Stand-in for the torrent engine's log event: id, type (0 information, 1 warning, 3 error) and
 * text.
 */
package org.lanlelin.azureus2.core3.logging;

public class LogEvent {

	public static final int LT_ERROR = 3;

	public final LogIDs logID;
	public final int entryType;
	public final String text;

	public LogEvent(LogIDs logID, int entryType, String text) {
		this.logID = logID;
		this.entryType = entryType;
		this.text = text;
	}
}
