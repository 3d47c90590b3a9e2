package ru.normevel.search;

import java.util.Map;

import ru.normevel.core.utils.IRunnableWithException;
import ru.normevel.core.utils.ValueHolder;

/**
 * One source of search results that SearchProviderHelper runs for a query.
 */
public interface ISearchProvider {
    /**
     * The result types this provider gives; several types are joined with "_".
     */
    String getSearchType();

    String getName();

    boolean isEnabled();

    SearchResults search(Map<String, String> params) throws ZonaSearchException;

    /**
     * Wraps the search task in whatever login the provider needs; the login info goes to the holder.
     */
    IRunnableWithException<Exception> wrapLogin(IRunnableWithException<Exception> r, Map<String, String> query,
            ValueHolder<Map<String, Object>> loginInfoHolder);
}
