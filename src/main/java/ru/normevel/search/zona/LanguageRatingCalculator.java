/*
 * Supplies the Zona-specific inputs for the inherited language rating: the free text to parse,
 * plus the sets of audio languages and subtitle languages of a result.
 */
package ru.normevel.search.zona;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.search.rating.AbstractLanguageRatingCalculator;

public class LanguageRatingCalculator extends AbstractLanguageRatingCalculator<ZonaTorrentSearchResult> {

    @Override
    protected String getTextForParsing(ZonaTorrentSearchResult r) {
        return r.getLangInfo();
    }

    @Override
    protected Set<String> getTorrentLanguages(ZonaTorrentSearchResult r) {
        String lang = r.getLanguages();
        // The languages come as one space-separated string, so "ru en" becomes {ru, en}, and a
        // repeated code appears once; a value StringHelper treats as empty gives an empty set.
        return !StringHelper.isEmpty(lang) ? new HashSet<>(Arrays.asList(lang.split(" "))) : new HashSet<String>();
    }

    @Override
    protected Set<String> getTorrentSubtitles(ZonaTorrentSearchResult r) {
        String subs = r.getSubtitles();
        return !StringHelper.isEmpty(subs) ? new HashSet<>(Arrays.asList(subs.split(" "))) : new HashSet<String>();
    }
}
