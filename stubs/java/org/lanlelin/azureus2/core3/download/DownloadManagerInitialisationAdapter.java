/*
 * Stand-in for the torrent engine's hook that sees a new download before it starts.
 */
package org.lanlelin.azureus2.core3.download;

public interface DownloadManagerInitialisationAdapter {

	void initialised(DownloadManager dm);
}
