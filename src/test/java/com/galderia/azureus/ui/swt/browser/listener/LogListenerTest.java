package com.galderia.azureus.ui.swt.browser.listener;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

class LogListenerTest {

	@Test
	void theLogFormOfThePagePrintsItsMessage() {
		if (!AzureusCoreFactory.isCoreAvailable()) {
			AzureusCoreFactory.create().start(); // the provider plugin copies its page
		}
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			ZonaBrowser.registerBrowser(shell);
			shell.open();
			Browser browser = ZonaBrowser.getInstance().getBrowser();
			waitFor(display, () -> {
				try {
					return Boolean.TRUE.equals(browser.evaluate("return document.getElementById('log.log') != null"));
				} catch (SWTException loading) {
					return false;
				}
			});
			System.setOut(new PrintStream(printed, true));
			browser.execute("var f = document.getElementById('log.log'); f.elements.time.value = '1700000000000';"
					+ " f.elements.message.value = 'sent by the form'; f.querySelector('button').click();");
			String expected = "JS LOG: " + new Date(1700000000000L) + " sent by the form";
			waitFor(display, () -> printed.toString().contains(expected));
		} finally {
			System.setOut(out);
			shell.dispose();
		}
	}

	private static void waitFor(Display display, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {});
				display.sleep();
			}
		}
	}
}
