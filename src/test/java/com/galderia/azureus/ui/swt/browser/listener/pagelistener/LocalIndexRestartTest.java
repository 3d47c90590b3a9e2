package com.galderia.azureus.ui.swt.browser.listener.pagelistener;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.pluginsimpl.local.PluginInitializer;

import com.galderia.azureus.ui.swt.ProgramRun;

class LocalIndexRestartTest {

	/** A start with the local index's package already there searches it at once: no recovery page. */
	@Test
	void aStartWithThePackageThereUsesTheLocalIndexAtOnce() throws Exception {
		ProgramRun.start(() -> {
			LocalIndexTest.settings();
			File zip = PluginInitializer.getPackageFile("zsolr");
			zip.getParentFile().mkdirs();
			Files.write(zip.toPath(), new byte[1]);
		});
		LocalIndexTest.waitForFilms();
		assertNull(ProgramRun.call("openRecoveryBasePage"));
	}
}
