package com.galderia.azureus.ui.swt.browser.listener;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.swt.ProgramRun;

class LogListenerTest {

	/** Job 2: the page's log form, sent in the running program, prints its message. */
	@Test
	void theLogFormOfThePagePrintsItsMessage() throws Exception {
		ProgramRun.send("log.log", "time", "1700000000000", "message", "sent by the form");
		String expected = "JS LOG: " + new Date(1700000000000L) + " sent by the form";
		ProgramRun.waitFor(expected, () -> ProgramRun.printed().contains(expected));
	}
}
