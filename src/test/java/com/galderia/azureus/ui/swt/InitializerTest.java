/*
 * Checks program start-up in two ordered tests sharing one program per JVM. The first starts it
 * with a settings hook that launches a watcher thread, which keeps probing the UI thread for a
 * visible splash until it records one in splashSeen; the second reuses the program, since
 * ProgramRun.start returns at once after its first call. Together they check the splash's logo
 * label and parent, the main window's size and page, the page's log line, and how Splash.setLogo
 * and Splash.hide behave when called from different threads.
 */
package com.galderia.azureus.ui.swt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.util.Arrays;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MainShell;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lanlelin.azureus2.ui.swt.mainwindow.SWTThread;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.html.zona.Splash;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import ru.quasatec.i18n.MessageText;

/**
 * Order matters: only the first start call really starts the program, so the watcher hook must run
 * in test 1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InitializerTest {

	/** The splash as the start showed it: its logo labels of the logo's width, its parent's title, the main window visible. */
	static volatile String splashSeen;

	/**
	 * Job 1: the splash with the provider's logo while the main window is hidden, the page in the main window,
	 * the page's log.
	 */
	@Test
	@Order(1)
	void startShowsTheSplashAndLoadsThePageInTheMainWindow() throws Exception {
		// ProgramRun.start runs this hook before it starts the UI thread, so the watcher is
		// already polling when the splash appears with the main window still hidden.
		ProgramRun.start(() -> {
			Thread watcher = new Thread(() -> {
				while (splashSeen == null) {
					// The SWT thread and its display may not exist yet; the loop retries every 10
					// ms until they do and a splash has been recorded.
					SWTThread thread = SWTThread.getInstance();
					if (thread != null && thread.getDisplay() != null) {
						thread.getDisplay().syncExec(InitializerTest::lookForTheSplash);
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return;
					}
				}
			});
			// A daemon thread cannot keep the JVM alive if the splash is never seen; an interrupt
			// also ends the loop.
			watcher.setDaemon(true);
			watcher.start();
		});
		ProgramRun.waitFor("the splash", () -> splashSeen != null);
		Shell main = ProgramRun.mainShell();
		assertTrue(main instanceof MainShell);
		// Worked: "1 <title> false" means exactly one label holds an image of the logo's width,
		// the splash's parent has the main shell's title, and no main window was visible at that
		// moment.
		assertEquals("1 " + ProgramRun.ui(main::getText) + " false", splashSeen);
		// The main shell's minimum size must be 1024 by 600.
		assertEquals(new Point(1024, 600), ProgramRun.ui(main::getMinimumSize));
		Control page = ProgramRun.ui(() -> main.getChildren()[0]);
		assertSame(ZonaBrowser.getInstance().getBrowser(), page);
		// The browser's URL string is parsed into a URI so it compares as a value with the index
		// file's URI.
		assertEquals(new File(ZonaBrowser.getHtmlDir(), "index.html").toURI(), ProgramRun.ui(() -> new URI(ZonaBrowser.getInstance().getBrowser().getUrl())));
		ProgramRun.waitFor("the page's log message", () -> ProgramRun.printed().contains(" page loaded"));
		// The logged date has a three-letter day and month, a day number, a time, a zone word and
		// a four-digit year, as the regex spells out.
		assertTrue(ProgramRun.printed().matches("(?s).*JS LOG: \\w{3} \\w{3} \\d+ [\\d:]+ \\w+ \\d{4} page loaded.*"));
	}

	/**
	 * The splash shown again once the window shows: a logo set while it is open adds no labels, and a logo set
	 * from another thread while the UI thread hides it returns.
	 */
	@Test
	@Order(2)
	void setLogoOnAnOpenSplashAddsNothingAndLetsTheUiThreadHideIt() throws Exception {
		ProgramRun.start();
		Shell main = ProgramRun.mainShell();
		// This test works on a splash opened afresh after start-up, once the main window is
		// visible.
		ProgramRun.waitFor("the window shown on closeSplash", () -> ProgramRun.ui(main::isVisible));
		byte[] logo = AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID("provider")
				.getPluginClassLoader().getResourceAsStream("images/logoSplash.png").readAllBytes();
		// A logo set before show, and a second one set while the splash is open, must still leave
		// exactly two children: one logo label and the text label.
		Splash.setLogo(new ByteArrayInputStream(logo));
		ProgramRun.ui(() -> {
			Splash.show(Display.getCurrent(), null);
			return null;
		});
		Splash.setLogo(new ByteArrayInputStream(logo));
		Shell splash = ProgramRun.shell(s -> s.isVisible() && Arrays.stream(s.getChildren()).anyMatch(c -> c instanceof Label
				&& MessageText.getString("Splash.opening").equals(((Label) c).getText())));
		assertEquals(2, ProgramRun.ui(() -> splash.getChildren().length), "the logo and the text");

		// setLogo is called from another thread while the UI thread is busy: the UI thread starts
		// it, sleeps 500 ms, then hides the splash; setLogo must return within 10 s and the splash
		// must end disposed.
		Thread engine = new Thread(() -> Splash.setLogo(new ByteArrayInputStream(logo)));
		engine.setDaemon(true);
		SWTThread.getInstance().getDisplay().asyncExec(() -> {
			engine.start();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			Splash.hide();
		});
		// join on a thread not yet started returns at once and isAlive is false, so without this
		// wait the assertion below could pass without setLogo ever running.
		ProgramRun.waitFor("the thread started", () -> engine.getState() != Thread.State.NEW);
		engine.join(10000);
		assertFalse(engine.isAlive(), "setLogo returned");
		ProgramRun.waitFor("the splash disposed", () -> ProgramRun.ui(splash::isDisposed));
	}

	/**
	 * Runs on the UI thread: for each visible shell holding the "Splash.opening" label, it counts
	 * labels whose image width equals the provider's logo width read from the plugin's resource,
	 * and records that count, the parent shell's title and whether any MainShell is visible.
	 */
	private static void lookForTheSplash() {
		for (Shell shell : Display.getCurrent().getShells()) {
			if (shell.isVisible() && Arrays.stream(shell.getChildren()).anyMatch(c -> c instanceof Label
					&& MessageText.getString("Splash.opening").equals(((Label) c).getText()))) {
				ImageData logo = new ImageData(AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID("provider")
						.getPluginClassLoader().getResourceAsStream("images/logoSplash.png"));
				long logos = Arrays.stream(shell.getChildren()).filter(c -> c instanceof Label && ((Label) c).getImage() != null
						&& ((Label) c).getImage().getBounds().width == logo.width).count();
				// Taken at the moment the splash is found, because the main window becomes visible
				// later.
				boolean mainVisible = Arrays.stream(Display.getCurrent().getShells()).anyMatch(s -> s instanceof MainShell && s.isVisible());
				splashSeen = logos + " " + ((Shell) shell.getParent()).getText() + " " + mainVisible;
			}
		}
	}
}
