/*
 * Stand-in for the Windows access layer's listener of native events (types 1, 2 and 3).
 */
package ru.quasatec.platform.win32.access;

public interface AEWin32AccessListener {

	void eventOccurred(int eventType);
}
