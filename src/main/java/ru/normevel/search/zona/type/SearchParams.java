/*
 * Wraps the page's raw string parameters with typed getters and carries the language preferences
 * alongside them. The getters read the map on every call, so a later change to the map shows in
 * their results. Instances come only from the factory methods; the short one gives empty language
 * lists and no language filtering.
 */
package ru.normevel.search.zona.type;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.normevel.core.utils.Utils;

/**
 * One page request: the page's parameters (MAX, OFFSET, adult, hideAbuse, hideUnavailable,
 * preview, ...) and the preferred audio and subtitle languages.
 */
public class SearchParams {
    private final Map<String, String> params;
    private final List<String> preferredLanguages;
    private final List<String> preferredSubtitles;
    private final boolean needFilterPreferredLanguages;

    private SearchParams(Map<String, String> params, List<String> preferredLanguages, List<String> preferredSubtitles,
            boolean needFilterPreferredLanguages) {
        this.params = params;
        this.preferredLanguages = preferredLanguages;
        this.preferredSubtitles = preferredSubtitles;
        this.needFilterPreferredLanguages = needFilterPreferredLanguages;
    }

    public static SearchParams newInstance(Map<String, String> params) {
        // With both lists empty and filtering off, AbstractEntityDataProvider adds no language
        // condition.
        return newInstance(params, Collections.<String>emptyList(), Collections.<String>emptyList(), false);
    }

    public static SearchParams newInstance(Map<String, String> params, List<String> preferredLanguages,
            List<String> preferredSubtitles, boolean needFilterPreferredLanguages) {
        return new SearchParams(params, preferredLanguages, preferredSubtitles, needFilterPreferredLanguages);
    }

    /**
     * The page's parameters as given.
     */
    public Map<String, String> getParams() {
        // Returns the stored map itself; VKMusicDataProvider passes it on to VK as it is.
        return params;
    }

    /**
     * The rows asked for; 0 asks only for the total.
     */
    public int getMax() {
        // With 0, CachedDataProvider skips its file, and AbstractListDataProvider returns an empty
        // page that still carries the full filtered total.
        return Utils.getInt(params, "MAX", 0);
    }

    public int getOffset() {
        // An offset past the end gives AbstractListDataProvider an empty page: with 10 items and
        // OFFSET 20, from and to are both 10.
        return Utils.getInt(params, "OFFSET", 0);
    }

    public boolean isAdult() {
        return Utils.getBool(params, "adult");
    }

    public boolean isHideAbuse() {
        return Utils.getBool(params, "hideAbuse");
    }

    public boolean isHideUnavailable() {
        return Utils.getBool(params, "hideUnavailable");
    }

    public List<String> getPreferredLanguages() {
        return preferredLanguages;
    }

    public List<String> getPreferredSubtitles() {
        return preferredSubtitles;
    }

    public boolean isNeedFilterPreferredLanguages() {
        return needFilterPreferredLanguages;
    }
}
