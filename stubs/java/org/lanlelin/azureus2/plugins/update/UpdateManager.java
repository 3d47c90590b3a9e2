/*
 * Stand-in for the torrent engine's update manager: the update check runs and the pending installers.
 */
package org.lanlelin.azureus2.plugins.update;

public interface UpdateManager {

	void addListener(UpdateManagerListener listener);

	UpdateCheckInstance[] getCheckInstances();

	UpdateInstaller[] getInstallers();

	UpdateInstaller createInstaller() throws UpdateException;
}
