package com.galderia.azureus.ui.swt.shells.main;

import org.lanlelin.azureus2.ui.swt.mainwindow.IMainWindow;

import com.galderia.azureus.ui.UIFunctions;

/**
 * The UI functions over the program's main window. The window holds only the page, so there are no
 * other views to open.
 */
public class UIFunctionsImpl implements UIFunctions {

	private final MainWindow mainWindow;

	public UIFunctionsImpl(MainWindow mainWindow) {
		this.mainWindow = mainWindow;
	}

	@Override
	public IMainWindow getMainWindow() {
		return mainWindow;
	}

	@Override
	public void openView(int viewId, Object data) {
	}

	@Override
	public void bringToFront() {
		mainWindow.setVisible(true);
	}
}
