/*
 * Scores a result -1 when it is flagged private and 1 otherwise; the criteria map is ignored.
 */
package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.search.rating.IRatingAspectCalculator;

public class PrivateTorrentRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
    @Override
    public int calculate(ZonaTorrentSearchResult r, Map<String, ?> ratingCriteria) {
        return r.isPrivate() ? -1 : 1;
    }
}
