/*
 * A search result identified by a plain URL, which also serves as its id and its player URL. A
 * missing image is filled through a cover lookup driven by the parsed name, and the stored map
 * gains "url" and "music" keys.
 */
package ru.normevel.search;

import java.io.IOException;
import java.util.Map;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.lastfm.LastFmParser;

public class UrlSearchResult extends SearchResult {
    private String url;
    private boolean music;

    public UrlSearchResult(final Map map) {
        super(map);
        url = getMapItem(map, "url");
        // Boolean.valueOf(null) is false, so a missing key means not music.
        music = Boolean.valueOf(getMapItem(map, "music"));
    }

    public UrlSearchResult(final String url, final String imageUrl, final String name, final boolean playable, final boolean music) {
        super(imageUrl, name, "", false, playable);
        this.url = url;
        this.music = music;
    }

    @Override
    public String getCoverUrl() throws IOException {
        // The lookup runs only while no image URL is set. setImageUrl marks the entry dirty and
        // drops the cached image. If the lookup returns an empty result, the next call repeats it.
        if (StringHelper.isEmpty(imageUrl)) {
            final String[] names = LastFmParser.parseName(getName(), true);
            final String cover = LastFmParser.getCoverUrl(names[1], names[0]);
            setImageUrl(cover);
        }
        return imageUrl;
    }

    @Override
    public String getPlayerUrl(final Map<String, String> parameters) throws IOException {
        return getUrl();
    }

    @Override
    public String getSize() {
        return "";
    }

    @Override
    public String getId() {
        return url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public Map<String, String> toJSONMap() {
        final Map map = super.toJSONMap();
        map.put("url", url);
        // The map is raw, so "music" is stored as a Boolean rather than a String, despite the
        // declared return type.
        map.put("music", music);
        return map;
    }

    @Override
    public Map<String, String> getXMLParams() {
        final Map<String, String> params = super.getXMLParams();
        params.put("type", "url");
        params.put("url", url);
        return params;
    }

    @Override
    public String getSearchType() {
        // Falls back to "downloads" when no search type was set or loaded.
        return searchType != null ? searchType : "downloads";
    }

    @Override
    public boolean isMusic() {
        return music;
    }
}
