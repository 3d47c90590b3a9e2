/*
 * Scores a torrent by how well its audio and subtitle languages match the user's language settings
 * in the parameters map. Subclasses supply the torrent's audio and subtitle sets, in which the
 * entry "null" stands for the film's original language. A match from the preferred list outranks
 * the application language in audio, which in turn outranks it in subtitles.
 */
package ru.normevel.search.rating;

import java.util.Map;
import java.util.Set;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.ITorrentsSearchResult;

public abstract class AbstractLanguageRatingCalculator<T extends ITorrentsSearchResult> implements IRatingAspectCalculator<T> {


    /**
     * Weighted by list position, so any preferred match scores at least 100 and beats the
     * fallbacks of 10 and 1.
     */
    private static final int AUDIO_FOUND_RATING = 100;
    private static final int APP_AUDIO_LANG_RATING = 10;
    private static final int APP_SUBS_LANG_RATING = 1;

    @Override
    public int calculate(T object, Map<String, ?> parameters) {
        String originalLanguages = Utils.getString(parameters, "ORIGINAL_LANGUAGES");
        String originalLanguage = null;
        String appAudioLang = Utils.getString(parameters, "APP_LANGUAGE");
        if(!StringHelper.isEmpty(originalLanguages)) {
            // Only the first space-separated code counts, e.g. "ja en" gives "ja".
            originalLanguage = originalLanguages.split(" ")[0];
        }

        Set<String> torrentLanguages = getTorrentLanguages(object);
        Set<String> torrentSubtitles = getTorrentSubtitles(object);
        if(torrentLanguages.contains("null") && !StringHelper.isEmpty(originalLanguage)){
            torrentLanguages.add(originalLanguage);
        }
        if(torrentSubtitles.contains("null") && !StringHelper.isEmpty(originalLanguage)){
            torrentSubtitles.add(originalLanguage);
        }

        int rating = 0;

        String preferredLanguages = Utils.getString(parameters, "PREFERRED_LANGUAGES");
        if(!StringHelper.isEmpty(preferredLanguages)) {
            // Entries are "audio-subs" pairs split by ";"; "null" or a missing subs part means no
            // subtitle requirement.
            String[] dubSubsList = preferredLanguages.split(";");
            int count = dubSubsList.length;

            for(int i = 0; i < count; i++) {
                String[] dubSubs = dubSubsList[i].split("-");
                String dubLang = dubSubs[0];
                if("null".equals(dubLang)) {
                    dubLang = originalLanguage;
                }
                String subsLang = null;
                if(dubSubs.length > 1 && !"null".equals(dubSubs[1])) {
                    subsLang = dubSubs[1];
                }

                if(torrentLanguages.contains(dubLang) && (torrentSubtitles.contains(subsLang) || subsLang == null)) {
                    // Earlier entries score more: for "ru-null;en-ru", count is 2, so a
                    // first-entry match gives 200 and a second-entry match gives 100.
                    rating += AUDIO_FOUND_RATING * (count - i);
                    break;
                }
            }
        }

        if(rating == 0 && torrentLanguages.contains(appAudioLang)) {
            rating += APP_AUDIO_LANG_RATING;
        }

        // Rating is still zero here only if the application language was not in the audio set
        // either.
        if(rating == 0 && torrentSubtitles.contains(appAudioLang)) {
            rating += APP_SUBS_LANG_RATING;
        }

        return rating;
    }

    protected abstract String getTextForParsing(T obj);

    protected abstract Set<String> getTorrentLanguages(T obj);

    protected abstract Set<String> getTorrentSubtitles(T obj);
}
