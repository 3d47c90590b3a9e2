/*
 * Grades how complete a result's file information is: -1 with no file list, 0 when files are
 * listed but none has a positive size, and 1 when at least one does.
 */
package ru.normevel.search.zona;

import java.util.Collection;
import java.util.Map;

import ru.normevel.search.rating.IRatingAspectCalculator;

/**
 * Если информация о файлах не загружена - нет смысла скачивать торрент
 */
public class TorrentFilesRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {
    @Override
    public int calculate(ZonaTorrentSearchResult r, Map<String, ?> ratingCriteria) {
        Map<String, Long> files = r.getFiles();
        if (files == null || files.isEmpty()) {
            return -1;
        }
        int sizedFiles = 0;
        // A null size counts like a size of 0, as unknown.
        for (Long size : files.values()) {
            if (size != null && size > 0) {
                sizedFiles++;
            }
        }
        return sizedFiles > 0 ? 1 : 0;
    }
}
