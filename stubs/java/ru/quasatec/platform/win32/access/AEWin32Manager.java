/*
 * Stand-in for the Windows access layer's loader of the native library: it gives the one accessor.
 */
package ru.quasatec.platform.win32.access;

public class AEWin32Manager {

	private static AEWin32Access accessor;

	public static synchronized AEWin32Access getAccessor(boolean fullyInitialise) {
		if (accessor == null) {
			accessor = new AEWin32Access();
		}
		return accessor;
	}
}
