/*
 * Drives the running program's main window through showing, minimizing to the tray, iconify and
 * restore, the Ctrl+L shortcut and closing. The tests run in the order set by @Order, and each one
 * starts from the window state the previous one left behind. start launches the program with the
 * system tray enabled and waits until the shell is visible. It then registers two listeners that
 * append every window event to the shared events list. Every read or change of an SWT widget is
 * wrapped in ProgramRun.ui, because SWT widgets may only be touched from the display thread.
 */
package com.galderia.azureus.ui.swt.shells.main;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.ui.swt.OpenTorrentWindow;
import org.lanlelin.azureus2.ui.swt.mainwindow.IMainWindow;
import org.lanlelin.azureus2.ui.swt.mainwindow.IMainWindowListener;
import org.lanlelin.azureus2.ui.swt.mainwindow.SWTThread;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.ProgramRun;

import ru.quasatec.platform.win32.access.impl.AEWin32AccessInterface;

/** Job 3: the main window's show, hide, tray, shortcut and exit, in the running program with the tray on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {

	static MainWindow window;
	static Shell shell;
	/**
	 * Shared by all the ordered tests and never cleared, so later assertions see earlier events;
	 * test 4 therefore checks only the last two entries.
	 */
	static final List<String> events = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Turning on "Enable System Tray" makes the program create the tray item that test 2
		// reads.
		ProgramRun.start(() -> COConfigurationManager.setParameter("Enable System Tray", true));
		window = ProgramRun.mainWindow();
		shell = ProgramRun.mainShell();
		ProgramRun.waitFor("the window shown on closeSplash", () -> ProgramRun.ui(shell::isVisible));
		// The two listeners are registered in this order, so each event should appear as "first X"
		// followed by "second X".
		for (String name : new String[] {"first", "second"}) {
			window.addMainWindowListener(new IMainWindowListener() {
				@Override
				public void onEvent(MainWindowEvent event, IMainWindow w) {
					events.add(name + " " + event);
				}
			});
		}
	}

	/** What the main window last told the page. */
	static boolean pageMinimized() {
		try {
			// The page's flag is private to ZonaBrowser and is read by reflection. Any reflection
			// failure becomes an AssertionError, so the test fails instead of throwing a checked
			// exception.
			Field field = ZonaBrowser.class.getDeclaredField("minimized");
			field.setAccessible(true);
			return field.getBoolean(ZonaBrowser.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * ProgramRun.ui takes code that returns a value, so the Runnable is wrapped and returns null.
	 */
	static void ui(Runnable code) {
		ProgramRun.ui(() -> {
			code.run();
			return null;
		});
	}

	@Test
	@Order(1)
	void setVisibleShowsTheWindowMaximisedAsItWasHidden() throws Exception {
		window.setVisible(true);
		ProgramRun.waitFor("the window", () -> ProgramRun.ui(shell::isVisible));
		// Only the open event has fired so far, once for each listener, in the order they were
		// registered.
		assertEquals(List.of("first ON_BEFORE_OPEN", "second ON_BEFORE_OPEN"), events);
		Thread.sleep(1500); // the window manager settles each change before the next
		ui(window::minimizeToTray);
		assertFalse(ProgramRun.ui(shell::isVisible));
		// The window was not maximized when it was hidden, so false is stored. Setting the value
		// to true makes the next setVisible show the window maximized.
		assertFalse(COConfigurationManager.getBooleanParameter("window.maximized"));
		COConfigurationManager.setParameter("window.maximized", true);
		Thread.sleep(1500);
		window.setVisible(true);
		ProgramRun.waitFor("shown maximised", () -> ProgramRun.ui(() -> shell.isVisible() && shell.getMaximized()));
	}

	@Test
	@Order(2)
	void iconifyAndRestoreReachThePageAndTheTrayTipShowsOnce() throws Exception {
		// Iconifying the shell must reach the page's minimized flag. The wait polls that flag
		// until it turns true.
		ui(() -> shell.setMinimized(true));
		ProgramRun.waitFor("the page told of the iconify", MainWindowTest::pageMinimized);
		Thread.sleep(1500); // the window manager settles the iconify before the restore
		ui(() -> shell.setMinimized(false));
		ProgramRun.waitFor("the page told of the restore", () -> !pageMinimized());

		// This is the first item in the system tray, which exists because start enabled the tray.
		TrayItem tray = ProgramRun.ui(() -> Display.getCurrent().getSystemTray().getItems()[0]);
		// Clearing the flag makes the next minimizeToTray show the tip and set the flag again.
		COConfigurationManager.setParameter("Minimize tooltip was shown", false);
		ui(window::minimizeToTray);
		ToolTip tip = ProgramRun.ui(tray::getToolTip);
		assertNotNull(tip);
		assertTrue(COConfigurationManager.getBooleanParameter("Minimize tooltip was shown"));
		// With the flag now set, a second minimize leaves the tray's ToolTip object unchanged.
		ui(window::minimizeToTray);
		assertSame(tip, ProgramRun.ui(tray::getToolTip));
		assertTrue(pageMinimized());
	}

	@Test
	@Order(3)
	void controlLOpensTheOpenByUrlPopup() throws Exception {
		// Test 2 left the window in the tray, so it is shown again before the key event is sent.
		window.setVisible(true);
		ui(() -> {
			Event key = new Event();
			// This is the control character Ctrl+L produces: 'l' (108) minus 96 gives 12.
			key.character = 'l' - 96;
			key.stateMask = SWT.MOD1;
			shell.notifyListeners(SWT.KeyDown, key);
		});
		// The popup is found by its "class" data entry, which names the open-torrent window.
		Shell popup = ProgramRun.shell(s -> s.getData("class") == OpenTorrentWindow.class);
		assertNotNull(popup);
		ui(popup::dispose);
	}

	@Test
	@Order(4)
	void closingGoesToTheTrayOrExits() throws Exception {
		// With Close To Tray on, closing only hides the shell. The shell is not disposed and no
		// destroy event fires.
		COConfigurationManager.setParameter("Close To Tray", true);
		ui(shell::close);
		assertFalse(ProgramRun.ui(shell::isDisposed));
		assertFalse(ProgramRun.ui(shell::isVisible));
		assertFalse(events.stream().anyMatch(e -> e.endsWith("ON_BEFORE_DESTROY")));

		COConfigurationManager.setParameter("Close To Tray", false);
		ui(shell::close);
		// With Close To Tray off, closing ends the program, so the test waits for the SWT thread
		// to terminate.
		ProgramRun.waitFor("the program's end", () -> SWTThread.getInstance().isTerminated());
		// The destroy events are the last two entries, in the order the listeners were registered.
		assertEquals(List.of("first ON_BEFORE_DESTROY", "second ON_BEFORE_DESTROY"), events.subList(events.size() - 2, events.size()));
		// Among the calls recorded by the Win32 access interface, at least one must start with
		// "createMutex ".
		assertTrue(AEWin32AccessInterface.recorded().stream().anyMatch(call -> call.startsWith("createMutex ")));
		assertFalse(AzureusCoreFactory.getSingleton().isStarted());
	}
}
