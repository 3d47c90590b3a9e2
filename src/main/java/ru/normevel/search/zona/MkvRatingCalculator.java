/*
 * Rates a result by the percentage of its playable files whose names end in ".mkv", using
 * PlayableExtensions to decide what counts as playable.
 */
package ru.normevel.search.zona;

import java.util.Map;
import java.util.Set;

import ru.normevel.search.rating.IRatingAspectCalculator;

/**
 * Доля МКВ файлов
 */
public class MkvRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
    @Override
    public int calculate(ZonaTorrentSearchResult r, Map<String, ?> ratingCriteria) {
        Map<String, Long> files = r.getFiles();
        // A missing or empty file list scores 0, the same as a list with no playable file.
        if (files == null || files.isEmpty()) {
            return 0;
        }
        int mkv = 0;
        int playable = 0;
        // The suffix check is case-sensitive. For example, 2 .mkv files among 3 playable files
        // give 2*100/3 = 66 by integer division.
        for (String file : files.keySet()) {
            if (file.endsWith(".mkv")) {
                mkv++;
            }
            if (PlayableExtensions.isPlayable(file)) {
                playable++;
            }
        }
        return playable > 0 ? mkv * 100 / playable : 0;
    }
}
