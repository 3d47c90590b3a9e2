/*
 * Exercises PlatformManagerImpl through one instance that is set up once for all the tests. Setup
 * creates a temporary user folder and an empty program exe, writes the exe's path under HKLM, and
 * then fetches the manager from PlatformManagerFactory. The tests read and write the registry
 * through AEWin32Manager's accessor, so assertions check both what the manager returns and what it
 * left in HKCU or HKLM. Calls handed to the native layer are checked through
 * AEWin32AccessInterface.recorded(), whose last entry is the latest call. Registry state carries
 * over between tests, so tests that need a known state reset it first, for example by
 * unregistering the application.
 */
package ru.quasatec.platform.win32;

import static org.junit.jupiter.api.Assertions.*;
import static ru.quasatec.platform.win32.PlatformManagerImpl.*;
import static ru.quasatec.platform.win32.access.AEWin32Access.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.config.impl.ConfigurationDefaults;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.core3.util.IndentWriter;
import org.lanlelin.azureus2.core3.util.SystemProperties;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.core.SystemOutCapture;
import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.Utils;
import ru.quasatec.platform.PlatformManagerCapabilities;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.platform.PlatformManagerPingCallback;
import ru.quasatec.platform.win32.access.AEWin32Access;
import ru.quasatec.platform.win32.access.AEWin32AccessException;
import ru.quasatec.platform.win32.access.AEWin32Manager;
import ru.quasatec.platform.win32.access.impl.AEWin32AccessInterface;
import ru.quasatec.plugins.platform.PlatformManagerException;

/**
 * The platform manager as the program gets it from PlatformManagerFactory, over the Windows stand-in, with
 * the program installed in a folder of its own (its exe named in HKLM, as an installer leaves it) and the
 * stand-in server as the HTTP proxy.
 */
class PlatformManagerImplTest {

	/**
	 * Per-user key under HKCU that holds the program's values: GUID, campaignId, installLang,
	 * userAgent, PID, pinstall and DownloadsDir.
	 */
	private static final String KEY = "Software\\" + ZONA_ASSOC;
	/**
	 * Run key where setRunAtLogin writes the exe command under the application's name.
	 */
	private static final String RUN = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
	private static final String APP = SystemProperties.getApplicationName();

	private static PlatformManagerImpl platform;
	private static AEWin32Access registry;
	private static File exe;

	@BeforeAll
	static void install() throws Exception {
		// Set before the manager is fetched at the end of this method, so this run's user files go
		// to a fresh temporary folder.
		System.setProperty("app.user.path", Files.createTempDirectory("user").toString());
		exe = new File(Files.createTempDirectory("program").toFile(), APP + ".exe");
		assertTrue(exe.createNewFile());
		registry = AEWin32Manager.getAccessor(true);
		// The exec value is the program's location as an installer records it; paths and
		// registrySettings later expect exe's absolute path back.
		registry.writeStringValue(HKEY_LOCAL_MACHINE, "software\\" + APP, "exec", exe.getPath());
		ProgramRun.standIn();
		platform = (PlatformManagerImpl) PlatformManagerFactory.getPlatformManager();
	}

	/** Job 1: a new GUID kept in the registry and the settings; the partner service's campaign id, and its update. */
	@Test
	void identity() throws Exception {
		String guid = platform.getGUID();
		// Parsing and printing again through UUID gives the same text only when the GUID is a
		// canonical UUID string.
		assertEquals(UUID.fromString(guid).toString(), guid);
		assertEquals(guid, registry.readStringValue(HKEY_CURRENT_USER, KEY, "GUID"));
		assertEquals(guid, COConfigurationManager.getStringParameter("GUID"));
		// A new instance prefers the HKCU value over the settings; once that value is deleted, it
		// falls back to the GUID kept in the settings.
		registry.writeStringValue(HKEY_CURRENT_USER, KEY, "GUID", "from the registry");
		assertEquals("from the registry", new PlatformManagerImpl().getGUID());
		registry.deleteValue(HKEY_CURRENT_USER, KEY, "GUID");
		assertEquals(guid, new PlatformManagerImpl().getGUID(), "then the settings'");

		// With no params the id is only read, so before any request it is null; passing a map
		// makes the request and fills the map's host with the GUID.
		assertNull(platform.getCampaignId());
		Map<String, Object> params = new HashMap<>();
		String campaignId = platform.getCampaignId(params);
		assertEquals(Map.of("host", guid), params);
		assertTrue(Utils.stridToLong(campaignId) > 100000, campaignId);
		assertEquals(campaignId, registry.readStringValue(HKEY_CURRENT_USER, KEY, "campaignId"));
		assertEquals(campaignId, COConfigurationManager.getStringParameter("campaignId"));
		// Once an id is stored, a further call returns it without changing it, and a fresh
		// instance reads the same id back.
		assertEquals(campaignId, platform.getCampaignId(new HashMap<>()), "no second partner");
		assertEquals(campaignId, new PlatformManagerImpl().getCampaignId());

		Map<String, Object> update = new HashMap<>(Map.of("vkid", "mailto:me@example.org"));
		// The caller's own keys stay, while host and the numeric form of the campaign id are added
		// to the same map.
		platform.updateCampaignId(update);
		assertEquals(Map.of("vkid", "mailto:me@example.org", "host", guid, "id", Utils.stridToLong(campaignId)), update);
	}

	/** Job 2: run at login, install date and language, user agent, partner id, the pinstall lists and dates. */
	@Test
	void registrySettings() throws Exception {
		platform.setRunAtLogin(true);
		assertTrue(platform.getRunAtLogin());
		// The Run command is the exe's absolute path followed by /MINIMIZED; turning it off makes
		// getRunAtLogin false again.
		assertEquals(exe.getAbsolutePath() + " /MINIMIZED", registry.readStringValue(HKEY_CURRENT_USER, RUN, APP));
		platform.setRunAtLogin(false);
		assertFalse(platform.getRunAtLogin());

		platform.setInstallDate(1700000000000L);
		assertEquals(1700000000000L, platform.getInstallDate());
		// Null clears the install date, after which the getter returns null rather than zero.
		platform.setInstallDate(null);
		assertNull(platform.getInstallDate());

		assertNull(platform.getInstallLangId());
		assertNull(platform.getUserAgent());
		assertNull(platform.getPartnerId());
		registry.writeStringValue(HKEY_CURRENT_USER, KEY, "installLang", "ru");
		registry.writeStringValue(HKEY_CURRENT_USER, KEY, "userAgent", "Agent/1.0");
		registry.writeStringValue(HKEY_CURRENT_USER, KEY, "PID", "77");
		assertEquals("ru", platform.getInstallLangId());
		assertEquals("Agent/1.0", platform.getUserAgent());
		assertEquals("77", platform.getPartnerId());

		// Existing list "b,a" merged with "a,c" gives b, a, c: stored order kept, new names
		// appended, the duplicate a dropped.
		registry.writeStringValue(HKEY_CURRENT_USER, KEY, "pinstall", "b,a");
		platform.setPinstall("a,c");
		assertEquals(List.of("b", "a", "c"), new ArrayList<>(platform.getPinstall()));
		platform.setPOfferDate("a", 10);
		platform.setPInstallDate("a", 20);
		PairValue<Long, Long> dates = platform.getPinstallDates("a");
		assertEquals(List.of(10L, 20L), List.of(dates.getFirstValue(), dates.getSecondValue()));
		// A name with no dates still yields a pair, only with null values, so callers get no null
		// pair.
		assertNull(platform.getPinstallDates("c").getFirstValue());
	}

	/**
	 * Job 2: the download folder as the settings read it: the set one, else the registry's, else one on the
	 * drive with most free space, else (as here, where the one drive holds the documents) the documents'.
	 */
	@Test
	void downloadFolder() throws Exception {
		// Registers the platform's defaults; with nothing set, the key resolves to "<ZONA_ASSOC>
		// Downloads" in the documents folder.
		ConfigurationDefaults.getInstance().addValueCustomizators(platform.getValueCustomizators());
		String key = "Default save path";
		assertEquals(new File(SystemProperties.getDocPath(), ZONA_ASSOC + " Downloads").getPath(), COConfigurationManager.getStringParameter(key));
		File dir = new File(Files.createTempDirectory("downloads").toFile(), "new");
		// Setting the folder writes DownloadsDir, creates the directory and becomes the setting's
		// value; a value set later in the settings then wins.
		platform.setDefDownloadDir(dir.getPath());
		assertEquals(dir.getPath(), registry.readStringValue(HKEY_CURRENT_USER, KEY, "DownloadsDir"));
		assertEquals(dir.getPath(), COConfigurationManager.getStringParameter(key));
		assertTrue(dir.isDirectory());
		COConfigurationManager.setParameter(key, "/chosen");
		assertEquals("/chosen", COConfigurationManager.getStringParameter(key));
	}

	/** Job 3: .torrent, magnet, DHT and the program's protocol registered, told apart from others', unregistered. */
	@Test
	void associations() throws Exception {
		// Each row is a class name and its extension, as getAdditionalFileTypeRegistrationDetails
		// takes them.
		String[][] types = { { ZONA_ASSOC, ".torrent" }, { "Magnet", ".magnet" }, { "DHT", ".dht" } };
		// Unregistering first makes the starting state RT_NONE whatever earlier tests left.
		platform.unregisterApplication();
		for (String[] type : types) {
			assertEquals(RT_NONE, platform.getAdditionalFileTypeRegistrationDetails(type[0], type[1]), type[1]);
		}
		platform.registerApplication();
		for (String[] type : types) {
			assertEquals(RT_AZ, platform.getAdditionalFileTypeRegistrationDetails(type[0], type[1]), type[1]);
		}
		// The magnet handler's command is the quoted exe followed by %URL.
		assertEquals("\"" + exe + "\" %URL", registry.readStringValue(HKEY_LOCAL_MACHINE, "Software\\magnet\\Handlers\\" + ZONA_ASSOC, "ShellExecute"));
		assertEquals("SHChangeNotify", last(AEWin32AccessInterface.recorded()));
		assertTrue(platform.isApplicationRegistered());
		// An empty "URL Protocol" value is what marks a Windows class as a URL protocol handler.
		assertEquals("", registry.readStringValue(HKEY_CURRENT_USER, "Software\\Classes\\" + ZONA_ASSOC, "URL Protocol"));

		// Three ways another program can own a type: the user's FileExts choice, the extension's
		// default class in HKCR, and the class's open command naming another exe.
		registry.writeStringValue(HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts\\.torrent",
				"Application", "other.exe");
		assertEquals(RT_OTHER, platform.getAdditionalFileTypeRegistrationDetails(ZONA_ASSOC, ".torrent"));
		registry.writeStringValue(HKEY_CLASSES_ROOT, ".magnet", "", "Other");
		assertEquals(RT_OTHER, platform.getAdditionalFileTypeRegistrationDetails("Magnet", ".magnet"));
		registry.writeStringValue(HKEY_CLASSES_ROOT, "DHT\\shell\\open\\command", "", "other.exe %1");
		assertEquals(RT_OTHER, platform.getAdditionalFileTypeRegistrationDetails("DHT", ".dht"));

		platform.unregisterApplication();
		for (String[] type : types) {
			assertEquals(RT_NONE, platform.getAdditionalFileTypeRegistrationDetails(type[0], type[1]), type[1]);
		}
	}

	/** Job 3: a .torrent that an older install gave to the old class goes over to the program's. */
	@Test
	void oldTorrentAssociationMovesOver() throws Exception {
		platform.unregisterApplication();
		// With the flag set and nothing registered, registering .torrent under the old class
		// removes that class key and points .torrent at ZONA_ASSOC.
		COConfigurationManager.setParameter("platform.win32.autoregdone", true);
		platform.registerAdditionalFileType(OLD_MAIN_ASSOC, "Torrent", ".torrent", "application/x-bittorrent");
		assertTrue(platform.isApplicationRegistered());
		assertThrows(AEWin32AccessException.class, () -> registry.readStringValue(HKEY_CLASSES_ROOT, OLD_MAIN_ASSOC, ""));
		assertEquals(ZONA_ASSOC, registry.readStringValue(HKEY_CLASSES_ROOT, ".torrent", ""));
	}

	/** Job 4: the user's folders by id, the program's command line, short and long path names. */
	@Test
	void paths() throws Exception {
		// The user data directory is AppData plus the application name, ending with a separator;
		// location ids 1 to 4 map to it, music, documents and video, and 5 has none.
		String appData = registry.getUserAppData() + File.separator + APP + File.separator;
		assertEquals(appData, platform.getUserDataDirectory());
		assertEquals(new File(appData), platform.getLocation(1));
		assertEquals(new File(registry.getUserMusicDir()), platform.getLocation(2));
		assertEquals(new File(SystemProperties.getDocPath()), platform.getLocation(3));
		assertEquals(new File(registry.getUserVideoDir()), platform.getLocation(4));
		assertNull(platform.getLocation(5));
		assertEquals(exe.getAbsolutePath(), platform.getApplicationCommandLine());
		String missing = exe + ".missing";
		// Short and long names come back unchanged here, for a missing file as well as an existing
		// one.
		for (String path : new String[] { exe.getPath(), missing }) {
			assertEquals(path, platform.getShortPathName(path));
			assertEquals(path, platform.getLongPathName(path));
		}
	}

	/** Job 5: processes started or, for Windows programs, recorded; the trash; the process id, mutexes, shutdown types. */
	@Test
	void processesAndShell() throws Exception {
		File dir = Files.createTempDirectory("processes").toFile();
		File made = new File(dir, "made by a process");
		// Neither call waits for its process, so waitFor polls until both files exist.
		platform.createProcess("touch \"" + made + "\"", false);
		assertEquals(33, platform.shellExecute("touch", "open", "executed", dir.getPath(), 1));
		ProgramRun.waitFor("the processes' files", () -> made.exists() && new File(dir, "executed").exists());
		assertThrows(PlatformManagerException.class, () -> platform.createProcess("no-such-program", false));
		// A file is shown with /e,/select, while a folder is opened with /e, alone.
		platform.showFile(made.getPath());
		assertEquals("createProcess explorer.exe /e,/select," + made, last(AEWin32AccessInterface.recorded()));
		platform.showFile(dir.getPath());
		assertEquals("createProcess explorer.exe /e," + dir, last(AEWin32AccessInterface.recorded()));

		// The file moves to Trash/files under local app data, with a matching .trashinfo; finally
		// removes both so reruns start clean.
		platform.performRecoverableFileDelete(made.getPath());
		File trashed = new File(registry.getLocalAppData(), "Trash/files/" + made.getName());
		try {
			assertFalse(made.exists());
			assertTrue(trashed.exists());
		} finally {
			trashed.delete();
			new File(registry.getLocalAppData(), "Trash/info/" + made.getName() + ".trashinfo").delete();
		}

		// Id 0 gives this JVM's own process id.
		assertEquals(ProcessHandle.current().pid(), platform.getProcessId(0));
		assertNotEquals(0, platform.createMutex("quit mutex"));
		assertEquals("createMutex quit mutex", last(AEWin32AccessInterface.recorded()));
		assertEquals(5, platform.getShutdownTypes(), "shutdown and sleep, no hibernation");
	}

	/** Job 6: ping and trace route handed to the native layer, the TOS setting, native availability. */
	@Test
	void network() throws Exception {
		InetAddress from = InetAddress.getLoopbackAddress();
		InetAddress target = InetAddress.getByName("127.0.0.2");
		// No methods overridden: ping and traceRoute are only checked as recorded native calls.
		PlatformManagerPingCallback callback = new PlatformManagerPingCallback() {
		};
		platform.ping(from, target, callback);
		assertEquals("ping " + from + " -> " + target, last(AEWin32AccessInterface.recorded()));
		platform.traceRoute(from, target, callback);
		assertEquals("traceRoute " + from + " -> " + target, last(AEWin32AccessInterface.recorded()));
		String tcpip = "System\\CurrentControlSet\\Services\\Tcpip\\Parameters";
		// The flag is stored inverted: disabling TOS writes 1 to DisableUserTOSSetting, enabling
		// writes 0.
		platform.setTCPTOSEnabled(false);
		assertEquals(1, registry.readWordValue(HKEY_LOCAL_MACHINE, tcpip, "DisableUserTOSSetting"));
		platform.setTCPTOSEnabled(true);
		assertEquals(0, registry.readWordValue(HKEY_LOCAL_MACHINE, tcpip, "DisableUserTOSSetting"));
		assertTrue(platform.testNativeAvailability("sh"));
		assertFalse(platform.testNativeAvailability("no-such-library.dll"));
	}

	/** Job 7: hidden files, an executable's version, the crash logs of a DLL and their removal once it is updated. */
	@Test
	void files() throws Exception {
		File file = Files.createTempFile("file", ".exe").toFile();
		platform.setFileHidden(file.getPath(), true);
		assertTrue(platform.isFileHidden(file.getPath()));
		platform.setFileHidden(file.getPath(), false);
		assertFalse(platform.isFileHidden(file.getPath()));
		// An empty file has no version data, so getFileInfo throws until the bytes below are
		// written.
		assertThrows(PlatformManagerException.class, () -> platform.getFileInfo(file.getPath()));
		ByteBuffer resource = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian ints at 29 and 33 carry two 16-bit halves each: 2<<16|3 gives major 2 and
		// minor 3, and 4<<16|5 gives release 4 and build 5.
		resource.putInt(21, 0xFEEF04BD).putInt(25, 0x10000).putInt(29, 2 << 16 | 3).putInt(33, 4 << 16 | 5);
		Files.write(file.toPath(), resource.array());
		assertEquals(Map.of("VersionMajor", 2, "VersionMinor", 3, "Release", 4, "Build", 5), platform.getFileInfo(file.getPath()));

		// Only hs_err_pid logs whose problematic frame names exactly zreg.dll count: other.dll and
		// zregXdll don't match, and notes.log is skipped by its name.
		assertEquals(List.of(), platform.getCrashFilesForDll("zreg.dll"));
		File errors = FileUtil.getUserFile("errors");
		File crash = crashLog(errors, "hs_err_pid11.log", "zreg.dll");
		crashLog(errors, "hs_err_pid12.log", "other.dll");
		crashLog(errors, "hs_err_pid13.log", "zregXdll");
		crashLog(errors, "notes.log", "zreg.dll");
		assertEquals(List.of(crash), platform.getCrashFilesForDll("zreg.dll"));
		// A crash log is removed only when the plugin file is newer: the plugin at 120 s old
		// against a 60 s old log keeps it; touched to now, the log goes, leaving three files.
		long now = System.currentTimeMillis();
		crash.setLastModified(now - 60000);
		File plugin = FileUtil.getUserFile("plugins/zreg.dll");
		plugin.getParentFile().mkdirs();
		Files.writeString(plugin.toPath(), "dll");
		plugin.setLastModified(now - 120000);
		platform.removeCrashedFileIsUpdated("zreg.dll", "zreg.dll");
		assertTrue(crash.exists(), "the plugin is older than the crash");
		plugin.setLastModified(now);
		platform.removeCrashedFileIsUpdated("zreg.dll", "zreg.dll");
		assertFalse(crash.exists());
		assertEquals(3, errors.list().length);
	}

	/**
	 * Writes the two lines the crash scan reads: the Problematic frame header and a frame naming
	 * the DLL with an offset.
	 */
	private static File crashLog(File errors, String name, String dll) throws Exception {
		File log = new File(errors, name);
		Files.writeString(log.toPath(), "# Problematic frame:\n# C  [" + dll + "+0x1a2b]\n");
		return log;
	}

	/** Job 8: capabilities from the native version, SWT's win32 fields, the diagnostics text, native events. */
	@Test
	void capabilitiesFieldsDiagnosticsAndEvents() {
		assertEquals("1.34", platform.getVersion());
		for (PlatformManagerCapabilities capability : PlatformManagerCapabilities.values()) {
			// Every capability but AccessExplicitVMOptions is reported, which is also why the
			// diagnostics below print that one line.
			assertEquals(capability != PlatformManagerCapabilities.AccessExplicitVMOptions, platform.hasCapability(capability), capability.name());
		}
		assertEquals(0, platform.getOSField("WM_APP"), "this SWT has no win32 OS class");
		StringWriter text = new StringWriter();
		platform.generate(new IndentWriter(new PrintWriter(text, true)));
		// CRLF is folded to LF so the comparison holds whichever line separator the writer used.
		assertEquals("Platform\n  VM options not available: Capability AccessExplicitVMOptions not supported\n",
				text.toString().replace("\r\n", "\n"));
		List<Integer> events = new ArrayList<>();
		platform.addListener(events::add);
		// Events 0 to 4 are raised, but only 1, 2 and 3 reach the listener.
		for (int event = 0; event <= 4; event++) {
			platform.eventOccurred(event);
		}
		assertEquals(List.of(1, 2, 3), events);
	}

	/** Job 9: Test.main prints the app data folders, then each drive with its info. */
	@Test
	void accessTestMainPrintsFoldersAndDrives() throws Exception {
		String printed = SystemOutCapture.capture(() -> ru.quasatec.platform.win32.access.impl.Test.main(new String[0]));
		// The output starts with the two app data folders, then the first drive root and its
		// Removable line, and ends with a FreeSpace line of digits.
		assertTrue(printed.startsWith("AppData = " + registry.getUserAppData() + "\nLocal AppData = " + registry.getLocalAppData() + "\n"
				+ File.listRoots()[0].getAbsolutePath() + "\nRemovable: "), printed);
		assertTrue(printed.matches("(?s).*\nFreeSpace: \\d+\n"), printed);
	}

	/**
	 * The latest native call recorded, as "name arguments" text.
	 */
	private static String last(List<String> recorded) {
		return recorded.get(recorded.size() - 1);
	}
}
