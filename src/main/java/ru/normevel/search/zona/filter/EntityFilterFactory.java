package ru.normevel.search.zona.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters of the film and series pages: rating and year, sorted by "sort".
 */
public class EntityFilterFactory implements IFilterFactory {
	@Override
	public List<IFilter> createFilters() {
		List<IFilter> filters = new ArrayList<>();
		filters.add(new FilterImpl<>("rating", new RatingFilterItemFactory()));
		filters.add(new YearFilterImpl<>("year", new YearFilterItemFactory()));
		return filters;
	}

	@Override
	public List<IFilter> createSortingFilters() {
		List<IFilter> filters = new ArrayList<>();
		filters.add(new FilterImpl<>("sort", new SortFilterItemFactory()));
		return filters;
	}
}
