/*
 * Reads a load figure as an int, on request.
 */
package ru.normevel.core.utils;

public interface ITimeLoadReader {
	int readLoad();
}
