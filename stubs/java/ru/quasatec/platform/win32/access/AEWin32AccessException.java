/*
 * Stand-in for the Windows access layer's error: a native call that failed.
 */
package ru.quasatec.platform.win32.access;

public class AEWin32AccessException extends Exception {

	public AEWin32AccessException(String message) {
		super(message);
	}

	public AEWin32AccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
