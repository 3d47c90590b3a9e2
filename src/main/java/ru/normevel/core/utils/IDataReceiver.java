/*
 * Callback that is handed each piece of data of type T.
 */
package ru.normevel.core.utils;

public interface IDataReceiver<T> {
	void onReceive(T data);
}
