/*
 * Picks a single winner from a group of equally rated candidates.
 */
package ru.normevel.search.rating;

import java.util.List;

public interface IOneCandidateSelector<T> {
    public T selectOne(List<T> list);
}
