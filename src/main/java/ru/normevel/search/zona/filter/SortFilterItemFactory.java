/*
 * Supplies the fixed sort orders for condition-based searches: by popularity then seeds, by rating
 * then rating count, and by release year then date. Each item appends its sort expression to the
 * builder from getStringBuilder, exactly as written in its string. Popularity is the default, and
 * createFilterItem returns null, so the three listed items are the only ones.
 */
package ru.normevel.search.zona.filter;

import java.util.List;

import ru.normevel.core.utils.Utils;

public class SortFilterItemFactory implements IFilterItemFactory<List<IConditionItem>> {
	public static final String POPULARITY = "popularity%%20desc,seeds%%20desc";
	public static final String RELEASE_DATE = "year%%20desc,release_date%%20desc";
	private static final IFilterItem<List<IConditionItem>> SEEDS = new AbstractFilterItem("seeds") {
		@Override
		public void applyFilter(List<IConditionItem> filter) {
			getStringBuilder(filter, false)
				.append(POPULARITY);
		}
	};
	private static final IFilterItem<List<IConditionItem>> RELEASE = new AbstractFilterItem("release") {
		@Override
		public void applyFilter(List<IConditionItem> filter) {
			getStringBuilder(filter, false)
				.append(RELEASE_DATE);
		}
	};
	private static final IFilterItem<List<IConditionItem>> RATING = new AbstractFilterItem("rating") {
		@Override
		public void applyFilter(List<IConditionItem> filter) {
			getStringBuilder(filter, false)
				.append("rating%%20desc,rating_count%%20desc");
		}
	};

	/**
	 * The order here is the order create returns: seeds, rating, release.
	 */
	private static final List<IFilterItem<List<IConditionItem>>> ITEMS = Utils.makeArrayList(
			SEEDS,
			RATING,
			RELEASE
	);

	@Override
	public List<IFilterItem<List<IConditionItem>>> create() {
		return ITEMS;
	}

	@Override
	public IFilterItem<List<IConditionItem>> getDefaultItem(List<IFilterItem<List<IConditionItem>>> items) {
		return SEEDS;
	}

	@Override
	public IFilterItem<List<IConditionItem>> createFilterItem(String itemCode) {
		return null;
	}

	@Override
	public boolean contains(IFilterItem<List<IConditionItem>> item) {
		return true;
	}

}
