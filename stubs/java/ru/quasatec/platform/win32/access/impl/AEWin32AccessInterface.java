/*
 * Stand-in for the Windows access layer's native calls. Drives are this machine's file system roots,
 * described from java.nio and, for the removable flag, the kernel's block devices. What only Windows
 * can do (tray icons, and for AEWin32Access the screen saver, mutexes, broadcasts, ...) is not done: each
 * such call is recorded, in order, in the list that recorded() gives, and logged.
 */
package ru.quasatec.platform.win32.access.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.quasatec.platform.win32.access.AEWin32AccessException;

public class AEWin32AccessInterface {

	private static final Logger LOGGER = LoggerFactory.getLogger(AEWin32AccessInterface.class);

	private static final List<String> RECORDED = new ArrayList<String>();

	/** Records a call that only Windows can carry out; gives its number, from 1 on. */
	public static synchronized int record(String call) {
		RECORDED.add(call);
		LOGGER.info("Windows only, recorded: {}", call);
		return RECORDED.size();
	}

	/** The calls recorded so far, oldest first. */
	public static synchronized List<String> recorded() {
		return new ArrayList<String>(RECORDED);
	}

	/** Type 0 adds tray icon uID, 1 modifies it, 2 deletes it. */
	public static void shellNotifyIcon(int type, int hWnd, int uFlags, int uCallbackMessage,
			int hIcon, String szTip, int dwState, int dwStateMask,
			String szInfo, String szInfoTitle, int uTimeout, int uID, int uVersion) throws AEWin32AccessException {
		record("Shell_NotifyIcon type=" + type + " hWnd=" + hWnd + " uID=" + uID + " uFlags=" + uFlags
				+ " uCallbackMessage=" + uCallbackMessage + " hIcon=" + hIcon + " szTip=" + szTip
				+ " dwState=" + dwState + " dwStateMask=" + dwStateMask + " szInfo=" + szInfo
				+ " szInfoTitle=" + szInfoTitle + " uTimeout=" + uTimeout + " uVersion=" + uVersion);
	}

	public static List<File> getAvailableDrives() {
		return Arrays.asList(File.listRoots());
	}

	/**
	 * The drive whose path starts with driveLetter: "Removable" (Long, 0 for a fixed drive),
	 * "FileSystem", "TotalSpace" and "FreeSpace" (bytes); empty when there is no such drive.
	 */
	public static Map<String, Object> getDriveInfo(char driveLetter) {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		for (File root : getAvailableDrives()) {
			if (Character.toUpperCase(root.getPath().charAt(0)) == Character.toUpperCase(driveLetter)) {
				try {
					FileStore store = Files.getFileStore(root.toPath());
					info.put("Removable", removable(store.name()));
					info.put("FileSystem", store.type());
				} catch (IOException e) {
					info.put("Removable", 0L);
				}
				info.put("TotalSpace", root.getTotalSpace());
				info.put("FreeSpace", root.getFreeSpace());
				break;
			}
		}
		return info;
	}

	/** The kernel's removable flag of a block device (a partition's is its disk's); 0 for any other. */
	private static long removable(String device) {
		try {
			Path block = Paths.get("/sys/class/block", new File(device).getName()).toRealPath();
			Path flag = block.resolve("removable");
			if (!Files.exists(flag)) {
				flag = block.getParent().resolve("removable");
			}
			return Long.parseLong(Files.readAllLines(flag).get(0).trim());
		} catch (IOException | RuntimeException e) {
			return 0L;
		}
	}
}
