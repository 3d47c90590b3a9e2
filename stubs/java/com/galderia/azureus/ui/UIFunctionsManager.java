/*
 * Stand-in for the torrent engine's holder of the UI functions.
 */
package com.galderia.azureus.ui;

public class UIFunctionsManager {

	private static volatile UIFunctions functions;

	public static void setUIFunctions(UIFunctions uiFunctions) {
		functions = uiFunctions;
	}

	public static UIFunctions getUIFunctions() {
		return functions;
	}
}
