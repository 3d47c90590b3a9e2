package ru.normevel.search.zona;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.torrents.TorrentsSearchResult;

/**
 * One torrent of a film or series from the search index. The index's torrent fields are kept
 * under their own names, and toJSONMap saves them with the result, so a saved torrent reads back
 * the same.
 */
public class ZonaTorrentSearchResult extends TorrentsSearchResult {
    private static final String PLAY_COUNT = "playCount";

    private final Map<String, Object> fields = new HashMap<String, Object>();
    private ZonaEntitySearchResult entity;

    public ZonaTorrentSearchResult(Map<String, Object> map) {
        super(map);
        for (String field : ZonaSearchProvider.FIELDS_FOR_TORRRENT) {
            if (map.containsKey(field)) {
                fields.put(field, map.get(field));
            }
        }
        fields.put(PLAY_COUNT, Utils.getLong(map, PLAY_COUNT, Utils.LONG_ZERO));
    }

    /**
     * A torrent from its index doc; the entity, when given, lends it its name, image and type.
     */
    public static ZonaTorrentSearchResult createBasisOfServerResponse(Map<String, Object> torrent,
            ZonaEntitySearchResult entity) {
        Map<String, Object> map = new HashMap<String, Object>(torrent);
        map.put("itemId", Utils.getString(torrent, "hash"));
        map.put("torrent", Utils.getString(torrent, "torrent_download_link"));
        map.put("size", Utils.getString(torrent, "size_bytes"));
        map.put("quality", torrent.get("quality_id"));
        map.put("audio_quality", torrent.get("audio_quality_id"));
        map.put(FIELD_STATUS, (Utils.getBool(torrent, FIELD_TRAILER) ? FIELD_TRAILER + " " : "") + FIELD_PLAYABLE);
        if (entity != null) {
            map.put("title", entity.getName());
            map.put("preview", entity.getImageUrlCheck());
            map.put("searchType", entity.getSearchType());
        }
        ZonaTorrentSearchResult result = new ZonaTorrentSearchResult(map);
        result.entity = entity;
        return result;
    }

    /**
     * The files that a player can open, in the given order.
     */
    public static List<String> getPlayableFiles(Collection<String> files) {
        List<String> playable = new ArrayList<String>();
        for (String file : files) {
            if (PlayableExtensions.isPlayable(file)) {
                playable.add(file);
            }
        }
        return playable;
    }

    /**
     * Loaded from the index, without its torrents, on first use.
     */
    public ZonaEntitySearchResult getEntity() throws ZonaSearchException {
        if (entity == null) {
            entity = ZonaSearchProvider.getEntity(getEntityId(), false, false, false, null);
        }
        return entity;
    }

    public String getEntityId() {
        return "e" + Utils.getString(fields, "kinopoisk_id");
    }

    private String getText(String field) {
        return Utils.getString(fields, field, "");
    }

    private long getNumber(String field) {
        return Utils.getLong(fields, field, Utils.LONG_ZERO);
    }

    /**
     * The episodes it holds, such as "S01E01;S01E02".
     */
    public String getEpisodes() {
        return getText("episodes");
    }

    public String getLangInfo() {
        return getText("translate_info");
    }

    /**
     * Space-separated language codes of its sound tracks.
     */
    public String getLanguages() {
        return getText("languages");
    }

    public String getSubtitles() {
        return getText("subtitles");
    }

    public long getLoadingFailCount() {
        return getNumber("loading_fail_count");
    }

    public long getLoadingSuccessCount() {
        return getNumber("loading_success_count");
    }

    /**
     * The mean time of its successful loads, in seconds; 0 before any.
     */
    public double getLoadingTimeAvgSec() {
        long success = getLoadingSuccessCount();
        return success > 0 ? (double) getNumber("loading_time_sum") / success : 0;
    }

    /**
     * File path → size in bytes.
     */
    public Map<String, Long> getFiles() {
        return EpisodeUtils.parseFileList(getText("files"));
    }

    public boolean isPrivate() {
        return Utils.getBool(fields, "private");
    }

    /**
     * Such as "1280x720"; "" when not known.
     */
    public String getResolution() {
        return getText("resolution");
    }

    @Override
    public int getSeedsAsInt() {
        return (int) getNumber("seeds");
    }

    @Override
    public int getPeersAsInt() {
        return (int) getNumber(ZonaSearchProvider.PEERS_KEY);
    }

    public long getPlayCount() {
        return getNumber(PLAY_COUNT);
    }

    public void incrementPlayCount() {
        fields.put(PLAY_COUNT, getPlayCount() + 1);
    }

    public boolean isSerial() {
        return !StringHelper.isEmpty(getEpisodes());
    }

    @Override
    public Map toJSONMap() {
        Map map = new LinkedHashMap(fields);
        map.putAll(super.toJSONMap());
        return map;
    }
}
