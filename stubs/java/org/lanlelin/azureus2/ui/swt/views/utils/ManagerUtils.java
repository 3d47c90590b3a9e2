/*
 * Stand-in for the torrent engine's download helpers: asyncStopDelete removes a download from the
 * global manager on its own thread; a veto that is not silent pops up as an alert.
 */
package org.lanlelin.azureus2.ui.swt.views.utils;

import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.global.GlobalManagerDownloadRemovalVetoException;
import org.lanlelin.azureus2.ui.swt.Alerts;

public class ManagerUtils {

	public static void asyncStopDelete(final DownloadManager dm, final int stateAfterStopped, final boolean removeTorrent,
			final boolean removeData, final Runnable whenDone) {
		Thread thread = new Thread(() -> {
			try {
				dm.stopIt(stateAfterStopped, false, false);
				dm.getGlobalManager().removeDownloadManager(dm, removeTorrent, removeData);
			} catch (GlobalManagerDownloadRemovalVetoException e) {
				if (!e.isSilent()) {
					Alerts.showErrorMessageBox(new Object[] {dm}, e.getMessage());
				}
			}
			if (whenDone != null) {
				whenDone.run();
			}
		}, "asyncStopDelete");
		thread.setDaemon(true);
		thread.start();
	}
}
