/*
 * Wraps a list of search results together with a reported total that never reads below the list's
 * current size.
 */
package ru.normevel.search;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SearchResults implements Iterable<SearchResult> {
    private List<SearchResult> result;
    private int total;

    public SearchResults(final List<SearchResult> result, final int total) {
        this.result = result;
        // Clamped here and again in getTotal, because add can grow the list past the stored total.
        // Example: 3 results with total 0 gives 3.
        this.total = Math.max(size(), total);
    }

    public static SearchResults emptyResult() {
        // Collections.emptyList is immutable, so add on this instance throws
        // UnsupportedOperationException.
        return new SearchResults(Collections.<SearchResult>emptyList(), 0);
    }

    public Iterator<SearchResult> iterator() {
        return result.iterator();
    }

    public SearchResult get(final int i) {
        return result.get(i);
    }

    public boolean add(final SearchResult result) {
        return this.result.add(result);
    }

    public int size() {
        return result.size();
    }

    public int getTotal() {
        return Math.max(size(), total);
    }

    /**
     * Returns the backing list itself, so changes made through it affect this object.
     */
    public List<SearchResult> getResults() {
        return result;
    }

    public String toString() {
        return result.toString();
    }

}
