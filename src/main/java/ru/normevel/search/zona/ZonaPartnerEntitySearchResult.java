/*
 * Wraps a search result for a movie whose episodes come from a partner source rather than
 * torrents, adding a partner entity id and partner type to the base result. Each constructor
 * resolves a partner player from the type once. When the movie page map is built, the partner's
 * episodes are downloaded from a Solr core on the partner host, rewritten per episode (geo
 * permission, season/episode split, id key rename) and cached in a holder shared by all later
 * calls. Static helpers let callers download episodes or get player code without an instance.
 */
package ru.normevel.search.zona;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.IdSet;
import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.SolrUtils;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.episode.EpisodeInfo;
import ru.normevel.geo.GeoInfo;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.partner.PartnerPlayer;
import ru.normevel.search.zona.partner.PartnerPlayerProvider;
import ru.quasatec.variables.Variable;

public class ZonaPartnerEntitySearchResult extends ZonaEntitySearchResult {

    public static final String FIELD_PARTNER_ENTITY_ID = "partner_entity_id";
    public static final String FIELD_PARTNER_TYPE = "partner_type";

    /**
     * Id used as the partner_entity_id filter in the episode query.
     */
    private long partnerEntityId;
    private final String partnerType;
    /**
     * Looked up once from partnerType and may be null when the type is unknown; getMapForMoviePage
     * checks for that.
     */
    private final PartnerPlayer partnerPlayer;
    /**
     * Cache of the processed episode list, filled at most once per instance by getPartnerEpisodes.
     */
    private ValueHolder<List<Map<String, Object>>> partnerEpisodes = new ValueHolder<>();

    public ZonaPartnerEntitySearchResult(String id,
                                         Map<String, String> ruTitles, Map<String, String> enTitles,
                                         String movie_type, String posterUrl, String description, String rating,
                                         Integer raters,
                                         String duration, List<String> uniqueGenreList,
                                         List<Map<String, Object>> actorsList, List<Map<String, Object>> directorsList,
                                         boolean episodes_linked, boolean episodes_linked_with_timecodes, boolean isTrailer, Integer episodes, Integer seasons,
                                         Integer commentsCount,
                                         String ruOnlineTrailerLink, String enOnlineTrailerLink, String ruOnlineMovieLink, String enOnlineMovieLink,
                                         Long globalUpdRank,
                                         Date lastModified, Date activuTimeFrom, Date activeTimeTo, int activeTimeDayOfWeek, Integer seasonsPlaned,boolean tv_show,
                                         long partnerEntityId, String partnerType) {
        super(id,
                ruTitles, enTitles,
                movie_type, posterUrl, description, rating, raters,
                duration, uniqueGenreList,
                actorsList, directorsList,
                episodes_linked,episodes_linked_with_timecodes, isTrailer, episodes, seasons,
                commentsCount,
                ruOnlineTrailerLink, enOnlineTrailerLink, ruOnlineMovieLink, enOnlineMovieLink,
                globalUpdRank,
                lastModified, activuTimeFrom, activeTimeTo, activeTimeDayOfWeek, seasonsPlaned,tv_show
        );
        this.partnerEntityId = partnerEntityId;
        this.partnerType = partnerType;
        this.partnerPlayer = PartnerPlayerProvider.getInstance().get(partnerType);
    }

    /**
     * Reads the partner fields from the same map the base class is built from, under the keys that
     * toJSONMap and the Solr fields use.
     */
    public ZonaPartnerEntitySearchResult(Map movie)
    {
        super(movie);

        partnerEntityId = ru.normevel.core.utils.Utils.getLong(movie, FIELD_PARTNER_ENTITY_ID);
        partnerType = ru.normevel.core.utils.Utils.getString(movie, FIELD_PARTNER_TYPE);

        this.partnerPlayer = PartnerPlayerProvider.getInstance().get(partnerType);
    }

    /**
     * Only the partner entity id is added; the partner type is not written back.
     */
    @Override
    public Map toJSONMap()
    {
        Map map = super.toJSONMap();

        map.put(FIELD_PARTNER_ENTITY_ID, partnerEntityId);

        return map;
    }

    /**
     * Partner results always report no torrents, whatever the base class would return.
     */
    @Override
    public List<ZonaTorrentSearchResult> getTorrents() throws ZonaSearchException {
        return Collections.emptyList();
    }

    /**
     * Appends a marker to the base status, so a base status of "X" becomes "X partner".
     */
    @Override
    protected String makeStatus() {
        String status = super.makeStatus();
        status += " partner";
        return status;
    }

    @Override
    public Map<String,Object> getMapForMoviePage(Map<String,?> params) throws ZonaSearchException {

        Map<String,Object> map = super.getMapForMoviePage(params);

        // If the download fails, the stack trace is printed and the page map is returned without
        // "partnerItems" and "partnerType"; an unknown partner type has no player and no "partnerType".
        try
        {
            map.put("partnerItems", getPartnerEpisodes());
            if (partnerPlayer != null)
            {
                map.put("partnerType", partnerPlayer.getType());
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Uses double-checked locking on the holder: the outer check skips the lock once the list is
     * cached, and the inner check stops a thread that waited on the lock from downloading again.
     * An IOException leaves the cache empty, so the next call retries.
     */
    private List<Map<String,Object>> getPartnerEpisodes() throws IOException
    {
        if (partnerEpisodes.isNull())
        {
            synchronized (partnerEpisodes)
            {
                if (partnerEpisodes.isNull())
                {
                    List<Map<String,Object>> episodesList = downloadPartnerEpisodes(partnerEntityId);

                    // Fetched once per fill, so every episode in the list is judged against the
                    // same location.
                    GeoInfo geo = PartnerPlayerProvider.getInstance().getGeoInfo();

                    //заполним данные о сезонах и эпизодах
                    for(Map<String, Object> episode : episodesList)
                    {
                        String rulesStr = ru.normevel.core.utils.Utils.getString(episode,"geo_rules", "");
                        // A missing location means every episode is marked not allowed; otherwise
                        // the string rules are replaced by a boolean saying whether the viewer's
                        // country is in the set.
                        boolean allowed = geo != null && IdSet.createString(rulesStr).isContains(geo.getCountry());
                        episode.put("geo_rules", allowed);

                        // The "episode" field is split into season and episode numbers, and the
                        // episode part overwrites the original value.
                        PairValue seasonEpisode = EpisodeInfo.parseEpisodeNum(ru.normevel.core.utils.Utils.getString(episode,EPISODE));

                        episode.put(SEASON, seasonEpisode.getFirstValue());
                        episode.put(EPISODE, seasonEpisode.getSecondValue());
                        // The id is copied as a long under the page key and the Solr key is
                        // removed, so each episode map ends with only the renamed key.
                        episode.put(EPISODEID, ru.normevel.core.utils.Utils.getLong(episode, EPISODE_ID));

                        episode.remove(EPISODE_ID);
                    }
                    partnerEpisodes.setValue(episodesList);
                }
            }
        }

        return partnerEpisodes.getValue();
    }

    private static final String EPISODEID = "episodeId";
    private static final String SEASON = "season";
    private static final String EPISODE_ID = "episode_id";
    private static final String EPISODE = "episode";

    /**
     * Builds a Solr select URL that filters by partner entity id, returns JSON with only the
     * episode, episode_id, cover and geo_rules fields, and asks for Integer.MAX_VALUE rows so all
     * matches arrive in one response.
     */
    public static List<Map<String,Object>> downloadPartnerEpisodes(Long partnerEntityId) throws IOException
    {
        final String partnerEpisodesUrl = Variable.SEARCH_PARTNER_HOST + "/solr/partner_episode/select/?q=partner_entity_id:" + partnerEntityId +
                "&version=2.2&wt=json&fl=" + EPISODE + "," + EPISODE_ID + ",cover,geo_rules&start=0&rows=" + Integer.MAX_VALUE;

        final String responseStr = FileDownload.downloadUrl(partnerEpisodesUrl, ru.normevel.core.utils.Utils.UTF_8_CHARSET);

        return SolrUtils.parseSolrResponseToList(responseStr);
    }

    /**
     * Resolves the player for the given type on each call; an unknown type raises a plain
     * Exception instead of returning null.
     */
    public static String getPartnerPlayerCode(String partnerType, long episodeId, Object mobileAuth) throws Exception {
        PartnerPlayer player = PartnerPlayerProvider.getInstance().get(partnerType);

        if (player == null) throw new Exception("Can't play episode");
        return player.getPlayerCode(episodeId, mobileAuth);
    }

    @Override
    public String updateEpisodesLinked() {
        // The update runs while holding the instance lock; if the provider throws, the trace is
        // printed and the current field value is returned unchanged.
        synchronized (this) {
            try {
                this.episodes_linked = ZonaSearchProvider.updateEpisodesLinked(getId(), true);
            } catch (ZonaSearchException e) {
                e.printStackTrace();
            }
            return this.episodes_linked;
        }
    }
}
