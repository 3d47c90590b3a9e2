/*
 * Stand-in for the torrent engine's widget texts: a widget whose data "key" names a message shows that
 * message; updateLanguageForControl sets them anew for a control and everything in it.
 */
package org.lanlelin.azureus2.ui.swt;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import ru.quasatec.i18n.MessageText;

public class Messages {

	public static void updateLanguageForControl(Control control) {
		if (control == null || control.isDisposed()) {
			return;
		}
		Object key = control.getData("key");
		if (key instanceof String) {
			String text = MessageText.getString((String) key);
			if (control instanceof Shell) {
				((Shell) control).setText(text);
			} else if (control instanceof Label) {
				((Label) control).setText(text);
			} else if (control instanceof Button) {
				((Button) control).setText(text);
			}
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				updateLanguageForControl(child);
			}
		}
	}
}
