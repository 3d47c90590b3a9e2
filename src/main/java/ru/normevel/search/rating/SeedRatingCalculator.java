/*
 * Splits torrents into two ranks: +1 for at least 10 seeds, -1 for fewer.
 */
package ru.normevel.search.rating;

import java.util.Map;

import ru.normevel.search.ITorrentsSearchResult;

public class SeedRatingCalculator<T extends ITorrentsSearchResult> implements IRatingAspectCalculator<T> {


    private static final int MIN_SEEDS = 10;

    @Override
    public int calculate(T object, Map<String, ?> parameters) {
        return object.getSeedsAsInt() >= MIN_SEEDS ? +1 : -1;
    }
}
