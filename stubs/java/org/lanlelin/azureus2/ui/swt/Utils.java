/*
 * Stand-in for the torrent engine's SWT helpers: running code on the UI thread (now, later, with a
 * result) or off it, shell helpers, and opening a URL or file with the desktop.
 */
package org.lanlelin.azureus2.ui.swt;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.AERunnable;
import org.lanlelin.azureus2.core3.util.AERunnableBoolean;
import org.lanlelin.azureus2.core3.util.Debug;
import org.lanlelin.azureus2.ui.swt.mainwindow.SWTThread;

public class Utils {

	/** Only the Mac's Carbon port; this machine's SWT is GTK or win32. */
	public static final boolean isCarbon = false;

	public static Display getDisplay() {
		SWTThread thread = SWTThread.getInstance();
		return thread == null ? Display.getDefault() : thread.getDisplay();
	}

	/** Runs now when called on the UI thread, else queues it there. */
	public static boolean execSWTThread(Runnable code) {
		Display display = getDisplay();
		if (display == null || display.isDisposed()) {
			return false;
		}
		if (display.getThread() == Thread.currentThread()) {
			code.run();
		} else {
			display.asyncExec(code);
		}
		return true;
	}

	public static boolean execSWTThread(AERunnable code) {
		return execSWTThread((Runnable) code);
	}

	public static void execSWTThreadLater(int msLater, Runnable code) {
		Display display = getDisplay();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(() -> display.timerExec(msLater, code));
		}
	}

	/** Runs it on the UI thread and waits for its result; false when the display is gone. */
	public static boolean execSWTThreadWithBool(String name, AERunnableBoolean code) {
		Display display = getDisplay();
		if (display == null || display.isDisposed()) {
			return false;
		}
		boolean[] result = {false};
		display.syncExec(() -> result[0] = code.runSupport());
		return result[0];
	}

	public static void getOffOfSWTThread(AERunnable code) {
		Display display = getDisplay();
		if (display != null && display.getThread() == Thread.currentThread()) {
			Thread thread = new Thread(code, "Off SWT");
			thread.setDaemon(true);
			thread.start();
		} else {
			code.run();
		}
	}

	public static void disposeComposite(Composite composite) {
		if (composite != null && !composite.isDisposed()) {
			composite.dispose();
		}
	}

	/** Gives the shell the icon of the application's first shell that has one. */
	public static void setShellIcon(Shell shell) {
		for (Shell other : shell.getDisplay().getShells()) {
			if (other != shell && other.getImages().length > 0) {
				shell.setImages(other.getImages());
				return;
			}
		}
	}

	/** Restores the shell's bounds from the settings prefix.x/y/width/height and saves them on every move or resize. */
	public static void linkShellMetricsToConfig(final Shell shell, final String prefix) {
		int width = COConfigurationManager.getIntParameter(prefix + ".width");
		int height = COConfigurationManager.getIntParameter(prefix + ".height");
		if (width > 0 && height > 0) {
			shell.setBounds(COConfigurationManager.getIntParameter(prefix + ".x"), COConfigurationManager.getIntParameter(prefix + ".y"), width, height);
		}
		shell.addListener(org.eclipse.swt.SWT.Move, e -> saveMetrics(shell, prefix));
		shell.addListener(org.eclipse.swt.SWT.Resize, e -> saveMetrics(shell, prefix));
	}

	private static void saveMetrics(Shell shell, String prefix) {
		if (shell.getMaximized() || shell.getMinimized() || !shell.isVisible()) {
			return;
		}
		Rectangle b = shell.getBounds();
		COConfigurationManager.setParameter(prefix + ".x", b.x);
		COConfigurationManager.setParameter(prefix + ".y", b.y);
		COConfigurationManager.setParameter(prefix + ".width", b.width);
		COConfigurationManager.setParameter(prefix + ".height", b.height);
	}

	public static Shell findFirstShellWithStyle(int style) {
		for (Shell shell : getDisplay().getShells()) {
			if (!shell.isDisposed() && shell.isVisible() && (shell.getStyle() & style) != 0) {
				return shell;
			}
		}
		return null;
	}

	public static Shell findAnyShell() {
		Shell[] shells = getDisplay().getShells();
		return shells.length == 0 ? null : shells[0];
	}

	/** Opens the URL or file with the desktop's program for it. */
	public static void launch(String target) {
		if (target == null) {
			return;
		}
		try {
			if (!org.eclipse.swt.program.Program.launch(target)) {
				File file = new File(target);
				if (Desktop.isDesktopSupported()) {
					if (file.exists()) {
						Desktop.getDesktop().open(file);
					} else {
						Desktop.getDesktop().browse(new URI(target));
					}
				}
			}
		} catch (Exception e) {
			Debug.out("can't launch " + target, e);
		}
	}

	/** This is not the engine's classic UI. */
	public static boolean isAZ2UI() {
		return false;
	}
}
