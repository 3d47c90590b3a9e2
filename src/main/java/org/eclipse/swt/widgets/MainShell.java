/*
 * A Shell that lets callers attach callbacks to individual window message ids. Callbacks live in a
 * synchronized map of lists keyed by message id. windowProc calls them for messages at or above
 * the platform's WM_APP value and then hands every message on to Shell. releaseWidget clears the
 * map and nulls it, after which dispatch is skipped.
 */
package org.eclipse.swt.widgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.quasatec.platform.PlatformManagerFactory;

public class MainShell extends Shell {

	private Map<Integer, List<IMessageListener>> listeners = Collections
			.synchronizedMap(new HashMap<Integer, List<IMessageListener>>());

	private int WM_APP = PlatformManagerFactory.getPlatformManager().getOSField("WM_APP");

	public MainShell(Display display, int style) {
		super(display, style);
	}

	// Dispatches application-defined messages to the registered listeners
	@Override
	int windowProc(int hwnd, int msg, int wParam, int lParam) {
		// A listener registered for an id below WM_APP is stored but never called.
		if (msg >= WM_APP) {
			if (listeners != null) {
				List<IMessageListener> list = listeners.get(msg);
				if (list != null) {
					for (IMessageListener l : list) {
						l.handle(wParam, lParam);
					}
				}
			}
		}
		// Listeners cannot consume a message; it always continues to the normal Shell handling.
		return super.windowProc(hwnd, msg, wParam, lParam);
	}

	public void addListener(int message, IMessageListener listener) {

		// Locking the map makes the lookup and the insert atomic, so two callers adding the first
		// listener for an id cannot each create a list.
		synchronized (listeners) {
			List<IMessageListener> list = listeners.get(message);
			if (list == null) {
				list = new ArrayList<IMessageListener>();
				listeners.put(message, list);
			}
			list.add(listener);
		}
	}

	public void removeListener(int message, IMessageListener listener) {
		synchronized (listeners) {
			List<IMessageListener> list = listeners.get(message);
			if (list != null) {
				list.remove(listener);
				if (list.isEmpty()) {
					// Dropping empty lists means a message with no listeners finds null and skips
					// the loop.
					listeners.remove(message);
				}
			}
		}
	}

	@Override
	void releaseWidget() {
		super.releaseWidget();
		if (listeners != null) {
			listeners.clear();
			// A null map marks the shell as released, which the null checks above rely on.
			listeners = null;
		}
	}

}
