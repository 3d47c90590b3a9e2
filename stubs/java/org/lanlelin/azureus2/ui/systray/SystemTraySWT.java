/*
 * Stand-in for the torrent engine's tray icon: one item in the system tray with the main shell's icon
 * and the program's name; a click shows the main window. On win32 SWT the item is the program's
 * TrayItem2, which goes through the platform manager; elsewhere a plain SWT TrayItem.
 */
package org.lanlelin.azureus2.ui.systray;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.swt.widgets.TrayItem2;
import org.lanlelin.azureus2.core3.util.SystemProperties;
import org.lanlelin.azureus2.ui.swt.Utils;

import com.galderia.azureus.ui.UIFunctions;
import com.galderia.azureus.ui.UIFunctionsManager;

import ru.quasatec.platform.PlatformManagerFactory;

public class SystemTraySWT {

	private final TrayItem trayItem;

	public SystemTraySWT() {
		Tray tray = Utils.getDisplay().getSystemTray();
		if (tray == null) {
			throw new IllegalStateException("no system tray");
		}
		trayItem = "win32".equals(SWT.getPlatform()) ? new TrayItem2(tray, SWT.NONE, PlatformManagerFactory.getPlatformManager())
				: new TrayItem(tray, SWT.NONE);
		Shell shell = Utils.findAnyShell();
		if (shell != null && shell.getImages().length > 0) {
			trayItem.setImage(shell.getImages()[0]);
		}
		updateLanguage();
		trayItem.addListener(SWT.Selection, e -> {
			UIFunctions functions = UIFunctionsManager.getUIFunctions();
			if (functions != null) {
				functions.bringToFront();
			}
		});
		trayItem.setVisible(true);
	}

	public void showToolTip(Shell shell, String text) {
		ToolTip tip = new ToolTip(shell, SWT.BALLOON | SWT.ICON_INFORMATION);
		tip.setMessage(text);
		trayItem.setToolTip(tip);
		tip.setVisible(true);
	}

	public void updateLanguage() {
		trayItem.setToolTipText(SystemProperties.getApplicationName());
	}

	public void dispose() {
		Utils.execSWTThread(() -> {
			if (!trayItem.isDisposed()) {
				trayItem.dispose();
			}
		});
	}
}
