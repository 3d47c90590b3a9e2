/*
 * Stand-in for one run of the torrent engine's update checks.
 */
package org.lanlelin.azureus2.plugins.update;

public interface UpdateCheckInstance {

	/** Runs the check in the background: each component offers its updates, which are then downloaded. */
	void start();

	boolean isCompleteOrCancelled();
}
