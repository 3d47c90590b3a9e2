/*
 * Stand-in for the torrent engine's runnable with a boolean result.
 */
package org.lanlelin.azureus2.core3.util;

public abstract class AERunnableBoolean {

	public abstract boolean runSupport();
}
