/*
 * Stand-in for the torrent engine's global manager callbacks.
 */
package org.lanlelin.azureus2.core3.global;

import org.lanlelin.azureus2.core3.download.DownloadManager;

public interface GlobalManagerListener {

	void downloadManagerAdded(DownloadManager dm);

	void downloadManagerRemoved(DownloadManager dm);

	void destroyInitiated();

	void destroyed();

	void seedingStatusChanged(boolean seedingOnlyMode, boolean potentiallySeedingOnlyMode);
}
