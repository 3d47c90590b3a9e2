package ru.normevel.search.zona;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.search.SearchResult;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.image.AsynchCachedImageFactory;
import ru.normevel.search.rating.DiskFreeSizeRatingCalculator;
import ru.normevel.search.rating.IRatingAspectCalculator;
import ru.normevel.search.rating.OneTorrentSelectorByQuality;
import ru.normevel.search.rating.PeerRatingCalculator;
import ru.normevel.search.rating.QualityRatingCalculator;
import ru.normevel.search.rating.RatingCalculator;
import ru.normevel.search.rating.SeedRatingCalculator;
import ru.quasatec.i18n.MessageText;

/**
 * A film or series of the search index. Its index fields (name_&lt;iso3&gt;, description_&lt;iso3&gt;,
 * year, rating, genre, quality, episodes, ...) are kept under their own names beside the keys of
 * SearchResult, and toJSONMap saves them all, so a saved entity reads back the same.
 */
public class ZonaEntitySearchResult extends SearchResult {
    /**
     * SearchResult writes these only when set, so a saved value is not kept over a later change.
     */
    private static final List<String> OPTIONAL_KEYS = Arrays.asList("playOnly", "doneFile", "beginIndex");

    /**
     * The order in which the aspects rank the torrents: each one splits the ties of those before.
     */
    private static final List<IRatingAspectCalculator<ZonaTorrentSearchResult>> CALCULATORS = Arrays.asList(
            new TrailerRatingCalculator(), new PrivateTorrentRatingCalculator(), new LoadFailRatingCalculator(),
            new TorrentFilesRatingCalculator(), new EpisodesRatingCalculator(), new LanguageRatingCalculator(),
            new DiskFreeSizeRatingCalculator<ZonaTorrentSearchResult>(), new SeedRatingCalculator<ZonaTorrentSearchResult>(),
            new PeerRatingCalculator<ZonaTorrentSearchResult>(), new VideoResolutionRatingCalculator(),
            new ThreeDRatingCalculator(), new MkvRatingCalculator(), new QualityRatingCalculator<ZonaTorrentSearchResult>());

    protected final Map<String, Object> fields = new LinkedHashMap<String, Object>();
    protected String episodes_linked;
    private volatile List<ZonaTorrentSearchResult> torrents;
    private List<ZonaEntitySearchResult> relations = Collections.emptyList();

    {
        // posters are kept in the image folder, where CacheLoader stores those of its cached list
        setImage(AsynchCachedImageFactory.getInstance());
    }

    /**
     * An entity described by a catalogue rather than the index: the titles by language variant
     * (the first of each map is used), the genres and the episode count.
     */
    public ZonaEntitySearchResult(String id, Map<String, String> ruTitles, Map<String, String> enTitles,
            String movie_type, String posterUrl, String description, String rating, Integer raters,
            String duration, List<String> uniqueGenreList, List<Map<String, Object>> actorsList,
            List<Map<String, Object>> directorsList, boolean episodes_linked, boolean episodes_linked_with_timecodes,
            boolean isTrailer, Integer episodes, Integer seasons, Integer commentsCount, String ruOnlineTrailerLink,
            String enOnlineTrailerLink, String ruOnlineMovieLink, String enOnlineMovieLink, Long globalUpdRank,
            Date lastModified, Date activeTimeFrom, Date activeTimeTo, int activeTimeDayOfWeek,
            Integer seasonsPlaned, boolean tv_show) {
        super(posterUrl, first(ruTitles), description, isTrailer, true);
        fields.put("id", ZonaSearchProvider.getEntityId(id));
        fields.put("name_rus", first(ruTitles));
        fields.put("name_eng", first(enTitles));
        fields.put("rating", rating);
        fields.put("rating_count", raters);
        fields.put("runtime", duration);
        fields.put("genre", uniqueGenreList == null ? null : StringHelper.concat(uniqueGenreList, ", "));
        fields.put("serial", seasons != null && seasons > 0 || tv_show);
    }

    private static String first(Map<String, String> titles) {
        return titles == null || titles.isEmpty() ? null : titles.values().iterator().next();
    }

    public ZonaEntitySearchResult(Map map) {
        super(map);
        fields.putAll(map);
        fields.keySet().removeAll(OPTIONAL_KEYS);
        episodes_linked = ru.normevel.core.utils.Utils.getString(map, "episodes_linked");
    }

    private String getText(String field) {
        return ru.normevel.core.utils.Utils.getString(fields, field, "");
    }

    @Override
    public String getId() {
        return "e" + ZonaSearchProvider.getEntityId(getText("id"));
    }

    @Override
    public boolean isEntity() {
        return true;
    }

    public boolean isSerial() {
        return ru.normevel.core.utils.Utils.getBool(fields, "serial");
    }

    @Override
    public String getSearchType() {
        return searchType != null ? searchType : isSerial() ? "episode" : "movie";
    }

    /**
     * An entity is played through one of its torrents, so it has no player URL of its own.
     */
    @Override
    public String getPlayerUrl(Map<String, String> search) {
        return null;
    }

    @Override
    public String getSize() {
        return "";
    }

    private static String iso3(String lang) {
        return new Locale(lang).getISO3Language();
    }

    /**
     * The name in a language ("ru", "en"), or null.
     */
    public String getName(String lang) {
        return ru.normevel.core.utils.Utils.getString(fields, "name_" + iso3(lang));
    }

    public String getDescription(String lang) {
        return ru.normevel.core.utils.Utils.getString(fields, "description_" + iso3(lang));
    }

    public Integer getYear() {
        return ru.normevel.core.utils.Utils.getInt(fields, "year", null);
    }

    /**
     * The space-separated codes of its original languages.
     */
    public String getLanguages() {
        return getText("languages_imdb");
    }

    /**
     * The best video quality of its torrents, 1 the best; 15 when not known.
     */
    public int getQuality() {
        return ru.normevel.core.utils.Utils.getInt(fields, "quality", 15);
    }

    /**
     * Its episodes, such as "S01E01;S01E02".
     */
    public String getEpisodes() {
        return getText("episodes");
    }

    public void setTorrents(List<ZonaTorrentSearchResult> torrents) {
        this.torrents = torrents;
    }

    /**
     * Loaded from the index on first use, most seeded first.
     */
    public List<ZonaTorrentSearchResult> getTorrents() throws ZonaSearchException {
        if (torrents == null) {
            torrents = ZonaSearchProvider.createTorrents(this, ZonaSearchProvider.loadTorrentsData(getId()));
        }
        return torrents;
    }

    /**
     * Space-separated ids of the related entities (sequels, remakes), which the page shows with it.
     */
    String getRelationIds() {
        return getText("relations");
    }

    void setRelations(List<ZonaEntitySearchResult> relations) {
        this.relations = relations;
    }

    /**
     * The torrent to play: the aspects rank the torrents and the selector picks one of the best
     * by its quality and size. The criteria may give PREFERRED_LANGUAGES, DISK_FREE_SPACE,
     * episodes, MAX_WIDTH and MAX_HEIGHT; the entity adds its original languages, the program's
     * language and whether it is a series. Trailers rank last, so one is the pick only when there
     * is nothing else; withoutTrailers then gives null. Null when it has no torrents.
     */
    public ZonaTorrentSearchResult getBestTorrent(boolean withoutTrailers, Map<String, ?> criteria)
            throws ZonaSearchException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ORIGINAL_LANGUAGES", getLanguages());
        params.put("APP_LANGUAGE", MessageText.getCurrentLocale().getLanguage());
        params.put("isSerial", String.valueOf(isSerial()));
        params.putAll(criteria);
        ZonaTorrentSearchResult best = new RatingCalculator<ZonaTorrentSearchResult>(getTorrents(), CALCULATORS,
                new OneTorrentSelectorByQuality<ZonaTorrentSearchResult>()).find(params);
        return withoutTrailers && best != null && best.isTrailer() ? null : best;
    }

    /**
     * Updates the linked episodes from the index; on failure the last known ones are kept.
     */
    public String updateEpisodesLinked() {
        synchronized (this) {
            try {
                episodes_linked = ZonaSearchProvider.updateEpisodesLinked(getId());
            } catch (ZonaSearchException e) {
                e.printStackTrace();
            }
            return episodes_linked;
        }
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = super.toMap();
        for (String field : Arrays.asList("year", "rating", "genre", "country", "runtime", "serial", "episodes")) {
            map.put(field, getText(field));
        }
        return map;
    }

    /**
     * The film page: toMap with the titles and descriptions in every language, the rating, the
     * torrents, the best one to play, and the related entities.
     */
    public Map<String, Object> getMapForMoviePage(Map<String, ?> params) throws ZonaSearchException {
        Map<String, Object> map = new LinkedHashMap<String, Object>(toMap());
        map.put("title", JSON.toString(Utils.getInternationalizedTitle(this, false)));
        map.put("description", JSON.toString(Utils.getInternationalizedDescription(this)));
        map.put("rating", Utils.formatRating(getText("rating")));
        map.put("quality", String.valueOf(getQuality()));
        map.put("episodes_linked", episodes_linked);
        List<Map<String, String>> torrentMaps = new ArrayList<Map<String, String>>();
        for (ZonaTorrentSearchResult torrent : getTorrents()) {
            torrentMaps.add(torrent.toMap());
        }
        map.put("torrents", torrentMaps);
        ZonaTorrentSearchResult best = getBestTorrent(false, params);
        map.put("bestTorrent", best == null ? null : best.getId());
        List<Map<String, String>> relationMaps = new ArrayList<Map<String, String>>();
        for (ZonaEntitySearchResult relation : relations) {
            relationMaps.add(relation.toMap());
        }
        map.put("relations", relationMaps);
        return map;
    }

    @Override
    public Map toJSONMap() {
        Map map = new LinkedHashMap(fields);
        map.putAll(super.toJSONMap());
        map.put("episodes_linked", episodes_linked);
        return map;
    }
}
