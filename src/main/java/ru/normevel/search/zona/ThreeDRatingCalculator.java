/*
 * Scores 1 when the result's video quality value is positive and -1 otherwise; the criteria map is
 * unused.
 */
package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.search.rating.IRatingAspectCalculator;

public class ThreeDRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
    @Override
    public int calculate(ZonaTorrentSearchResult r, Map<String, ?> ratingCriteria) {
        return r.getVideoQuality() > 0 ? 1 : -1;
    }
}
