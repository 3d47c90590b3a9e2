/*
 * Stand-in for the torrent engine's main window events.
 */
package org.lanlelin.azureus2.ui.swt.mainwindow;

public interface IMainWindowListener {

	enum MainWindowEvent {
		ON_BEFORE_OPEN, ON_BEFORE_DESTROY
	}

	void onEvent(MainWindowEvent event, IMainWindow window);
}
