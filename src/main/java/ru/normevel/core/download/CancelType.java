/*
 * States a cancelable listener reports: CANCEL aborts with an exception, ENOUGH stops reading.
 */
package ru.normevel.core.download;

public enum CancelType {
	CANCEL, ENOUGH;
}
