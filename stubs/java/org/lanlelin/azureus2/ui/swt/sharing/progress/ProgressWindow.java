/*
 * Stand-in for the torrent engine's window of share-making progress. This engine makes no shares, so
 * there is never progress to show and the window never opens.
 */
package org.lanlelin.azureus2.ui.swt.sharing.progress;

import org.eclipse.swt.widgets.Display;

public class ProgressWindow {

	public ProgressWindow(Display display) {
	}
}
