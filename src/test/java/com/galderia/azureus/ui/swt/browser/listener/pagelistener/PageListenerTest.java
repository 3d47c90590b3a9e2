package com.galderia.azureus.ui.swt.browser.listener.pagelistener;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.FileUtil;

import com.galderia.azureus.ui.swt.ProgramRun;

class PageListenerTest {

	/**
	 * Job 1: the page's closeSplash hides the splash, shows the main window, tells the user listener the
	 * script is ready, starts the speeds and applies the limit; the first open records the page, reports the
	 * unclean stop that running.txt tells of, writes it anew and sends the item counters.
	 */
	@Test
	void closeSplashShowsTheWindowAndTheFirstOpenRecordsThePage() throws Exception {
		ProgramRun.start(() -> {
			COConfigurationManager.setParameter("Max Download Speed KBs", 300);
			Files.writeString(FileUtil.getUserFile("running.txt").toPath(), "OK!");
		});
		Shell main = ProgramRun.mainShell();
		ProgramRun.waitFor("the main window", () -> ProgramRun.ui(main::isVisible));
		assertNull(ProgramRun.shell(s -> s != main && s.isVisible()), "the splash is gone");
		ProgramRun.waitFor("the avatars of the user listener", () -> ProgramRun.call("setUserAvaList") != null);
		ProgramRun.waitFor("the speeds", () -> String.valueOf(ProgramRun.call("setSpeed")).matches("\\[\\d+,\\d+\\]"));
		File log = FileUtil.getUserFile("logs/debug.log");
		assertTrue(Files.readString(log.toPath()).contains("download speed limit: 300 KB/s"));
		assertFalse(Files.readString(log.toPath()).contains("did not end normally"));

		ProgramRun.send("page.open", "name", "download", "pageKey", "7");
		ProgramRun.waitFor("the counters", () -> "[{\"favorite\":0,\"follow\":0,\"history\":0}]".equals(ProgramRun.call("setItemCounters")));
		assertTrue(PageListener.isDownloadPageShowing());
		assertEquals("7", PageListener.getPageKey());
		assertTrue(Files.readString(log.toPath()).contains("the previous run did not end normally"));
		assertEquals("OK!", Files.readString(FileUtil.getUserFile("running.txt").toPath()));

		ProgramRun.send("page.open", "name", "top");
		ProgramRun.waitFor("the second page", () -> "top".equals(PageListener.getCurrentPage()));
		assertEquals("null", PageListener.getPageKey());
		assertNull(ProgramRun.call("setItemCounters"), "the counters go with the first open only");
	}
}
