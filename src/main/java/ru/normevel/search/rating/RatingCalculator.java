/*
 * Finds the best object by running a chain of rating calculators: each one splits the current
 * candidates into groups by score, and the groups are searched best-first with the next
 * calculator. Once the chain is exhausted, the selector picks one object from the current group,
 * and the first non-null pick is returned.
 */
package ru.normevel.search.rating;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import ru.normevel.search.SearchResult;

public class RatingCalculator<T> {


    private IOneCandidateSelector<T> oneCandidateSelector;
    private List<T> objects;
    private List<IRatingAspectCalculator<T>> aspectCalculatorList;

    public RatingCalculator(List<T> objects, List<IRatingAspectCalculator<T>> aspectCalculatorList, IOneCandidateSelector<T> oneCandidateSelector) {
        this.objects = objects;
        this.aspectCalculatorList = aspectCalculatorList;
        this.oneCandidateSelector = oneCandidateSelector;
    }

    public T find(Map<String, ?> params) {
        return findBestRecursive(objects, aspectCalculatorList.listIterator(), params);
    }

    private T findBestRecursive(List<T> objects, ListIterator<IRatingAspectCalculator<T>> iCalc, Map<String, ?> params) {
        if(!iCalc.hasNext()) {
            return oneCandidateSelector.selectOne(objects);
        }
        // Groups are never empty; an empty input gives no groups, so this level returns null.
        List<List<T>> results = splitByRating(objects, iCalc.next(), params);
        for(List<T> res : results) {
            T result = findBestRecursive(res, iCalc, params);
            if(result != null) {
                return result;
            }
        }
        // The iterator is shared across the recursion, so stepping back undoes this level's next()
        // and lets the caller's following group be rated by the same calculator.
        iCalc.previous();
        return null;
    }

    @SuppressWarnings("unchecked")
    public List<List<String>> getIds(List<List<T>> rating) {
        List<List<String>> listRes = new ArrayList<List<String>>();
        for(List<T> list : rating) {
            List<String> listIds = new ArrayList<String>();
            // Elements are cast to SearchResult unchecked; a list holding anything else throws
            // ClassCastException here.
            for(SearchResult r : (List<SearchResult>) (List<?>) list) {
                listIds.add(r.getId());
            }
            listRes.add(listIds);
        }
        return listRes;
    }


    // groups objects by rating, highest rating first
    private List<List<T>> splitByRating(List<T> objects, IRatingAspectCalculator<T> calculator, Map<String, ?> params) {
        TreeMap<Integer, List<T>> map = new TreeMap<Integer, List<T>>();
        for(T t : objects) {
            Integer rating = calculator.calculate(t, params);
            List<T> list = map.get(rating);
            if(list == null) {
                list = new LinkedList<T>();
                map.put(rating, list);
            }
            list.add(t);
        }

        LinkedList<List<T>> result = new LinkedList<List<T>>();
        for(Integer key : map.keySet()) {
            // TreeMap iterates keys in ascending order, so adding each group at the front puts the
            // highest score first; scores 1, -1, 1 for a, b, c give [[a, c], [b]].
            result.addFirst(map.get(key));
        }
        return result;
    }

}
