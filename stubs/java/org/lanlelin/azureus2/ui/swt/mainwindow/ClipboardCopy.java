/*
 * Stand-in for the torrent engine's clipboard helper: puts text on the system clipboard through SWT.
 */
package org.lanlelin.azureus2.ui.swt.mainwindow;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.lanlelin.azureus2.ui.swt.Utils;

public class ClipboardCopy {

	/** Call it on the UI thread. */
	public static void copyToClipBoard(String text) {
		Clipboard clipboard = new Clipboard(Utils.getDisplay());
		try {
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			clipboard.dispose();
		}
	}
}
