package ru.normevel.search.zona.filter;

import java.util.List;

/**
 * How the page shows a filter.
 */
public class FilterDescription {
	private final String type;
	private final List<Object> intervals;
	private final String min;
	private final String max;
	private final String step;

	private FilterDescription(String type, List<Object> intervals, String min, String max, String step) {
		this.type = type;
		this.intervals = intervals;
		this.min = min;
		this.max = max;
		this.step = step;
	}

	/**
	 * A slider from min to max by step, with the given intervals as its marks.
	 */
	public static FilterDescription creteSlider(List<Object> intervals, String min, String max, String step) {
		return new FilterDescription("slider", intervals, min, max, step);
	}
}
