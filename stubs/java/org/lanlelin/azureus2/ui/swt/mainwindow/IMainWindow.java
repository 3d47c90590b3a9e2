/*
 * Stand-in for the torrent engine's main window contract.
 */
package org.lanlelin.azureus2.ui.swt.mainwindow;

public interface IMainWindow {

	void minimizeToTray();

	void addMainWindowListener(IMainWindowListener listener);

	void removeMainWindowListener(IMainWindowListener listener);
}
