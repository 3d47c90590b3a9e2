/*
 * Stand-in for the torrent engine's timer event: one scheduled call, handed to its performer.
 */
package org.lanlelin.azureus2.core3.util;

public class TimerEvent {

	TimerEvent() {
	}
}
