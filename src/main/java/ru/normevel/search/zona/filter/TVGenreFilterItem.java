/*
 * Filters TV search results in place, keeping only those that share at least one genre id with the
 * item's set. Equality and hash go by the id string built from that set.
 */
package ru.normevel.search.zona.filter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.tv.TVSearchResult;

public class TVGenreFilterItem implements IFilterItem<List<TVSearchResult>> {
    Set<String> genre;

    public TVGenreFilterItem(Set<String> genre) {
        this.genre = genre;
    }

    @Override
    public String getId() {
        return StringHelper.concat(genre, " ");
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TVGenreFilterItem && getId().equals(((TVGenreFilterItem) obj).getId());
    }

    @Override
    public void applyFilter(List<TVSearchResult> result) {
        Iterator<TVSearchResult> it = result.iterator();
        while (it.hasNext()) {
            TVSearchResult tvSearchResult = it.next();

            // A result's genre ids are a space-separated string. For ids "3 7", the set {"7"}
            // keeps the result and {"5"} removes it; an empty set removes every result.
            String[] split = tvSearchResult.getGenreIds().split(" ");
            Set<String> intersection = new HashSet<>(Arrays.asList(split));
            intersection.retainAll(genre);
            if (intersection.isEmpty()) {
                it.remove();
            }
        }
    }
}
