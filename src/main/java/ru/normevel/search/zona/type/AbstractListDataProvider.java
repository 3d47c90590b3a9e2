package ru.normevel.search.zona.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.search.ISearchProvider;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.zona.filter.FilterParams;
import ru.normevel.search.zona.filter.FilterSuite;
import ru.normevel.search.zona.filter.IFilter;
import ru.normevel.search.zona.filter.IFilterFactory;

/**
 * A page type whose whole list comes from a search provider asked with an empty query (adult
 * items only when the page or the "adult" switch allows them), filtered in memory by the suite's
 * filters and cut to the page asked for (OFFSET, MAX); the total counts the filtered list.
 */
public abstract class AbstractListDataProvider implements IDataProvider {
    /** For the types that have no filters. */
    protected static final IFilterFactory NO_FILTERS = new IFilterFactory() {
        @Override
        public List<IFilter> createFilters() {
            return Collections.emptyList();
        }

        @Override
        public List<IFilter> createSortingFilters() {
            return Collections.emptyList();
        }
    };

    private final ISearchProvider provider;
    private final FilterSuite filterSuite;

    protected AbstractListDataProvider(EntityType type, ISearchProvider provider, IFilterFactory filters) {
        this.provider = provider;
        this.filterSuite = new FilterSuite(filters);
        filterSuite.loadFilter(type);
    }

    @Override
    public FilterSuite getFilterSuite() {
        return filterSuite;
    }

    @Override
    public SearchResults searchEntity(SearchParams params) throws Exception {
        Map<String, String> query = new HashMap<>();
        query.put("QUERY", "");
        query.put("adult", String.valueOf(params.isAdult() || FilterParams.getInstance().isAdultEnabled()));
        List<SearchResult> list = new ArrayList<>(provider.search(query).getResults());
        filterSuite.applyFilters(list, list);
        int from = Math.min(params.getOffset(), list.size());
        int to = Math.min(from + params.getMax(), list.size());
        return new SearchResults(new ArrayList<>(list.subList(from, to)), list.size());
    }
}
