/*
 * Stand-in for the torrent engine's UI functions contract, which the program's UIFunctionsImpl fills.
 */
package com.galderia.azureus.ui;

import org.lanlelin.azureus2.ui.swt.mainwindow.IMainWindow;

public interface UIFunctions {

	interface actionListener {
		void actionComplete(Object result);
	}

	IMainWindow getMainWindow();

	void openView(int viewId, Object data);

	/** Shows the main window in front. */
	void bringToFront();
}
