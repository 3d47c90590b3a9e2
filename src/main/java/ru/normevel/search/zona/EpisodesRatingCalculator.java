/*
 * Scores a torrent result by how many episode keys it shares with the searched ones.
 */
package ru.normevel.search.zona;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.search.rating.IRatingAspectCalculator;

public class EpisodesRatingCalculator implements IRatingAspectCalculator<ZonaTorrentSearchResult> {

    @Override
    public int calculate(ZonaTorrentSearchResult val, Map<String, ?> criteria) {
        final String episodesList = ru.normevel.core.utils.Utils.getString(criteria, "episodes");
        // Scores zero when either side lists no episodes.
        if (StringHelper.isEmpty(episodesList))
            return 0;

        String valEpisodesList = val.getEpisodes();
        if (StringHelper.isEmpty(valEpisodesList))
            return 0;

        // Both lists become sets, so duplicates count once. Searching "S01E01;S01E02" against
        // "S01E02;S01E03" scores 1.
        Set<String> searchEpisodes = new HashSet<String>(Arrays.asList(episodesList.split(";")));
        Set<String> resultEpisodes = new HashSet<String>(Arrays.asList(valEpisodesList.split(";")));
        resultEpisodes.retainAll(searchEpisodes);

        return resultEpisodes.size(); // по 1 очку за каждую совпавшую серию
    }

}
