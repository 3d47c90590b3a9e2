package ru.normevel.search.rating;

import java.util.Map;

import ru.normevel.search.ITorrentsSearchResult;

/**
 * Negates the quality id so that lower ids get higher ratings and land in earlier groups.
 */
public class QualityRatingCalculator<T extends ITorrentsSearchResult> implements IRatingAspectCalculator<T> {
    @Override
    public int calculate(T object, Map<String, ?> parameters) {
        return - object.getQuality(); // чем ниже id вида качества, тем лучше
    }
}
