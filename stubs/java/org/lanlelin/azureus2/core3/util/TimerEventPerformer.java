/*
 * Stand-in for the torrent engine's timer callback.
 */
package org.lanlelin.azureus2.core3.util;

public interface TimerEventPerformer {

	void perform(TimerEvent event);
}
