/*
 * Stand-in for one run of the torrent engine's update checks.
 */
package org.lanlelin.azureus2.plugins.update;

public interface UpdateCheckInstance {

	boolean isCompleteOrCancelled();
}
