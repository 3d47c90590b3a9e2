/*
 * Stand-in for the torrent engine's listener told when a forced recheck of a download ends.
 */
package org.lanlelin.azureus2.core3.download;

public interface ForceRecheckListener {

	void forceRecheckComplete(DownloadManager manager);
}
