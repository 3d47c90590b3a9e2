/*
 * Supplies FilterSuite with the condition filters and the sorting filters it keys by name.
 */
package ru.normevel.search.zona.filter;

import java.util.List;

public interface IFilterFactory {
	List<IFilter> createFilters();

	List<IFilter> createSortingFilters();
}
