/*
 * Gives +1 when peers are fewer than twice the seeds and -1 otherwise, e.g. 10 seeds with 15 peers
 * give +1, with 25 peers give -1.
 */
package ru.normevel.search.rating;

import java.util.Map;

import ru.normevel.search.ITorrentsSearchResult;

public class PeerRatingCalculator<T extends ITorrentsSearchResult> implements IRatingAspectCalculator<T> {


    @Override
    public int calculate(T object, Map<String, ?> parameters) {
        int leech = object.getPeersAsInt();
        int seed = object.getSeedsAsInt();

        return leech - seed < seed ? 1 : -1;
    }
}
