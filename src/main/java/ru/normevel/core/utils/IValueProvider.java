/*
 * Supplies a value of type T on request.
 */
package ru.normevel.core.utils;

public interface IValueProvider<T> {
	T getValue();
}
