/*
 * A value provider whose value can also be replaced.
 */
package ru.normevel.core.utils;

public interface IValueHolder<T> extends IValueProvider<T> {
	void setValue(T value);
}
