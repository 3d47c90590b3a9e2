package ru.normevel.search.zona.type;

import ru.normevel.search.SearchResults;
import ru.normevel.search.zona.filter.FilterSuite;

/**
 * The source of one page type's lists.
 */
public interface IDataProvider {
    FilterSuite getFilterSuite();

    SearchResults searchEntity(SearchParams params) throws Exception;
}
