/*
 * Stand-in for the torrent engine's update manager: the registered components, the update check runs
 * over them and the pending installers.
 */
package org.lanlelin.azureus2.plugins.update;

public interface UpdateManager {

	void registerUpdatableComponent(UpdatableComponent component);

	/** A new check run over the registered components, told to the listeners; start() runs it. */
	UpdateCheckInstance createUpdateCheckInstance();

	void addListener(UpdateManagerListener listener);

	void removeListener(UpdateManagerListener listener);

	UpdateCheckInstance[] getCheckInstances();

	UpdateInstaller[] getInstallers();

	UpdateInstaller createInstaller() throws UpdateException;
}
