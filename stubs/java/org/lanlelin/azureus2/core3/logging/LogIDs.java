/*
 * Stand-in for the torrent engine's log ids; toString() gives the id.
 */
package org.lanlelin.azureus2.core3.logging;

public class LogIDs {

	public static final LogIDs LOGGER = new LogIDs("logger");
	public static final LogIDs GUI = new LogIDs("GUI");

	private final String id;

	private LogIDs(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}
}
