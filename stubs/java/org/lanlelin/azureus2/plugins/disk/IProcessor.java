/*
 * Stand-in for the engine's consumer of a read request: it tells the request it is no longer wanted
 * (for instance after a seek), which ends the request.
 */
package org.lanlelin.azureus2.plugins.disk;

public interface IProcessor {

	boolean isOutdated();
}
