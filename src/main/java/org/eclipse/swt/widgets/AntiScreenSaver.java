/*
 * A Shell that keeps the screen saver from starting and the monitor from powering off while its
 * window receives those system commands. Each constructor passes its arguments to the matching
 * Shell constructor and prints a line to standard output.
 */
package org.eclipse.swt.widgets;

import org.eclipse.swt.internal.win32.LRESULT;

public class AntiScreenSaver extends Shell {

	/**
	 * The low four bits are masked off here and in the incoming wParam, so the comparison ignores
	 * them.
	 */
	private final int SC_SCREENSAVE = 0xF140 & 0xFFF0;
	private final int SC_MONITORPOWER = 0xF170 & 0xFFF0;

	public AntiScreenSaver() {
		super();
		System.out.println("AntiScreenSaver");
	}

	public AntiScreenSaver(Display display) {
		super(display);
		System.out.println("AntiScreenSaver");
	}

	public AntiScreenSaver(Display display, int style) {
		super(display, style);
		System.out.println("AntiScreenSaver");
	}

	public AntiScreenSaver(int style) {
		super(style);
		System.out.println("AntiScreenSaver");
	}

	public AntiScreenSaver(Shell parent) {
		super(parent);
		System.out.println("AntiScreenSaver");
	}

	public AntiScreenSaver(Shell parent, int style) {
		super(parent, style);
		System.out.println("AntiScreenSaver");
	}

	@Override
	LRESULT WM_SYSCOMMAND(int wParam, int lParam) {
		// Swallow screen saver and monitor power-off requests
		if ((wParam & 0xFFF0) == SC_SCREENSAVE || (wParam & 0xFFF0) == SC_MONITORPOWER) {
			// Returning a result without calling super means the default handling never acts on
			// the request.
			return LRESULT.ONE;
		} else {
			return super.WM_SYSCOMMAND(wParam, lParam);
		}
	}

}
