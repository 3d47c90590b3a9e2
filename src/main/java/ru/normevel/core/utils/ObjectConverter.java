/*
 * Converts a source value into a target; ListObjectConverter and Utils.transformCollection leave
 * out null results.
 */
package ru.normevel.core.utils;

public interface ObjectConverter<S, T> {
	T convert(S source);
}
