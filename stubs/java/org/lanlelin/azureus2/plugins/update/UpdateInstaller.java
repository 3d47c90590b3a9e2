/*
 * Stand-in for the torrent engine's update installer: named resources, then file actions on them
 * (move a resource or a file to a path, remove a path), carried out by installNow.
 */
package org.lanlelin.azureus2.plugins.update;

import java.io.InputStream;

public interface UpdateInstaller {

	void addResource(String name, InputStream data) throws UpdateException;

	/** @param from a resource's name or a file's path */
	void addMoveAction(String from, String to) throws UpdateException;

	void addRemoveAction(String path) throws UpdateException;

	/** The folder the program is installed in. */
	String getInstallDir();

	void installNow(UpdateInstallerListener listener) throws UpdateException;
}
