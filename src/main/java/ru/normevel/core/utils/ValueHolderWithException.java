/*
 * Adds an exception slot to the holder; a non-null exception marks an error.
 */
package ru.normevel.core.utils;

public class ValueHolderWithException<T, E extends Exception> extends ValueHolder<T> {
	private E m_exception;

	public E getException() {
		return m_exception;
	}

	public void setException(E exception) {
		m_exception = exception;
	}

	public boolean errorOccured() {
		return m_exception != null;
	}
}
