/*
 * Stand-in for the Windows access layer (a JNI binding to the native DLL). The registry is a map of
 * keys ("HIVE\path", names compared ignoring case, as Windows does) to their values (String, or Long
 * for a DWORD), kept in registry.json in the user folder. Folders, drives and files come from java.io
 * and java.nio, processes from ProcessBuilder. What only Windows can do (its programs, *.exe, the
 * shell's change notice, the screen saver, mutexes, broadcasts, NTFS permissions, ping and trace route)
 * is recorded by AEWin32AccessInterface.record, not done.
 */
package ru.quasatec.platform.win32.access;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.lanlelin.azureus2.core3.util.Constants;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.core3.util.SystemProperties;

import ru.normevel.core.utils.JSON;
import ru.quasatec.platform.PlatformManagerPingCallback;
import ru.quasatec.platform.win32.access.impl.AEWin32AccessInterface;

public class AEWin32Access {

	public static final int HKEY_CLASSES_ROOT = 1;
	public static final int HKEY_CURRENT_USER = 2;
	public static final int HKEY_LOCAL_MACHINE = 3;

	private static final String[] HIVES = { null, "HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE" };

	private File registryFile;

	private Map<String, Map<String, Object>> registry;

	AEWin32Access() {
	}

	public boolean isEnabled() {
		return true;
	}

	/** The native library's version, the one whose calls this stand-in answers. */
	public String getVersion() {
		return "1.34";
	}

	/** Windows' native events never happen here: a listener is never called. */
	public void addListener(AEWin32AccessListener listener) {
	}

	// the registry

	/** @throws AEWin32AccessException "RegOpenKey failed" for a missing key or value */
	public String readStringValue(int hive, String key, String name) throws AEWin32AccessException {
		return String.valueOf(readValue(hive, key, name));
	}

	public int readWordValue(int hive, String key, String name) throws AEWin32AccessException {
		Object value = readValue(hive, key, name);
		if (!(value instanceof Number)) {
			throw new AEWin32AccessException("RegQueryValueEx failed: " + name + " is no DWORD");
		}
		return ((Number) value).intValue();
	}

	/** Creates the key, and its parents, when missing. */
	public void writeStringValue(int hive, String key, String name, String value) throws AEWin32AccessException {
		writeValue(hive, key, name, value);
	}

	public void writeWordValue(int hive, String key, String name, int value) throws AEWin32AccessException {
		writeValue(hive, key, name, Long.valueOf(value));
	}

	public synchronized void deleteValue(int hive, String key, String name) throws AEWin32AccessException {
		if (openKey(hive, key).remove(name) == null) {
			throw new AEWin32AccessException("RegDeleteValue failed: no value " + name + " in " + path(hive, key));
		}
		save();
	}

	public void deleteKey(int hive, String key) throws AEWin32AccessException {
		deleteKey(hive, key, false);
	}

	/** A key with subkeys is only deleted recursively. */
	public synchronized void deleteKey(int hive, String key, boolean recursive) throws AEWin32AccessException {
		openKey(hive, key);
		String prefix = path(hive, key) + "\\";
		List<String> subKeys = new ArrayList<String>();
		for (String path : registry.keySet()) {
			if (path.regionMatches(true, 0, prefix, 0, prefix.length())) {
				subKeys.add(path);
			}
		}
		if (!subKeys.isEmpty() && !recursive) {
			throw new AEWin32AccessException("RegDeleteKey failed: " + path(hive, key) + " has subkeys");
		}
		registry.keySet().removeAll(subKeys);
		registry.remove(path(hive, key));
		save();
	}

	public synchronized String[] getRegSubKeys(int hive, String key) throws AEWin32AccessException {
		openKey(hive, key);
		String prefix = path(hive, key) + "\\";
		List<String> names = new ArrayList<String>();
		for (String path : registry.keySet()) {
			if (path.regionMatches(true, 0, prefix, 0, prefix.length()) && path.indexOf('\\', prefix.length()) < 0) {
				names.add(path.substring(prefix.length()));
			}
		}
		return names.toArray(new String[0]);
	}

	/** The names of the key's values. */
	public synchronized String[] getRegKeyValues(int hive, String key) throws AEWin32AccessException {
		return openKey(hive, key).keySet().toArray(new String[0]);
	}

	private synchronized Object readValue(int hive, String key, String name) throws AEWin32AccessException {
		Object value = openKey(hive, key).get(name);
		if (value == null) {
			throw new AEWin32AccessException("RegOpenKey failed: no value '" + name + "' in " + path(hive, key));
		}
		return value;
	}

	private synchronized void writeValue(int hive, String key, String name, Object value) throws AEWin32AccessException {
		String path = path(hive, key);
		Map<String, Map<String, Object>> keys = registry();
		for (int i = path.indexOf('\\', path.indexOf('\\') + 1); i >= 0; i = path.indexOf('\\', i + 1)) {
			keys.computeIfAbsent(path.substring(0, i), k -> values());
		}
		keys.computeIfAbsent(path, k -> values()).put(name, value);
		save();
	}

	private Map<String, Object> openKey(int hive, String key) throws AEWin32AccessException {
		Map<String, Object> values = registry().get(path(hive, key));
		if (values == null) {
			throw new AEWin32AccessException("RegOpenKey failed: no key " + path(hive, key));
		}
		return values;
	}

	private static String path(int hive, String key) throws AEWin32AccessException {
		if (hive < 1 || hive >= HIVES.length) {
			throw new AEWin32AccessException("RegOpenKey failed: no hive " + hive);
		}
		return HIVES[hive] + "\\" + key;
	}

	private static Map<String, Object> values() {
		return new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	}

	/** The registry, read from its file on first use. */
	private Map<String, Map<String, Object>> registry() throws AEWin32AccessException {
		if (registry == null) {
			registryFile = FileUtil.getUserFile("registry.json");
			Map<String, Map<String, Object>> keys = new TreeMap<String, Map<String, Object>>(String.CASE_INSENSITIVE_ORDER);
			try {
				if (registryFile.exists()) {
					Map<?, ?> stored = (Map<?, ?>) JSON.parse(FileUtil.readFileAsString(registryFile, -1));
					for (Map.Entry<?, ?> entry : stored.entrySet()) {
						Map<String, Object> values = values();
						for (Map.Entry<?, ?> value : ((Map<?, ?>) entry.getValue()).entrySet()) {
							values.put((String) value.getKey(), value.getValue());
						}
						keys.put((String) entry.getKey(), values);
					}
				}
			} catch (IOException | RuntimeException e) {
				throw new AEWin32AccessException("RegOpenKey failed: can't read " + registryFile, e);
			}
			registry = keys;
		}
		return registry;
	}

	private void save() throws AEWin32AccessException {
		if (!FileUtil.writeStringAsFile(registryFile, JSON.toString(registry))) {
			throw new AEWin32AccessException("RegSetValueEx failed: can't write " + registryFile);
		}
	}

	// folders and drives

	public String getUserAppData() {
		return xdgFolder("XDG_CONFIG_HOME", ".config");
	}

	public String getLocalAppData() {
		return xdgFolder("XDG_DATA_HOME", ".local" + File.separator + "share");
	}

	public String getUserDocumentsDir() {
		return SystemProperties.getDocPath();
	}

	public String getUserMusicDir() {
		return homeFolder("Music");
	}

	public String getUserVideoDir() {
		return homeFolder("Videos");
	}

	/** The folder of the executable that the registry names for appName (HKLM\software\appName, exec). */
	public String getApplicationInstallDir(String appName) throws AEWin32AccessException {
		return new File(readStringValue(HKEY_LOCAL_MACHINE, "software\\" + appName, "exec")).getParent();
	}

	private static String xdgFolder(String variable, String homeRelative) {
		String folder = System.getenv(variable);
		return folder != null && !folder.isEmpty() ? folder : new File(System.getProperty("user.home"), homeRelative).getPath();
	}

	/** The home folder's subfolder name, or the home folder when there is none. */
	private static String homeFolder(String name) {
		File folder = new File(System.getProperty("user.home"), name);
		return folder.isDirectory() ? folder.getPath() : System.getProperty("user.home");
	}

	/** Each drive's AEWin32AccessInterface.getDriveInfo. */
	public Map<File, Map<String, Object>> getAllDrives() {
		Map<File, Map<String, Object>> drives = new LinkedHashMap<File, Map<String, Object>>();
		for (File drive : AEWin32AccessInterface.getAvailableDrives()) {
			drives.put(drive, AEWin32AccessInterface.getDriveInfo(drive.getPath().charAt(0)));
		}
		return drives;
	}

	/** The path when the file exists (this file system has no 8.3 names), else "Error: ...". */
	public String getShortPathName(String path) {
		return new File(path).exists() ? path : "Error: " + path + " not found";
	}

	public String getLongPathName(String path) {
		return getShortPathName(path);
	}

	// files

	public boolean isFileHidden(String fileName) throws AEWin32AccessException {
		Path path = Paths.get(fileName);
		try {
			return Files.isHidden(path) || Boolean.TRUE.equals(Files.getAttribute(path, "dos:hidden"));
		} catch (IOException | RuntimeException e) {
			throw new AEWin32AccessException("GetFileAttributes failed: " + e, e);
		}
	}

	public void setFileHidden(String fileName, boolean hidden) throws AEWin32AccessException {
		try {
			Files.setAttribute(Paths.get(fileName), "dos:hidden", hidden);
		} catch (IOException | RuntimeException e) {
			throw new AEWin32AccessException("SetFileAttributes failed: " + e, e);
		}
	}

	/**
	 * The file version of an executable's version resource (its VS_FIXEDFILEINFO): VersionMajor,
	 * VersionMinor, Release and Build.
	 */
	public Map<String, Object> getFileInfo(String fileName) throws AEWin32AccessException {
		ByteBuffer data;
		try {
			data = ByteBuffer.wrap(Files.readAllBytes(Paths.get(fileName))).order(ByteOrder.LITTLE_ENDIAN);
		} catch (IOException e) {
			throw new AEWin32AccessException("GetFileVersionInfo failed: " + e, e);
		}
		for (int i = 0; i + 16 <= data.limit(); i++) {
			if (data.getInt(i) == 0xFEEF04BD) {
				int high = data.getInt(i + 8);
				int low = data.getInt(i + 12);
				Map<String, Object> info = new LinkedHashMap<String, Object>();
				info.put("VersionMajor", high >>> 16);
				info.put("VersionMinor", high & 0xFFFF);
				info.put("Release", low >>> 16);
				info.put("Build", low & 0xFFFF);
				return info;
			}
		}
		throw new AEWin32AccessException("GetFileVersionInfo failed: no version resource in " + fileName);
	}

	/** Moves the file to the freedesktop.org trash of this user. */
	public void moveToRecycleBin(String fileName) throws AEWin32AccessException {
		File file = new File(fileName).getAbsoluteFile();
		File trash = new File(xdgFolder("XDG_DATA_HOME", ".local" + File.separator + "share"), "Trash");
		String name = file.getName();
		for (int i = 2; new File(trash, "info/" + name + ".trashinfo").exists(); i++) {
			name = file.getName() + "." + i;
		}
		try {
			Files.createDirectories(new File(trash, "files").toPath());
			Files.createDirectories(new File(trash, "info").toPath());
			Files.write(new File(trash, "info/" + name + ".trashinfo").toPath(), ("[Trash Info]\nPath=" + file
					+ "\nDeletionDate=" + LocalDateTime.now().withNano(0) + "\n").getBytes(StandardCharsets.UTF_8));
			Files.move(file.toPath(), new File(trash, "files/" + name).toPath());
		} catch (IOException e) {
			throw new AEWin32AccessException("SHFileOperation failed: " + e, e);
		}
	}

	public void copyFilePermissions(String fromFileName, String toFileName) {
		AEWin32AccessInterface.record("copyFilePermissions " + fromFileName + " -> " + toFileName);
	}

	// the system

	public boolean isWin7OrLater() throws AEWin32AccessException {
		return Constants.isWindows7OrHigher;
	}

	public String getComputerName() throws AEWin32AccessException {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			throw new AEWin32AccessException("GetComputerName failed: " + e, e);
		}
	}

	/** This process's id, whatever the type. */
	public int getProcessId(int type) {
		return (int) ProcessHandle.current().pid();
	}

	/** Starts the command line, split as Windows does: at spaces outside double quotes. */
	public void createProcess(String commandLine, boolean inheritHandles) throws AEWin32AccessException {
		start(split(commandLine), null, inheritHandles);
	}

	/** Starts file with params in dir; an answer above 32 means it started, as ShellExecute's does. */
	public int shellExecute(String file, String operation, String params, String dir, int showFlags) throws AEWin32AccessException {
		List<String> command = split(params == null ? "" : params);
		command.add(0, file);
		start(command, dir, false);
		return 33;
	}

	/** A Windows program (*.exe) only Windows runs: it is recorded. */
	private static void start(List<String> command, String dir, boolean inheritIO) throws AEWin32AccessException {
		if (!command.isEmpty() && command.get(0).toLowerCase().endsWith(".exe")) {
			AEWin32AccessInterface.record("createProcess " + String.join(" ", command));
			return;
		}
		ProcessBuilder builder = new ProcessBuilder(command);
		if (dir != null) {
			builder.directory(new File(dir));
		}
		if (inheritIO) {
			builder.inheritIO();
		} else {
			builder.redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD);
		}
		try {
			builder.start();
		} catch (IOException e) {
			throw new AEWin32AccessException("CreateProcess failed: " + e, e);
		}
	}

	private static List<String> split(String commandLine) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		boolean quoted = false;
		for (char c : (commandLine + " ").toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ' ' && !quoted) {
				if (word.length() > 0) {
					words.add(word.toString());
					word.setLength(0);
				}
			} else {
				word.append(c);
			}
		}
		return words;
	}

	/** Whether a file named name is on the PATH. */
	public boolean testNativeAvailability(String name) {
		String path = System.getenv("PATH");
		for (String dir : (path == null ? "" : path).split(File.pathSeparator)) {
			if (!dir.isEmpty() && new File(dir, name).isFile()) {
				return true;
			}
		}
		return false;
	}

	// Windows only: recorded

	public void SHChangeNotify() {
		AEWin32AccessInterface.record("SHChangeNotify");
	}

	public void enableScreenSaver() {
		AEWin32AccessInterface.record("enableScreenSaver");
	}

	public void disableScreenSaver() {
		AEWin32AccessInterface.record("disableScreenSaver");
	}

	public void startBroadcast(int code, String uuid) {
		AEWin32AccessInterface.record("startBroadcast " + code + " " + uuid);
	}

	/** The handle is the number of the record. */
	public long createMutex(String name) {
		return AEWin32AccessInterface.record("createMutex " + name);
	}

	public void ping(InetAddress from, InetAddress target, PlatformManagerPingCallback callback) {
		AEWin32AccessInterface.record("ping " + from + " -> " + target);
	}

	public void traceRoute(InetAddress from, InetAddress target, PlatformManagerPingCallback callback) {
		AEWin32AccessInterface.record("traceRoute " + from + " -> " + target);
	}
}
