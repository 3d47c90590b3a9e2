/*
 * Year filter described as a slider from YEAR_MIN to the current year in steps of one, with preset
 * decade intervals.
 */
package ru.normevel.search.zona.filter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class YearFilterImpl<F> extends FilterImpl<F> {
	protected static final int YEAR_MIN = 1892;
	/**
	 * Read once at class load, so it keeps that year for the life of the process.
	 */
	protected static final int YEAR_MAX = Calendar.getInstance().get(Calendar.YEAR);

	public YearFilterImpl(String name, IFilterItemFactory<F> itemFactory) {
		super(name, itemFactory);
	}

	@Override
	public FilterDescription getFilterDescription() {
		return FilterDescription.creteSlider(getYearIntervals(), String.valueOf(YEAR_MIN), String.valueOf(YEAR_MAX), "1");
	}

	private List<Object> getYearIntervals() {
		List<Object> res = new ArrayList<>();

		res.add("-1929");

		int i = 1930;
		// The loop stops before the decade containing YEAR_MAX. If the current year ends in 4, the
		// limit is five below it, so the list runs from 1930-1939 up to the previous decade, and
		// the current decade's start is then added as an open range.
		while (i <= YEAR_MAX - (YEAR_MAX % 10 + 1)) {
			int begin = i;
			int end = i + 9 - i % 10;
			if (end > YEAR_MAX) {
				end = YEAR_MAX;
			}

			if (begin != end) {
				res.add(begin + "-" + end);
			} else {
				res.add(String.valueOf(end));
			}
			i = end + 1;
		}

		res.add(i + "-");

		return res;
	}
}
