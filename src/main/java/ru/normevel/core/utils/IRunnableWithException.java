/*
 * A Runnable whose run may throw the checked exception E.
 */
package ru.normevel.core.utils;

public interface IRunnableWithException<E extends Exception> {
	void run() throws E;
}
