/*
 * Stand-in for the torrent engine's exit checks: with "confirmationOnExit" set and a download running
 * the user is asked first; uiShutdown closes every shell but the main one.
 */
package org.lanlelin.azureus2.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.ui.swt.shells.MessageBoxShell;

public class UIExitUtilsSWT {

	public static boolean canClose(GlobalManager globalManager, boolean forRestart) {
		if (forRestart || !COConfigurationManager.getBooleanParameter("confirmationOnExit")) {
			return true;
		}
		for (DownloadManager dm : globalManager.getDownloadManagers()) {
			if (dm.getState() == DownloadManager.STATE_DOWNLOADING || dm.getState() == DownloadManager.STATE_QUEUED) {
				MessageBoxShell box = new MessageBoxShell(SWT.YES | SWT.NO, "MainWindow.dialog.exitconfirmation", null);
				box.open(null);
				return box.waitUntilClosed() == SWT.YES;
			}
		}
		return true;
	}

	public static void uiShutdown() {
		for (Shell shell : Utils.getDisplay().getShells()) {
			if (shell.getParent() != null && !shell.isDisposed()) {
				shell.dispose();
			}
		}
	}
}
