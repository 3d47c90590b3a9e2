package ru.normevel.core.utils;

import java.util.Map;

public class ObjectConverterHelper {

	/** A converter from a Map to the string of its value at key; null when the map has no such value. */
	public static ObjectConverter<Object, String> getMapValueAsString(final String key) {
		return new ObjectConverter<Object, String>() {
			@Override
			public String convert(Object source) {
				Object value = ((Map<?, ?>) source).get(key);
				return value == null ? null : String.valueOf(value);
			}
		};
	}
}
