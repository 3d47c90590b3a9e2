package ru.normevel.search.zona;

import java.util.Map;

/**
 * A watched film or series, with the torrent it was watched from (null when not known); saved with
 * that torrent under "torrent".
 */
public class ZonaEntitySearchResultWatched extends ZonaEntitySearchResult {
    private static final String TORRENT = "torrent";

    private final ZonaTorrentSearchResult torrent;

    public ZonaEntitySearchResultWatched(Map map) {
        super(map);
        Object torrentMap = map.get(TORRENT);
        torrent = torrentMap instanceof Map ? new ZonaTorrentSearchResult((Map<String, Object>) torrentMap) : null;
    }

    public ZonaTorrentSearchResult getTorrent() {
        return torrent;
    }

    @Override
    public Map toJSONMap() {
        Map map = super.toJSONMap();
        map.put(TORRENT, torrent == null ? null : torrent.toJSONMap());
        return map;
    }
}
