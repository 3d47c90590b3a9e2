/*
 * Scores a result -1 when more than half of its recorded load attempts failed, and 1 otherwise.
 */
package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.search.rating.IRatingAspectCalculator;

/**
 * Если в торренте больше ошибок загрузки, то он помечается как неработающий
 */
public class LoadFailRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
    @Override
    public int calculate(ZonaTorrentSearchResult r, Map<String, ?> ratingCriteria) {
        long fail = r.getLoadingFailCount();
        long success = r.getLoadingSuccessCount();
        long total = fail + success;
        // With no attempts recorded the total becomes 1, so the ratio is 0 and the score is 1; for
        // example, 3 failures out of 5 gives 0.6 and -1, while exactly half gives 1.
        if (total <= 0) {
            total = 1;
        }
        return ((double) fail / total) > 0.5d ? -1 : 1;
    }
}
