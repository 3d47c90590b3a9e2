package ru.quasatec.update;

import static org.junit.jupiter.api.Assertions.*;
import static ru.quasatec.platform.win32.access.AEWin32Access.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.core3.util.SystemProperties;
import org.lanlelin.azureus2.plugins.update.UpdateCheckInstance;
import org.lanlelin.azureus2.plugins.update.UpdateManager;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.swt.ProgramRun;
import com.galderia.azureus.ui.swt.browser.listener.ReportListener;

import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.platform.win32.access.AEWin32Access;
import ru.quasatec.platform.win32.access.AEWin32Manager;

/**
 * The update jobs of the program's start, with the program installed in a folder of its own (its exe named
 * in HKLM, as an installer leaves it, beside an uninstall.exe like the file host's) and the stand-in server
 * as the HTTP proxy, whose version reply offers zreg.dll 1.35, Zona.exe 1.0.5.6 and uninstall.exe 1.0.0.2.
 */
class UpdateAtStartTest {

	private static final String INSTALL_DATE = "1700000000000";

	@BeforeAll
	static void start() throws Exception {
		ProgramRun.start(() -> {
			File program = Files.createTempDirectory("program").toFile();
			File exe = new File(program, SystemProperties.getApplicationName() + ".exe");
			assertTrue(exe.createNewFile());
			Files.write(new File(program, "uninstall.exe").toPath(), hosted("uninstall.exe"));
			AEWin32Access registry = AEWin32Manager.getAccessor(true);
			registry.writeStringValue(HKEY_LOCAL_MACHINE, "software\\" + SystemProperties.getApplicationName(), "exec", exe.getPath());
			registry.writeStringValue(HKEY_CURRENT_USER, "Software\\Zona", "installDate", INSTALL_DATE);
		});
	}

	private static byte[] hosted(String path) throws Exception {
		return UpdateAtStartTest.class.getClassLoader().getResourceAsStream("standin/dl.site.example/" + path).readAllBytes();
	}

	private static String log() throws Exception {
		return Files.readString(FileUtil.getUserFile("logs/debug.log").toPath());
	}

	private static void waitForCheck(UpdateCheckInstance check) throws InterruptedException {
		ProgramRun.waitFor("the update check", check::isCompleteOrCancelled);
	}

	/**
	 * Job 1: BinUpdateChecker, registered at start, offers the three files whose installed version (zreg's
	 * 1.34, a missing exe's 0.0.0.0) is older, downloads them, skips uninstall.exe whose checksum equals the
	 * installed one and stages the other two, verified, for the move into the install folder. A later check
	 * whose installer can't be made reports each update failed.
	 */
	@Test
	void binUpdateCheckerStagesTheNewerFiles() throws Exception {
		UpdateManager manager = AzureusCoreFactory.getSingleton().getPluginManager().getDefaultPluginInterface().getUpdateManager();
		ProgramRun.waitFor("the update check", () -> manager.getCheckInstances().length == 1);
		waitForCheck(manager.getCheckInstances()[0]);
		for (String file : new String[] {"/dll/zreg.dll", "/Zona.exe", "/uninstall.exe"}) {
			assertTrue(ProgramRun.printed().contains("stand-in dl.site.example: " + file + "\n"), file);
		}
		Path updates = FileUtil.getUserFile("updates").toPath();
		Map<String, Path> staged;
		try (Stream<Path> files = Files.walk(updates)) {
			staged = files.filter(Files::isRegularFile).collect(Collectors.toMap(p -> p.getFileName().toString(), p -> p));
		}
		assertEquals(Set.of("1.35_zreg.dll", "1.0.5.6_Zona.exe"), staged.keySet());
		assertArrayEquals(hosted("dll/zreg.dll"), Files.readAllBytes(staged.get("1.35_zreg.dll")));
		assertArrayEquals(hosted("Zona.exe"), Files.readAllBytes(staged.get("1.0.5.6_Zona.exe")));
		assertEquals(2, manager.getInstallers().length);
		String installDir = new File(SystemProperties.getApplicationPath()).getPath();
		assertTrue(log().contains("move 1.35_zreg.dll to " + new File(installDir, "zreg.dll")));
		assertTrue(log().contains("move 1.0.5.6_Zona.exe to " + new File(installDir, "Zona.exe")));

		try (Stream<Path> files = Files.walk(updates)) {
			files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		}
		assertTrue(updates.toFile().createNewFile());
		UpdateCheckInstance later = manager.createUpdateCheckInstance();
		later.start();
		waitForCheck(later);
		assertTrue(log().contains("Update install failed:can't create " + updates.toFile()));
		assertTrue(log().contains("update zreg.dll 1.34 Version (zreg.dll 1.35): failed"));
		assertTrue(log().contains("update Zona.exe 0.0.0.0 Version (Zona.exe 1.0.5.6): failed"));
	}

	/** Job 2: the engine loads "zupdater", whose UpdaterUpdateChecker makes it mandatory, version 1.0. */
	@Test
	void updaterUpdateCheckerSetsTheZupdaterProperties() {
		Properties expected = new Properties();
		expected.putAll(Map.of("plugin.mandatory", "true", "plugin.version", "1.0", "plugin.id", "zupdater"));
		assertEquals(expected, AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID("zupdater", true).getPluginProperties());
	}

	/**
	 * Job 3: the UpdateReporter started at start reports the install of 1.0.5.6 and writes zona.version; the
	 * next start reports nothing, while one after an older version reports the upgrade from it.
	 */
	@Test
	void updateReporterReportsOncePerVersion() throws Exception {
		File version = FileUtil.getUserFile("zona.version");
		ProgramRun.waitFor("zona.version", () -> version.exists() && version.length() > 0);
		assertEquals("1.0.5.6", Files.readString(version.toPath()));
		String report = "guid=" + PlatformManagerFactory.getPlatformManager().getGUID() + ", version_old=%s, version_new=1.0.5.6, java="
				+ System.getProperty("java.version") + ", os=" + ReportListener.getOS(true) + ", installDate=" + INSTALL_DATE + "}";
		assertTrue(ProgramRun.printed().contains(String.format(report, "0.0.0.0")), ProgramRun.printed());

		new UpdateReporter().run();
		assertEquals(1, ProgramRun.printed().split("stand-in update report: ").length - 1);

		Files.writeString(version.toPath(), "1.0.5.5");
		new UpdateReporter().run();
		assertTrue(ProgramRun.printed().contains(String.format(report, "1.0.5.5")));
		assertEquals("1.0.5.6", Files.readString(version.toPath()));
	}
}
