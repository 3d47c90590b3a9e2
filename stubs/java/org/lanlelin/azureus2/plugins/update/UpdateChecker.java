/*
 * Stand-in for the torrent engine's checker handed to one component in an update check run.
 */
package org.lanlelin.azureus2.plugins.update;

import org.lanlelin.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;

public interface UpdateChecker {

	/** @param downloader fetches the update's data; restartRequired one of Update.RESTART_REQUIRED_* */
	Update addUpdate(String name, String[] description, String newVersion, ResourceDownloader downloader, int restartRequired);

	UpdateInstaller createInstaller() throws UpdateException;

	void reportProgress(String text);

	void completed();

	void failed();
}
