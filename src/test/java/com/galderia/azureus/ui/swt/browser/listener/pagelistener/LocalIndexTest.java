package com.galderia.azureus.ui.swt.browser.listener.pagelistener;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.pluginsimpl.local.PluginInitializer;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;

/**
 * The local search index with the setting "local-search": the remote index is out of reach (ZONA_RU names
 * a host the stand-in server does not serve), so films come from the local one alone. The last test installs it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalIndexTest {

	static final String RECOVERY_PAGE = "[\"1.3 GiB\",\"3 GiB\"]";

	static void settings() throws IOException {
		COConfigurationManager.setParameter("local-search", true);
		System.setProperty("variable.ZONA_RU", "offline.example");
		System.setProperty("variable.LOCAL_SEARCH_HOST", "http://127.0.0.1:" + ProgramRun.standIn().getPort() + "/search.site.example");
	}

	static void waitForFilms() throws Exception {
		ProgramRun.send("top.open", "type", "movie", "step", "0");
		ProgramRun.waitFor("the films", () -> String.valueOf(ProgramRun.call("openTopPage")).matches("(?s)\\[\"movie\",\\[\\{.*\\}\\],0,\"null\",\\{.*\\},[1-9]\\d*\\]"));
	}

	/** The page's startRecovery with the system property set to the value until the page is told what was awaited. */
	static void startRecoveryWith(String property, String value, String what, BooleanSupplier told) throws Exception {
		String kept = System.getProperty(property);
		System.setProperty(property, value);
		try {
			ProgramRun.send("search.startRecovery");
			ProgramRun.waitFor(what, told);
		} finally {
			System.setProperty(property, kept);
		}
	}

	/** Job 4: the page's recovery installs the local index with its progress, and the films then come from there. */
	@Test
	@Order(3)
	void theRecoveryPageInstallsTheLocalIndexThatTheFilmsComeFrom() throws Exception {
		ProgramRun.start(LocalIndexTest::settings);
		assertFalse(ZonaSearchProvider.getInstance().isEnabled());
		ProgramRun.send("top.open", "type", "movie", "step", "0");
		ProgramRun.waitFor("the recovery page", () -> RECOVERY_PAGE.equals(ProgramRun.call("openRecoveryBasePage")));
		ProgramRun.send("top.open", "type", "tv", "step", "0");
		ProgramRun.waitFor("the TV top", () -> String.valueOf(ProgramRun.call("openTopPage")).startsWith("[\"tv\",[{"));

		ProgramRun.send("search.startRecovery");
		ProgramRun.waitFor("the download's progress", () -> String.valueOf(ProgramRun.call("setRecoveryProgressDownload")).matches("\\[\\d+(\\.\\d)?,\"\\d+\",\"23 MiB\",\"[\\d.]+ [KM]iB/s\"\\]"));
		ProgramRun.send("top.open", "type", "movie", "step", "0");
		ProgramRun.waitFor("the recovery page in progress", () -> String.valueOf(ProgramRun.call("openRecoveryBasePageInLoadProgress")).matches(
				"\\[\"1.3 GiB\",\"3 GiB\",\"\\d+\\.\\d\",\"\\d+\",\"23 MiB\",\"[\\d.]+ [KM]iB/s\"\\]"));
		ProgramRun.waitFor("the whole download", () -> String.valueOf(ProgramRun.call("setRecoveryProgressDownload")).startsWith("[100,\"23\""));
		ProgramRun.waitFor("the local index", () -> !SearchSourceRouter.getInstance().isInProgress());
		waitForFilms();
		assertTrue(PluginInitializer.getPackageFile("zsolr").isFile());
		assertTrue(ZonaSearchProvider.getInstance().isEnabled());
	}

	/** An install that can't reach the package shows the loader's error, and nothing is left in progress. */
	@Test
	@Order(1)
	void anUnreachablePackageShowsTheLoadersError() throws Exception {
		ProgramRun.start(LocalIndexTest::settings);
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		startRecoveryWith("http.proxyPort", String.valueOf(closed), "the error",
				() -> String.valueOf(ProgramRun.call("showError")).startsWith("[\"Can't download 'zsolr' plugin: java.net.ConnectException"));
		assertFalse(SearchSourceRouter.getInstance().isInProgress());
	}

	/**
	 * While the user folder's disk is short (its folder can't be made, so no free space), the page is told
	 * the free space, then the error is cleared and the download starts; a cancel stops it and keeps no package.
	 */
	@Test
	@Order(2)
	void aShortDiskWaitsAndACancelledDownloadKeepsNoPackage() throws Exception {
		ProgramRun.start(LocalIndexTest::settings);
		File plain = Files.createTempFile("plain", ".txt").toFile();
		startRecoveryWith("app.user.path", new File(plain, "user").getPath(), "the free space",
				() -> "[true,\"0 B\"]".equals(ProgramRun.call("recoveryPageError")));
		ProgramRun.waitFor("the error cleared", () -> "[false,\"0 B\"]".equals(ProgramRun.call("recoveryPageError")));
		ProgramRun.waitFor("the download's progress", () -> ProgramRun.call("setRecoveryProgressDownload") != null);
		ProgramRun.send("search.cancelRecovery");
		ProgramRun.waitFor("the cancel", () -> !SearchSourceRouter.getInstance().isInProgress());
		File zip = PluginInitializer.getPackageFile("zsolr");
		ProgramRun.waitFor("no package", () -> !zip.exists() && !new File(zip.getPath() + ".part").exists());
		ProgramRun.send("top.open", "type", "movie", "step", "0");
		ProgramRun.waitFor("the recovery page", () -> RECOVERY_PAGE.equals(ProgramRun.call("openRecoveryBasePage")));
	}
}
