/*
 * Runs one query across a fixed list of search providers, one thread per provider, and sends
 * results to a listener split by search type. The static initializer maps search groups to search
 * types and builds the reverse map from type to group. It drops every provider whose
 * underscore-separated types share no entry with that map, then makes a copy of the groups without
 * "download". doSearch builds one parameter map for each type that passes the optional group and
 * type filters. It starts a thread for each provider that has at least one such map and calls
 * starting before the threads run and finished after all of them have been joined.
 */
package ru.normevel.search.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.normevel.broadcast.BroadcastSearchProvider;
import ru.normevel.core.tools.ClassHelper;
import ru.normevel.core.utils.IRunnableWithException;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.episode.EpisodeSearchProvider;
import ru.normevel.radio.RadioSearchProvider;
import ru.normevel.search.ISearchProvider;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.type.BroadcastDataProvider;
import ru.normevel.search.zona.type.RadioDataProvider;
import ru.normevel.search.zona.type.TVDataProvider;
import ru.normevel.tv.TVSearchProvider;
import ru.normevel.vkontakte.VkontakteAudioSearchProvider;

public class SearchProviderHelper {

    /**
     * Used only by getEpisodeList; it is not part of PROVIDERS and is never run by doSearch.
     */
    private static final EpisodeSearchProvider EPISODE_SEARCH_PROVIDER = new EpisodeSearchProvider();

    /**
     * A mutable copy, because the static initializer removes entries from it; its order is the
     * order in which doSearch creates and starts the threads.
     */
    private static List<ISearchProvider> PROVIDERS = new ArrayList<ISearchProvider>(Arrays.asList(ZonaSearchProvider.getInstance(),
                    new VkontakteAudioSearchProvider(), new BroadcastSearchProvider(BroadcastDataProvider.PARSER),
                    new TVSearchProvider(TVDataProvider.PARSER), new RadioSearchProvider(RadioDataProvider.PARSER)));

    private static final int MAX_LENGTH = Integer.MAX_VALUE;

    private static int SEARCH_INDEX = 0;

    /**
     * Группы поиска и входящие в них типы поиска.
     */
    public static LinkedHashMap<String, LinkedHashSet<String>> SEARCH_GROUPS = new LinkedHashMap<String, LinkedHashSet<String>>();
    /**
     * putAll copies references, so both maps share the same set instances and a change to a set
     * through one map shows in the other.
     */
    public static LinkedHashMap<String, LinkedHashSet<String>> SEARCH_GROUPS_WD = new LinkedHashMap<String, LinkedHashSet<String>>();

    /**
     * Reverse map from type to group, for example "movie" to "video"; a type listed under two
     * groups would keep the group that is put last.
     */
    public static Map<String, String> SEARCH_TYPES = new HashMap<String, String>();

    static {
        SEARCH_GROUPS.put("download", new LinkedHashSet<String>(Arrays.asList("download")));
        SEARCH_GROUPS.put("sport", new LinkedHashSet<String>(Arrays.asList("sport")));
        SEARCH_GROUPS.put("music", new LinkedHashSet<String>(Arrays.asList("music")));
        SEARCH_GROUPS.put("video", new LinkedHashSet<String>(Arrays.asList("video", "movie", "episode")));
        SEARCH_GROUPS.put("tv", new LinkedHashSet<String>(Arrays.asList("tv")));
        SEARCH_GROUPS.put("radio", new LinkedHashSet<String>(Arrays.asList("radio")));

        for (Map.Entry<String, LinkedHashSet<String>> e : SEARCH_GROUPS.entrySet()) {
            String groupName = e.getKey();
            for (String searchType : e.getValue()) {
                SEARCH_TYPES.put(searchType, groupName);
            }
        }

        // удаляем провайдеры, которые не реализуют заданные группы поиска
        for (Iterator<ISearchProvider> iterator = PROVIDERS.iterator(); iterator.hasNext();) {
            ISearchProvider provider = iterator.next();

            boolean valid = false;

            // A provider type such as "video_movie" splits into "video" and "movie"; one known
            // part is enough to keep the provider.
            String[] searchTypes = provider.getSearchType().split("_");

            for (String s : searchTypes) {
                if (SEARCH_TYPES.containsKey(s)) {
                    valid = true;
                    break;
                }
            }

            if (valid == false) {
                iterator.remove();
            }
        }

        // группы поиска без download
        SEARCH_GROUPS_WD.putAll(SEARCH_GROUPS);
        // This runs after putAll, so only the copy lacks "download" and SEARCH_GROUPS still has
        // it.
        SEARCH_GROUPS_WD.remove("download");
    }

    /**
     * Provide search by params. It give possibility to search only by one (or
     * more) of allowed (in excluded) <code>groups</code> and <code>types</code>
     * 
     * @param params that holds QUERY field
     * @param allowedGroups optional allowed search groups for search.
     *            <code>null</code> means all
     * @param allowedTypes optional allowed search types for search.
     *            <code>null</code> means all
     * @param searchKey value for distinguish results in listener
     * @param pageKey value for distinguish results in listener
     * @param listener implementation which receives search results
     * @param loginInfoHolder is mutable holder for future login information
     */
    public static void doSearch(final Map<String, String> params,
                    final Set<String> allowedGroups, final Set<String> allowedTypes,
                    String searchKey, String pageKey, final ISearchResultListener listener,
                    final ValueHolder<Map<String, Object>> loginInfoHolder) {

        // A provider gets one entry per allowed type, so a provider with two allowed types appears
        // twice.
        final List<String> providerNames = new ArrayList<String>();
        final Iterator<ISearchProvider> iterator = PROVIDERS.iterator();
        List<Thread> threads = new ArrayList<Thread>();

        SEARCH_INDEX++;

        while (iterator.hasNext()) {

            final ISearchProvider provider = iterator.next();

            String[] searchTypes = provider.getSearchType().split("_");

            // Indices match searchTypes. A type that the filters below exclude keeps a null map, so
            // dispatch and error reporting skip it.
            final Map<String, String>[] paramMaps = new Map[searchTypes.length];

            boolean valid = false;

            for (int i = 0; i < paramMaps.length; i++) {

                final String searchType = searchTypes[i];

                // An unknown type maps to a null group; it fails any non-null allowedGroups
                // filter, but with allowedGroups null it is dispatched with SEARCHGROUP null.
                final String searchGroup = SEARCH_TYPES.get(searchType);
                final String providerName = provider.getName();

                Map<String, String> paramMap = new HashMap<String, String>();

                paramMap.put("PROVIDERNAME", providerName);
                paramMap.put("QUERY", params.get("QUERY"));
                paramMap.put("SEARCHKEY", searchKey);
                paramMap.put("SEARCHTYPE", searchType);
                paramMap.put("SEARCHGROUP", searchGroup);
                paramMap.put("PAGE_KEY", pageKey);

                // все опциональные условия в пределах поиска
                // удовлетворены
                if (allowedGroups != null && !allowedGroups.contains(searchGroup)) {
                    continue;
                }
                if (allowedTypes != null && !allowedTypes.contains(searchType)) {
                    continue;
                }

                paramMaps[i] = paramMap;

                providerNames.add(providerName);

                valid = true;
            }

            // A provider with no allowed type gets no thread and no listener calls at all.
            if (valid) {

                final IRunnableWithException<Exception> runnable = new IRunnableWithException<Exception>() {
                    public void run() throws ZonaSearchException {

                        // The provider receives the caller's original params, not the per-type
                        // maps, and a disabled provider produces an empty result instead of being
                        // searched.
                        SearchResults results = provider.isEnabled() ? provider.search(params) : SearchResults.emptyResult();

                        // notify listener with actual result for current search
                        if (listener != null && results != null) {

                            // рассортируем результаты по SEARCHTYPE
                            Map<String, List<SearchResult>> map = new HashMap<String, List<SearchResult>>();

                            // With several types, each result is filed under its own search type.
                            // Results whose type is not one of the provider's allowed types are dropped,
                            // and types with no results get no callback.
                            if (paramMaps.length > 1) {

                                // находим все значения SEARCHTYPE
                                Set<String> values = new HashSet<String>();
                                for (Map<String, String> paramMap : paramMaps) {
                                    if (paramMap != null) {
                                        values.add(paramMap.get("SEARCHTYPE"));
                                    }
                                }

                                for (SearchResult r : results) {
                                    String searchType = r.getSearchType();
                                    if (values.contains(searchType)) {
                                        List<SearchResult> result = map.get(searchType);
                                        if (result == null) {
                                            map.put(searchType, result = new ArrayList<SearchResult>());
                                        }
                                        result.add(r);
                                    }
                                }

                            } else {
                                // With one type the only slot must be non-null because valid was
                                // set, and every result goes to that type without checking the
                                // result's own type, so an empty result still produces one
                                // callback.
                                map.put(paramMaps[0].get("SEARCHTYPE"), results.getResults());
                            }

                            // разошлём результаты по SEARCHTYPE
                            for (Map<String, String> paramMap : paramMaps) {
                                // The loop walks paramMaps in the provider's type order and skips
                                // filtered slots.
                                List<SearchResult> result = paramMap != null ? map.get(paramMap.get("SEARCHTYPE")) : null;
                                if (result != null) {
                                    listener.resultsReceived(paramMap, new SearchResults(result, result.size()));
                                }
                            }
                        }
                    }
                };

                // The thread name is the class name from ClassHelper plus ".search", so each
                // provider's thread can be told apart.
                String searchThreadName = ClassHelper.getClassName(provider.getClass()) + "." + "search";

                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The runnable runs through the provider's wrapLogin together with the
                            // shared loginInfoHolder.
                            provider.wrapLogin(runnable, params, loginInfoHolder).run();
                        }
                        catch (Exception e) {

                            // One failure, whether from login or from search, is reported once for
                            // each allowed type of that provider.
                            if (listener != null) {
                                for (Map<String, String> paramMap : paramMaps) {
                                    if (paramMap != null) {
                                        listener.errorOccurred(paramMap, e);
                                    }
                                }
                            }
                        }
                    }
                }, searchThreadName);

                threads.add(t);
            }
        }

        // Called before any thread starts, so the listener receives the full providerNames list
        // before any results arrive.
        listener.starting(searchKey, providerNames);

        for (Thread t : threads) {
            t.start();
        }
        for (Thread t : threads) {
            try {
                // An interrupt is printed and the loop goes on to join the next thread.
                t.join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached after every thread has been joined, so it follows all resultsReceived and
        // errorOccurred calls unless a join was interrupted.
        listener.finished(searchKey);
    }

    public static SearchResults getEpisodeList(String url) throws ZonaSearchException {
        // The episode provider reads the URL from the QUERY key of a one-entry map.
        Map<String, String> searchQuery = new HashMap<String, String>(1);
        searchQuery.put("QUERY", url);
        return EPISODE_SEARCH_PROVIDER.search(searchQuery);
    }

    public static Map<String, Object> createMap(String name, Object value) {
        // Returns a mutable map with exactly one entry.
        Map<String, Object> map = new HashMap<String, Object>(1);
        map.put(name, value);
        return map;
    }

    public static String getSearchType(SearchResult result) {
        // Returns the group, not the type: a result of type "movie" gives "video", and an unknown
        // type gives null.
        return SEARCH_TYPES.get(result.getSearchType());
    }

    public static Set<String> getTypesByGroup(String groupName) {
        LinkedHashSet<String> set = SEARCH_GROUPS.get(groupName);
        // A known group returns the live set from SEARCH_GROUPS, so changes to it alter the
        // groups; an unknown group returns an immutable empty set.
        return set == null ? Collections.<String> emptySet() : set;
    }

    public static String getShortString(String txt) {
        // No string is longer than Integer.MAX_VALUE, so txt comes back unchanged; a smaller limit
        // would cut it and append "...". A null txt throws NullPointerException.
        return txt.length() > MAX_LENGTH ? txt.substring(0, MAX_LENGTH) + "..." : txt;
    }
}
