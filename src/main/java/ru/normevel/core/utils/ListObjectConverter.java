package ru.normevel.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/** Converts "a,b,c" into a list: each trimmed, non-empty part goes through the element converter. */
public class ListObjectConverter<T> implements ObjectConverter<String, List<T>> {
	private final ObjectConverter<String, T> objectConverter;
	private final String partSeparator;

	public ListObjectConverter(ObjectConverter<String, T> objectConverter, String partSeparator) {
		this.objectConverter = objectConverter;
		this.partSeparator = partSeparator;
	}

	public ObjectConverter<String, T> getObjectConverter() {
		return objectConverter;
	}

	@Override
	public List<T> convert(String source) {
		List<T> result = new ArrayList<T>();
		if(source != null) {
			for(String part : source.split(Pattern.quote(partSeparator))) {
				part = part.trim();
				if(!part.isEmpty()) {
					convertElement(part, result);
				}
			}
		}
		return result;
	}

	/** Adds the converted element; null results are left out. */
	protected void convertElement(String element, Collection<T> output_) {
		T next = objectConverter.convert(element);
		if(next != null) {
			output_.add(next);
		}
	}
}
