/*
 * Scores how a result's resolution fits the MAX_WIDTH and MAX_HEIGHT limits in the rating
 * criteria. The lower of the two per-dimension scores wins: -1 when either dimension exceeds its
 * limit, otherwise 0 when either cannot be compared, and 1 when both fit.
 */
package ru.normevel.search.zona;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.normevel.search.rating.IRatingAspectCalculator;

public class VideoResolutionRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
    /**
     * The greedy first group splits at the last x or X, so "1920x1080" gives "1920" and "1080";
     * each part then goes through toInt.
     */
    private static final Pattern RESOLUTION_PATTERN = Pattern.compile("(.*)[xX](.*)");

    public static final String MAX_WIDTH = "MAX_WIDTH";
    public static final String MAX_HEIGHT = "MAX_HEIGHT";

    @Override
    public int calculate(ZonaTorrentSearchResult result, Map<String, ?> ratingCriteria) {
        Integer maxWidth = ru.normevel.core.utils.Utils.getInt(ratingCriteria, MAX_WIDTH);
        Integer maxHeight = ru.normevel.core.utils.Utils.getInt(ratingCriteria, MAX_HEIGHT);

        Integer[] actual = parseResolution(result.getResolution());

        return Math.min(
                compare(actual[0], maxWidth),
                compare(actual[1], maxHeight)
        );
    }

    private int compare(Integer v, Integer max) {
        // A missing or zero value or limit counts as unknown and scores 0.
        if (v == null || max == null || v == 0 || max == 0) {
            return 0;
        }
        return v <= max ? 1 : -1;
    }

    private Integer[] parseResolution(String match) {
        Integer[] ret = new Integer[2];

        // The resolution must be non-null for the matcher. A string with no x or X leaves both
        // entries null, which scores 0.
        Matcher m = RESOLUTION_PATTERN.matcher(match);

        if (m.find()) {
            ret[0] = ru.normevel.core.utils.Utils.toInt(m.group(1));
            ret[1] = ru.normevel.core.utils.Utils.toInt(m.group(2));
        }

        return ret;
    }
}
