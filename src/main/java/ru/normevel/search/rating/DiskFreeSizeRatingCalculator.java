/*
 * Compares a torrent's size with the free disk space from the parameters: +1 if smaller, 0 if
 * equal, -1 if larger; a zero space gives 0 for every torrent.
 */
package ru.normevel.search.rating;

import java.util.Map;

import ru.normevel.core.utils.Utils;
import ru.normevel.search.ITorrentsSearchResult;

public class DiskFreeSizeRatingCalculator<T extends ITorrentsSearchResult> implements IRatingAspectCalculator<T> {
    public static final String DISK_FREE_SPACE = "DISK_FREE_SPACE";

    @Override
    public int calculate(T object, Map<String, ?> parameters) {
        // A "true" isSerial value treats the space as unlimited.
        long freeSpace = Boolean.valueOf((String)parameters.get("isSerial")) ? Long.MAX_VALUE : Utils.getLong(parameters, DISK_FREE_SPACE, Utils.LONG_ZERO);

        if(Utils.LONG_ZERO.longValue() == freeSpace) { // not configured
            return 0;
        }

        long objSize = object.getSizeAsLong();
        return freeSpace > objSize ? +1 : freeSpace == objSize ? 0 : -1;
    }
}
