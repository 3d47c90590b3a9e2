/*
 * Offers three fixed quality choices for TV search: the no-op default, SD and HD, built anew on
 * each create call. Any item counts as contained, and createFilterItem returns null, so no item is
 * ever built from a code.
 */
package ru.normevel.search.zona.filter;

import java.util.ArrayList;
import java.util.List;

import ru.normevel.tv.TVSearchResult;

public class TVQualityFilterItemFactory implements IFilterItemFactory<List<TVSearchResult>> {
	private static final TVEmptyFilterItem EMPTY = new TVEmptyFilterItem();
	@Override
	public List<IFilterItem<List<TVSearchResult>>> create() {
		List<IFilterItem<List<TVSearchResult>>> items = new ArrayList<>();

		items.add(EMPTY);
		items.add(new TVQualityFilterItem(false));
		items.add(new TVQualityFilterItem(true));

		return items;
	}

	@Override
	public IFilterItem<List<TVSearchResult>> getDefaultItem(List<IFilterItem<List<TVSearchResult>>> items) {
		return EMPTY;
	}

	@Override
	public boolean contains(IFilterItem<List<TVSearchResult>> item) {
		return true;
	}

	@Override
	public IFilterItem<List<TVSearchResult>> createFilterItem(String itemCode) {
		return null;
	}
}
