/*
 * Scores a result -1 when it is flagged as a trailer and 1 otherwise, whatever the rating criteria
 * say.
 */
package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.search.rating.IRatingAspectCalculator;

/**
 * Трейлеры помечаются как плохие торренты
 */
public class TrailerRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
    @Override
    public int calculate(ZonaTorrentSearchResult r, Map<String, ?> ratingCriteria) {
        return r.isTrailer() ? -1 : 1;
    }
}
