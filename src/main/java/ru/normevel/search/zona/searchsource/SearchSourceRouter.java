package ru.normevel.search.zona.searchsource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

/**
 * Builds the URLs of the search index: the Solr cores "entity" (films and series), "torrent" and
 * "ofday" (the movie of the day; the core is absent, and Solr answers 404, when there is none) on
 * the host "search." + ZONA_RU, or on the local index (LOCAL_SEARCH_HOST) once the program has set it
 * up, and the images of the site. Templates are String.format patterns, as their callers fill them.
 */
public class SearchSourceRouter {
    private static final SearchSourceRouter INSTANCE = new SearchSourceRouter();

    private static final IValueProvider<String> SEARCH_HOST = ComplexVariable.create("http://search.", Variable.ZONA_RU);
    private static final IValueProvider<String> IMAGE_HOST = ComplexVariable.create("http://img.", Variable.ZONA_RU);
    private static final String SELECT = "/select/?version=2.2&wt=json";
    private static final int ALL_ROWS = Integer.MAX_VALUE;

    private ISolrPluginLoader solrPluginLoader;
    private IDataReceiver<ISolrPluginLoader.LoadInfo> loadListener;
    private volatile boolean loading;
    private volatile boolean local;

    public static SearchSourceRouter getInstance() {
        return INSTANCE;
    }

    private static String searchHost() {
        return (INSTANCE.local ? Variable.LOCAL_SEARCH_HOST : SEARCH_HOST).getValue();
    }

    private static String core(String name) {
        return searchHost() + "/solr/" + name + SELECT;
    }

    /**
     * The loader of the local index's plugin, and who gets its progress.
     */
    public void setSolrPluginLoader(ISolrPluginLoader loader, IDataReceiver<ISolrPluginLoader.LoadInfo> listener) {
        solrPluginLoader = loader;
        loadListener = listener;
    }

    /**
     * Searches go to the local index from now on; a load in progress has ended.
     */
    public void useLocalIndex() {
        local = true;
        loading = false;
    }

    public void loadSolrPlugin() {
        loading = true;
        solrPluginLoader.load(new IDataReceiver<ISolrPluginLoader.LoadInfo>() {
            @Override
            public void onReceive(ISolrPluginLoader.LoadInfo info) {
                loading = loading && info.error == null;
                loadListener.onReceive(info);
            }
        });
    }

    public ISolrPluginLoader.LoadInfo getLoadInfo() {
        return solrPluginLoader.getLoadInfo();
    }

    /**
     * A load was started and has neither failed nor ended in the local index.
     */
    public boolean isInProgress() {
        return loading;
    }

    public void cancel() {
        loading = false;
        solrPluginLoader.cancel();
    }

    private static String torrentUrl(String query, int rows) {
        return core("torrent") + "&q=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&start=0&rows=" + rows + "&fl="
                + Utils.collectionToString(ZonaSearchProvider.FIELDS_FOR_TORRRENT, ",");
    }

    /**
     * Entities: (encoded q, start, rows); callers may append sort and fl.
     */
    public String getSearchEntityUrl() {
        return core("entity") + "&q=%s&start=%d&rows=%d";
    }

    /**
     * Entities with every field, all rows: (encoded q).
     */
    public String getSearchEntityForChanges() {
        return core("entity") + "&q=%s&start=0&rows=" + ALL_ROWS;
    }

    /**
     * Torrents, all rows: (encoded q, fl).
     */
    public String getSearchTorrentUrl() {
        return core("torrent") + "&q=%s&fl=%s&start=0&rows=" + ALL_ROWS;
    }

    /**
     * One torrent by its id, or else by its hash.
     */
    public String getSearchTorrentUrl(String id, String hash) {
        return torrentUrl(id != null ? "id:" + id : "hash:" + hash, 1);
    }

    /**
     * The torrents of the given hashes.
     */
    public String getSearchTorrentUrl(List<String> hashes) {
        return torrentUrl("hash:(" + Utils.collectionToString(hashes, " OR ") + ")", hashes.size());
    }

    /**
     * Every torrent of an entity that the current index version holds.
     */
    public String getSearchTorrentListUrl(String entityId) {
        return torrentUrl("(kinopoisk_id:" + entityId + ")AND(indexed:[1 TO " + ZonaSearchProvider.INDEX_VERSION + "])",
                ALL_ROWS);
    }

    /**
     * (movie id, date of the notification).
     */
    public String getMovieNotificationUrl() {
        return SEARCH_HOST.getValue() + "/notify/?movieId=%s&date=%s";
    }

    /**
     * (core name "ofday").
     */
    public String getMovieOfTheDayUrl() {
        return searchHost() + "/solr/%s" + SELECT + "&q=*:*&start=0&rows=1";
    }

    public String makePreviewUrl(int id, boolean big) {
        return IMAGE_HOST.getValue() + "/preview/" + (big ? "big/" : "") + id + ".jpg";
    }

    public String makeActorPhotoUrl(long id) {
        return IMAGE_HOST.getValue() + "/actor/" + id + ".jpg";
    }
}
