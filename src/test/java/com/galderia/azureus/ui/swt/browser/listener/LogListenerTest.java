package com.galderia.azureus.ui.swt.browser.listener;

import java.util.Date;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.ProgramRun;

class LogListenerTest {

	/** Job 2: the page's log form, sent in the running program, prints its message. */
	@Test
	void theLogFormOfThePagePrintsItsMessage() throws Exception {
		ProgramRun.start();
		Browser browser = ZonaBrowser.getInstance().getBrowser();
		ProgramRun.waitFor("the page", () -> ProgramRun.ui(() -> {
			try {
				return Boolean.TRUE.equals(browser.evaluate("return document.getElementById('log.log') != null"));
			} catch (SWTException loading) {
				return false;
			}
		}));
		ProgramRun.ui(() -> browser.execute("var f = document.getElementById('log.log'); f.elements.time.value = '1700000000000';"
				+ " f.elements.message.value = 'sent by the form'; f.querySelector('button').click();"));
		String expected = "JS LOG: " + new Date(1700000000000L) + " sent by the form";
		ProgramRun.waitFor(expected, () -> ProgramRun.printed().contains(expected));
	}
}
