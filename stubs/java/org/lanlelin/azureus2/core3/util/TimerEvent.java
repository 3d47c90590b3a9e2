/*
 * Stand-in for the torrent engine's timer event: the name and time of one scheduled call.
 */
package org.lanlelin.azureus2.core3.util;

public class TimerEvent {

	private final String name;
	private final long when;

	TimerEvent(String name, long when) {
		this.name = name;
		this.when = when;
	}

	@Override
	public String toString() {
		return name + "@" + when;
	}
}
