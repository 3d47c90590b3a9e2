/*
 * Converts each list element with the element converter and, when that gives null, reads the
 * element as a start/end range split by the regex, adding every value from start to end with
 * getValueAfterThis and compare.
 */
package ru.normevel.core.utils;

import java.util.Collection;

public abstract class RangedListObjectConverter<T> extends ListObjectConverter<T> {
	private final String rangeSeparatorRegExp;

	public RangedListObjectConverter(ObjectConverter<String, T> objectConverter, String partSeparator, String rangeSeparatorRegExp) {
		super(objectConverter, partSeparator);
		this.rangeSeparatorRegExp = rangeSeparatorRegExp;
	}

	@Override
	protected void convertElement(String element, Collection<T> output_) {
		T next = getObjectConverter().convert(element);
		if(next != null) {
			output_.add(next);
		} else if(rangeSeparatorRegExp != null){
			// Anything other than exactly two parts, or an end that does not convert, adds
			// nothing.
			String range[] = element.split(rangeSeparatorRegExp);
			if(range.length == 2) {
				String start = range[0];
				String end = range[1];
				T istart = getObjectConverter().convert(start);
				T iend = getObjectConverter().convert(end);
				if(istart != null && iend != null) {
					// Start equal to end adds start once, and start after end adds nothing; with
					// integers and "-", "3-5" adds 3, 4, 5.
					int order = compare(istart, iend);
					if(order <= 0) {
						output_.add(istart);
					}
					if(order < 0) {
						for(T cursor = getValueAfterThis(istart); compare(cursor, iend) <= 0; cursor = getValueAfterThis(cursor)) {
							output_.add(cursor);
						}
					}
				}
			}
		}
	}

	abstract int compare(T one, T other);

	abstract T getValueAfterThis(T _this);
}
