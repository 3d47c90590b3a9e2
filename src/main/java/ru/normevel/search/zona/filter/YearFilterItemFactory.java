/*
 * Provides year filters for condition-based searches as release date range clauses. A fixed list
 * holds the empty item, one item per year from the current year down to 2010, and decade items
 * back to an open-ended "50". createFilterItem builds further items from range codes. Each item
 * turns its years into calendar bounds when constructed, then writes them in applyFilter through
 * one shared date format.
 */
package ru.normevel.search.zona.filter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class YearFilterItemFactory implements IFilterItemFactory<List<IConditionItem>> {
	private static final List<IFilterItem<List<IConditionItem>>> ITEMS;

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	static {
		List<IFilterItem<List<IConditionItem>>> items = new ArrayList<>();
		items.add(EmptyFilterItem.INSTANCE);

		int curYear = GregorianCalendar.getInstance().get(Calendar.YEAR);

		for (int i = curYear; i >= 2010; i--) {
			// Each year item covers that single year. The current year's item has no upper bound,
			// so it also matches anything later.
			items.add(new YearFilterItem(String.valueOf(i), i, i == curYear ? null : i + 1));
		}

		items.add(new YearFilterItem("2000", 2000, 2010));
		items.add(new YearFilterItem("90", 1990, 2000));
		items.add(new YearFilterItem("80", 1980, 1990));
		items.add(new YearFilterItem("70", 1970, 1980));
		items.add(new YearFilterItem("60", 1960, 1970));
		// The "50" item has no lower bound, so it matches everything before 1960.
		items.add(new YearFilterItem("50", null, 1960));

		ITEMS = Collections.unmodifiableList(items);
	}

	private static class YearFilterItem extends AbstractFilterItem {
		private Calendar yearFrom;
		private Calendar yearTo;

		public YearFilterItem(String id, Integer  yearFrom, Integer  yearTo) {
			super(id);
			// The lower bound is the first millisecond of yearFrom in the default time zone.
			this.yearFrom = yearFrom == null ? null : GregorianCalendar.getInstance();
			if(this.yearFrom != null) {
				this.yearFrom.set(yearFrom,  0, 1, 0, 0, 0);
				this.yearFrom.clear(Calendar.MILLISECOND);
			}
			this.yearTo = yearTo == null ? null : GregorianCalendar.getInstance();
			if(this.yearTo != null) {
				this.yearTo.set(yearTo,  0, 1, 0, 0, 0);
				this.yearTo.clear(Calendar.MILLISECOND);
				// Stepping back one millisecond turns the exclusive yearTo into an inclusive end.
				// For example, item "90" spans the first millisecond of 1990 to the last
				// millisecond of 1999.
				this.yearTo.add(Calendar.MILLISECOND, -1);
			}
		}

		@Override
		public void applyFilter(List<IConditionItem> filter) {
			StringBuilder sb = getStringBuilder(filter, false);
			// SimpleDateFormat is not thread-safe, so the shared instance is used only while
			// holding its lock.
			synchronized (DATE_FORMAT) {
				String valueFrom = dateToStr(yearFrom);
				String valueTo = dateToStr(yearTo);
				sb.append(String.format("(release_date:[%s TO %s])", valueFrom, valueTo));
			}
		}

		private String dateToStr(Calendar calendar) {
			// A null bound becomes "*", an open end of the range. Otherwise "Z" is appended to the
			// time formatted in the default zone.
			if(calendar == null) return "*";
			return DATE_FORMAT.format(calendar.getTime()) + "Z";
		}
	}

	@Override
	public List<IFilterItem<List<IConditionItem>>> create() {
		return ITEMS;
	}

	@Override
	public IFilterItem<List<IConditionItem>> getDefaultItem(List<IFilterItem<List<IConditionItem>>> items) {
		return EmptyFilterItem.INSTANCE;
	}

	@Override
	public boolean contains(IFilterItem<List<IConditionItem>> item) {
		return true;
	}

	@Override
	public IFilterItem<List<IConditionItem>> createFilterItem(String itemCode) {
		// A code like "1990-1999" gives 1990 and an exclusive 2000. "-1929" starts at YEAR_MIN,
		// and "2000-" runs through the current year. A code without a dash, or with an unparsable
		// year, yields null.
		int minusPos = itemCode.indexOf('-');
		if(minusPos > -1) {
			try {
				int yearFrom = 0;
				if(minusPos > 0) {
					String s = itemCode.substring(0, minusPos);
					yearFrom = Integer.parseInt(s);
				} else if(minusPos == 0) {
					yearFrom = YearFilterImpl.YEAR_MIN;
				}
				// upper bound is exclusive, so an open range runs through the current year
				int yearTo = Calendar.getInstance().get(Calendar.YEAR) + 1;
				if(minusPos < itemCode.length() - 1) {
					String s = itemCode.substring(minusPos + 1);
					yearTo = Integer.parseInt(s) + 1;
				}
				// A range from YEAR_MIN through YEAR_MAX means no restriction and returns the
				// shared empty item. The bare "-" does this while the current year still equals
				// YEAR_MAX.
				if(yearFrom == YearFilterImpl.YEAR_MIN && yearTo-1 == YearFilterImpl.YEAR_MAX) {
					return EmptyFilterItem.INSTANCE;
				}
				return new YearFilterItem(itemCode, yearFrom, yearTo);
			} catch(NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

}
