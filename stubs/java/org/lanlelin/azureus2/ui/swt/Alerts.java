/*
 * Stand-in for the torrent engine's alert popups: an alert about some objects (a download, say) pops
 * up as a message box unless one of the listeners refuses the popup for those objects.
 */
package org.lanlelin.azureus2.ui.swt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanlelin.azureus2.core3.logging.LogEvent;
import org.lanlelin.azureus2.core3.util.Debug;
import org.lanlelin.azureus2.ui.swt.shells.MessageBoxShell;

import ru.quasatec.i18n.MessageText;

public class Alerts {

	public interface AlertListener {
		boolean allowPopup(Object[] relatedObjects, int type);
	}

	private static final List<AlertListener> listeners = new CopyOnWriteArrayList<>();

	public static void addListener(AlertListener listener) {
		listeners.add(listener);
	}

	/** @return whether it popped up */
	public static boolean showErrorMessageBox(Object[] relatedObjects, String text) {
		Debug.out(text);
		for (AlertListener l : listeners) {
			if (!l.allowPopup(relatedObjects, LogEvent.LT_ERROR)) {
				return false;
			}
		}
		new MessageBoxShell(MessageText.getString("AlertMessageWindow.title"), text, new String[] {MessageText.getString("Button.ok")}, 0).open(null);
		return true;
	}
}
