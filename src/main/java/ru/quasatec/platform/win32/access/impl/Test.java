/*
 * Console check that prints the user and local application-data paths from the accessor, then each
 * available drive's absolute path followed by every key/value pair of that drive's info map. Any
 * throwable is printed, not rethrown.
 */
package ru.quasatec.platform.win32.access.impl;

import java.io.File;
import java.util.List;
import java.util.Map;

import ru.quasatec.platform.win32.access.AEWin32Access;
import ru.quasatec.platform.win32.access.AEWin32Manager;

public class Test {
	public static void main(String[] args) {
		try {
			AEWin32Access accessor = AEWin32Manager.getAccessor(true);
			String appData = accessor.getUserAppData();
			System.out.println("AppData = " + appData);
			String appDataLocal = accessor.getLocalAppData();
			System.out.println("Local AppData = " + appDataLocal);
			List<File> drives = AEWin32AccessInterface.getAvailableDrives();
			for (File file : drives) {
				System.out.println(file.getAbsolutePath());
				// Only the first character of the drive's path is passed as the lookup key.
				Map map = AEWin32AccessInterface.getDriveInfo(file.getPath().charAt(0));
				for (Object key : map.keySet()) {
					Object value = map.get(key);
					System.out.println(key + ": " + value);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	 }
}
