/*
 * Turns rating range codes into search conditions on the rating field. The fixed item list holds
 * only the shared empty item, so every concrete range comes from createFilterItem parsing a code
 * such as "7-8". The resulting item widens its bounds and appends a rating range clause to the
 * builder it gets from getStringBuilder.
 */
package ru.normevel.search.zona.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RatingFilterItemFactory implements IFilterItemFactory<List<IConditionItem>> {
	private static final List<IFilterItem<List<IConditionItem>>> ITEMS;
	
	static {
		List<IFilterItem<List<IConditionItem>>> items = new ArrayList<>();
		items.add(EmptyFilterItem.INSTANCE);
		ITEMS = Collections.unmodifiableList(items);
	}

	private static class RatingFilterItem extends AbstractFilterItem {
		private double ratingFrom;
		private double ratingTo;
		
		public RatingFilterItem(String id, double ratingFrom, double ratingTo) {
			super(id);
			// Bounds are widened by 0.05 below and by just under 0.05 above, so the code "7-8"
			// yields the range 6.95 to 8.049999999999999.
			this.ratingFrom = ratingFrom - 0.05;
			this.ratingTo = ratingTo + 0.049999999999999;
		}

		@Override
		public void applyFilter(List<IConditionItem> filter) {
			StringBuilder sb = getStringBuilder(filter, false);
			// Locale.UK forces a dot as the decimal separator whatever the default locale is.
			String valueFrom = String.format(Locale.UK, "%.16f", this.ratingFrom);
			String valueTo = String.format(Locale.UK, "%.16f", this.ratingTo);
			sb
				.append("(")
				.append(String.format("rating:[%s TO %s]", valueFrom, valueTo))
				.append(")");
			System.err.println(String.format("(rating:[%s TO %s])", valueFrom, valueTo));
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
	public IFilterItem<List<IConditionItem>> createFilterItem(String itemCode) {
		// A missing side takes a default: "-8" gives 0 to 8, and "7-" gives 7 to 10. A code
		// without a dash, or with an unparsable number, yields null.
		int minusPos = itemCode.indexOf('-');
		if(minusPos > -1) {
			try {
				double ratingFrom = 0;
				if(minusPos > 0) {
					String s = itemCode.substring(0, minusPos);
					ratingFrom = Double.parseDouble(s);
				} else if(minusPos == 0) {
					ratingFrom = 0;
				}
				double ratingTo = 10;
				if(minusPos < itemCode.length() - 1) {
					String s = itemCode.substring(minusPos + 1);
					ratingTo = Double.parseDouble(s);
				}
				// The full 0 to 10 range, including the bare "-", means no restriction, so the
				// shared empty item is returned. This check uses the raw values, before they are
				// widened.
				if(ratingFrom == 0 && ratingTo == 10) {
					return EmptyFilterItem.INSTANCE;
				}
				return new RatingFilterItem(itemCode, ratingFrom, ratingTo);
			} catch(NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Accepts any item, so membership is never checked against the item list.
	 */
	@Override
	public boolean contains(IFilterItem<List<IConditionItem>> item) {
		return true;
	}

}
