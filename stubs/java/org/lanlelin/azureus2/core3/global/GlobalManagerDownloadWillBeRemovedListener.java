/*
 * Stand-in for the torrent engine's removal check: a listener may veto a download's removal.
 */
package org.lanlelin.azureus2.core3.global;

import org.lanlelin.azureus2.core3.download.DownloadManager;

public interface GlobalManagerDownloadWillBeRemovedListener {

	void downloadWillBeRemoved(DownloadManager dm, boolean removeTorrent, boolean removeData)
			throws GlobalManagerDownloadRemovalVetoException;
}
