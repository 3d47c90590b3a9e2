/*
 * Rates one object on one aspect; RatingCalculator ranks higher results first.
 */
package ru.normevel.search.rating;

import java.util.Map;

public interface IRatingAspectCalculator<T> {
    public int calculate(T object, Map<String, ?> parameters);
}
