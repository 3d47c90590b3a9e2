/*
 * Stand-in for the torrent engine's updatable component: registered with the update manager, it is
 * asked in each update check run to offer its updates to the checker.
 */
package org.lanlelin.azureus2.plugins.update;

public interface UpdatableComponent {

	String getName();

	/** How long a check may take, in seconds. */
	int getMaximumCheckTime();

	/** Offers updates through checker.addUpdate, then calls checker.completed() (after failed() on failure). */
	void checkForUpdate(UpdateChecker checker);
}
