/*
 * Handles the browser's "top" messages and fills the top pages with search results, page by page.
 * The "open" operation goes to the current ITopState, while filter changes clear the cache, apply
 * the filters through ZonaSearchProvider and rerun the first-page search. searchEntity and the
 * asynchronous topResultListener both turn SearchResult objects into maps for the page and record
 * them in the static TOP_RESULTS cache, keyed by id, which getSearchResult reads back. Music
 * results go to the music page with a descriptor of the top type, and every other group goes to
 * the top page with its filter state and total. Static helpers format broadcast dates and TV
 * program guides per UI language, using shared formatters that are locked while in use.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.SearchListener;
import com.galderia.azureus.ui.html.zona.Splash;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.DefaultTopState;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.ITopState;
import com.galderia.azureus.ui.swt.browser.musicqueue.SearchPageStrategy;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.broadcast.BroadcastSearchResult;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.helper.ISearchResultListener;
import ru.normevel.search.zona.Utils;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.type.EntityType;
import ru.normevel.search.zona.type.SearchParams;
import ru.normevel.tv.TVSearchResult;
import ru.normevel.vkontakte.VkontakteAudioResult;
import ru.normevel.vkontakte.VkontakteSearchException;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.services.VkontakteLoginProvider;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.variables.ActualTime;

public class TopListener extends AbstractBrowserMessageListener {
    private static final String LISTENER_ID = "top";
    
    /**
     * Static, so one cache is shared by every instance and by the static helpers. It is cleared
     * when step 0 is opened and when filters change, so each fresh list starts empty; it is a
     * concurrent map because searches can report results from other threads.
     */
    private static final Map<String, SearchResult> TOP_RESULTS = new ConcurrentHashMap<String, SearchResult>();
    
    private ITopState state;
    
    /**
     * Per-instance flag that makes open read the "advanced-top" setting only on its first call.
     */
    private boolean firstTop = true;
    
    /**
     * Holds the most recently constructed listener; getInstance returns null until the constructor
     * has run once.
     */
    private static TopListener INSTANCE;
    
    public static TopListener getInstance() {
        return INSTANCE;
    }

    public TopListener() {
        super(LISTENER_ID);
        INSTANCE = this;
        // setState also calls activate, so the default state is activated as soon as the listener
        // is built.
        setState( DefaultTopState.getInstance());
    }

    /**
     * Receives asynchronous search callbacks for the top page; only resultsReceived and
     * errorOccurred do any work.
     */
    private ISearchResultListener topResultListener = new ISearchResultListener() {
        @SuppressWarnings("rawtypes")
        @Override
        public void starting( String searchGroup, List<String> enginesQueryStarting ) {
        }
        
        @Override
        public void resultsReceived( Map<String, String> params, SearchResults results ) {
            SearchListener.setLastQueryType( LISTENER_ID);

            String searchGroup = params.get( "SEARCHGROUP" );
            String searchString = params.get("SEARCHKEY" );
            String step = params.get( "step" );
            
            // A missing step means page 0; a non-numeric value makes parseInt throw
            // NumberFormatException.
            int stepId = step != null ? Integer.parseInt( step ) : 0;
            
            List<Map<String, Object>> resultMap = new ArrayList<Map<String,Object>>();
        
            List<String> ids = new ArrayList<String>();
            for (SearchResult searchResult : results){
                String id = searchResult.getId();
                
                // For ids not cached yet, the play-only flag is cleared on the incoming object,
                // before it may be swapped for another list's copy below.
                if ( !TOP_RESULTS.containsKey( id ) )
                    searchResult.setPlayOnly( null );
                
                // If OpenMyPageListener already holds a result with this id, that object is used
                // from here on, so the status update and the cache entry refer to the same
                // instance.
                SearchResult itemFromOtherList = OpenMyPageListener.getSearchResult( id );
                if ( itemFromOtherList != null)
                    searchResult = itemFromOtherList;
                
                DownloadManager.instance().updateSearchResultStatus(searchResult);
                
                // Only ids not yet cached reach the page, so an item repeated on a later step is
                // not sent twice. It is still counted in the music id list below.
                if ( !TOP_RESULTS.containsKey( id ) ){
                    
                    if ( !DownloadManager.instance().hasDownload(id ))
                        searchResult.setPlayOnly( null );
                    
                    Map<String,Object> map = new HashMap<String, Object>(searchResult.toMap());
                    if ( searchResult.isHidden() ){
                        // Hidden results get " added" appended to their status, so a status "x" is
                        // sent as "x added".
                        map.put("status", map.get("status") + " added" );
                    }
                    if ( searchResult instanceof ZonaEntitySearchResult ){

                        Map<String, String> internationalTitle = Utils.getInternationalizedTitle( ( ZonaEntitySearchResult )searchResult , false);
                        if ( !internationalTitle.isEmpty() ){
                            // The title is replaced by a JSON map of language to title, but only
                            // when some translated title exists.
                            map.put("title", JSON.toString(internationalTitle));
                        }
                        
                        int quality = ( ( ZonaEntitySearchResult )searchResult ).getQuality();
                        map.put("quality", String.valueOf( quality));
                    }
                    resultMap.add(map);
                    // Caching here is what makes the containsKey check above skip this id in later
                    // batches.
                    TOP_RESULTS.put( searchResult.getId(), searchResult );
                }

                if ( searchResult.isMusic() ){
                    ids.add( searchResult.getId() );
                }
                
            }
            
            if ( "music".equals( searchGroup ) ){
                // Passes the ids of every music item in this batch to the music queue strategy,
                // whether or not the item was new.
                SearchPageStrategy.INSTANCE.setIdList( ids );
            }

            if ( context != null ){
                // The page is opened only while a browser context is set.
                BrowserFunctionInvoker.openTopPage(searchGroup, resultMap, stepId, searchString, Collections.<String,String>emptyMap(), results.getTotal());
            }
        }
        
        @Override
        public void errorOccurred( Map<String, String> params, Exception exception ) {
            String searchGroup = params.get( "SEARCHGROUP" );
            String searchString = params.get("SEARCHKEY" );
            String step = params.get( "step" );
            int stepId = step != null ? Integer.parseInt( step ) : 0;
            // On failure the top page is still opened, with an empty list and a total of 0; the
            // request's step and search key are kept.
            if (context!=null) BrowserFunctionInvoker.openTopPage(searchGroup, new ArrayList<Map<String,Object>>(0), stepId, searchString, Collections.<String,String>emptyMap(), 0);
            exception.printStackTrace();
        }
        
        @SuppressWarnings("rawtypes")
        @Override
        public void finished( String searchGroup ) {
        }
    };

    /**
     * Reads pageKey and the group ("type") once, then dispatches on the operation id. Every
     * exception from the three branches ends in the catch below.
     */
    @Override
    public void handleMessage(final BrowserMessage message) {
        
        String operationId = message.getOperationId();
        
        Map decodedMap = message.getDecodedMap();
        
        Long pageKey = ru.normevel.core.utils.Utils.getLong(decodedMap, "pageKey");
        String searchGroup = (String) decodedMap.get("type");
        
        try {
            
            if ( "open".equals(operationId) ){
                state.open(searchGroup, message);
                
            } else if ( "setFilter".equals(operationId) ){
                // A new filter means a new result set, so cached ids from the old list must not
                // suppress the new items.
                TOP_RESULTS.clear();
                
                String filter = (String) decodedMap.get("filter");
                String value = (String) decodedMap.get("value");
                String searchKey = ru.normevel.core.utils.Utils.getString(decodedMap, "key");
                boolean preview = ru.normevel.core.utils.Utils.getBool(decodedMap, "preview");
                
                // With preview set, searchEntity asks for 0 items and returns only the total,
                // which lets the page show a count before the filter is committed.
                ZonaSearchProvider.selectFilter(searchGroup, filter, value, preview);
                
                int total = searchEntity(pageKey, searchGroup, 0, preview, Collections.<String, Object>emptyMap());

                BrowserFunctionInvoker.setFilterQuickSearch( total, pageKey);
                
            } else if ( "setAllFilters".equals(operationId) ){
                TOP_RESULTS.clear();
                
                // Each value must be a String; any other type throws ClassCastException, which the
                // catch below handles.
                Map<String, Object> map = (Map<String, Object>) decodedMap.get("values");
                
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // Each filter is applied without preview, and one full first-page search then
                    // runs for the combined filters.
                    ZonaSearchProvider.selectFilter(searchGroup, entry.getKey(), (String)entry.getValue(), false);
                }
                
                int total = searchEntity(pageKey, searchGroup, 0, false, Collections.<String,Object>emptyMap());

                BrowserFunctionInvoker.setFilterQuickSearch( total, pageKey);
            }
            
        } catch (Exception e) {
            // Hides the splash, then shows a localized message for ZonaSearchException or the raw
            // message otherwise. The music group gets no error dialog, because its denied-access
            // case has already opened the music page inside searchEntity.
            Splash.hide();
            String errorMessage = e instanceof ZonaSearchException ? MessageText.getString("Common.error.ZonaSearch") : e.getMessage();
            e.printStackTrace();
            if ( !EntityType.MUSIC.getId().equals( searchGroup ) )
                BrowserFunctionInvoker.showError(errorMessage);
        }
        
    }
    
    public void open(BrowserMessage message) throws Exception {
        // Only the first open of this instance reads the setting, and it is forwarded only when
        // true.
        if (firstTop) {
            boolean advancedTop = COConfigurationManager.getBooleanParameter( "advanced-top");
            
            if (advancedTop) BrowserFunctionInvoker.setTopPageWithManyPictures(advancedTop);
            
            firstTop = false;
        }
        
        Map decodedMap = message.getDecodedMap();
        
        Long pageKey = ru.normevel.core.utils.Utils.getLong(decodedMap, "pageKey");
        String searchGroup = (String) decodedMap.get("type");
        // "step" must be present and numeric, otherwise this throws; the catch in handleMessage
        // then reports the error.
        int step = ((Number) decodedMap.get("step")).intValue();

        if (step == 0){
            // Step 0 starts a new list, so the cache is emptied before the first page is loaded.
            TOP_RESULTS.clear();
        }
        
        // The whole decoded message is passed on so the music branch can read topType, onlyEng,
        // friendId and genreId from it.
        searchEntity(pageKey, searchGroup, step, false, decodedMap);
    }
    
    public ISearchResultListener getTopResultListener() {
        return topResultListener;
    }

    /**
     * Each assignment activates the new state straight away; the previous state gets no further
     * call here.
     */
    public void setState(ITopState value) {
        state = value;
        state.activate();
    }

    /**
     * Fetches a single page of up to 60 items at offset 0, without the adult and hide flags that
     * searchEntity sets. The LinkedHashMap keeps the provider's order; a repeated id keeps its
     * first position but holds the later item.
     */
    public static Map<String, SearchResult> getBroadcastTop( EntityType entity) throws Exception {
        
        Map<String, String> map = new HashMap<>();
        
        int max = 60;
        int offset = 0;

        map.put("MAX", String.valueOf( max));
        map.put("OFFSET", String.valueOf( offset));
        
        SearchParams params = SearchParams.newInstance( map, SettingsListener.getPreferredLanguagesList(), 
                SettingsListener.getPreferredSubtitlesList(), SettingsListener.isNeedFilterPreferredLanguages());

        Map<String, SearchResult> result = new LinkedHashMap<String, SearchResult>();
        for (SearchResult item : ZonaSearchProvider.searchEntity(params, entity.getId()) ){
        	result.put( item.getId(), item);
        	// Also caches each item so getSearchResult can find broadcast items by id later.
        	TOP_RESULTS.put( item.getId(), item);
        }
        
        return result;
    }
    
    private static class SearchEntityParam {
        Long pageKey;
        String searchGroup;
        int step;
        boolean preview;
        Map<String, Object> map;
        
        public SearchEntityParam(Long inPageKey, String inSearchGroup, int inStep, boolean inPreview, Map<String, Object> inMap) {
            pageKey = inPageKey;
            searchGroup = inSearchGroup;
            step = inStep;
            preview = inPreview;
            map = inMap;
        }
    }

    /**
     * Paging uses 60 items per step, so step 2 asks for OFFSET 120 and MAX 60; preview asks for
     * MAX 0 and returns after the search. The return value is the provider's total, which
     * handleMessage forwards to the filter quick search.
     */
    private static int searchEntity(Long inPageKey, String inSearchGroup, int inStep, boolean inPreview, Map<String, Object> inMap) throws Exception {
        Map<String, String> param = new HashMap<>();
        
        // The family filter turned on means adult content is excluded, so the flag is inverted.
        boolean adult = !COConfigurationManager.getBooleanParameter( "family-filter");
        
        param.put("adult", String.valueOf( adult));
        param.put("hideAbuse", String.valueOf( true));
        param.put("hideUnavailable", String.valueOf( true));
        
        param.put("MAX", String.valueOf( inPreview ? 0 : 60));
        param.put("OFFSET", String.valueOf( inStep * 60));
        param.put("preview", String.valueOf(inPreview));
        
        if ( EntityType.MUSIC.getId().equals( inSearchGroup ) ){
            // Music searches need the VK access token plus the top selection keys; the other
            // groups ignore inMap.
            param.put("access_token", VkontakteLoginProvider.getAccessToken());
            
            param.put("topType", ru.normevel.core.utils.Utils.getString(inMap, "topType"));
            param.put("onlyEng", ru.normevel.core.utils.Utils.getString(inMap, "onlyEng"));
            param.put("friendId", ru.normevel.core.utils.Utils.getString(inMap, "friendId"));
            param.put("genreId", ru.normevel.core.utils.Utils.getString(inMap, "genreId"));
        }
        
        SearchParams params = SearchParams.newInstance( param, SettingsListener.getPreferredLanguagesList(), 
                SettingsListener.getPreferredSubtitlesList(), SettingsListener.isNeedFilterPreferredLanguages());
        
        SearchResults searchResults = null;
        
        try {
            
            searchResults = ZonaSearchProvider.searchEntity(params, inSearchGroup);
            
        } catch (VkontakteSearchException e) {
            
            // Доступ к аудио друга запрещён - открыть страницу с пометкой forbidden
            if ( e.getMessage().endsWith("Access to users audio is denied")) {
                
                String type = ru.normevel.core.utils.Utils.getString(param, "topType");
                
                if ("friends".equals(type)) {
                    
                    Map<String, Object> top = new HashMap<>();
                    top.put("top", type);
                    
                    String friend = ru.normevel.core.utils.Utils.getString(param, "friendId");
                    top.put("friendId", friend);
                    Map<String, Object> friendMap = VkontakteListener.getFriendMap(friend);
                    if (friendMap != null) {
                        top.put( "friendName", ru.normevel.core.utils.Utils.getString(friendMap, "name"));
                    }
                    top.put("forbidden", true);

                    BrowserFunctionInvoker.openMusicPage("{}", String.valueOf( inPageKey), VkontakteLoginProvider.isAuthorized(), JSON.toString(top));
                }
                
            }
            
            // Rethrown in every case, so the caller's catch still runs after the forbidden page
            // has been shown.
            throw e;
        }
        
        // Preview searches send nothing to the page and do not touch the cache.
        if (inPreview) return searchResults.getTotal();

        List<Map<String, Object>> resultMap = new ArrayList<>();
        
        List<String> ids = new ArrayList<>();
        
        // Unlike topResultListener, this loop does not skip ids that are already cached; each kept
        // item is sent and recorded again.
        for (SearchResult searchResult : searchResults) {
            DownloadManager.instance().updateSearchResultStatus(searchResult);
            
            Map<String,Object> map = new HashMap<>(searchResult.toMap());
            
            Map<String, String> nameMap = new HashMap<>();
            
            
            if ( searchResult instanceof ZonaEntitySearchResult ){
                
                nameMap = Utils.getInternationalizedTitle((ZonaEntitySearchResult) searchResult, false);
                
                String rating = ru.normevel.core.utils.Utils.getString(map, "rating");
                // The raw rating string is replaced by its formatted form for display.
                map.put("rating", Utils.formatRating(rating));
                
                int quality = ((ZonaEntitySearchResult)searchResult).getQuality();
                map.put("quality", String.valueOf(quality));
                
            } else if ( searchResult instanceof TVSearchResult ){

                // TV items get their program guide added under "guide".
                addProgramList(searchResult, map);
                
            } else if ( searchResult instanceof BroadcastSearchResult ){

                addDateTimeToBroadcastMap((BroadcastSearchResult) searchResult, map);
                
                // Broadcast items are titled from their name map, falling back on their plain
                // name.
                nameMap = Utils.getInternationalizedTitle( searchResult.getNameMap() , searchResult.getName() );
                
            } else if ( searchResult instanceof VkontakteAudioResult ){
                
                String name = searchResult.getName();
                String desc = searchResult.getDesc();
                
                // Audio items with an empty name or description, or whose name and description
                // together exceed 60 characters, are dropped: 35 plus 30 is 65, so that item is
                // skipped. Dropped items are not sent, cached or added to the id list.
                if ( StringHelper.isEmpty( name ) || StringHelper.isEmpty( desc ) || name.length() + desc.length() > 60){
                    continue;
                }
                
            }
            
            if ( !nameMap.isEmpty() ) map.put("title", JSON.toString( nameMap));
            
            if ( searchResult.isMusic() )
                ids.add( searchResult.getId() );
            
            // These keys are removed from every item before it is sent to the page.
            map.remove("size");

            map.remove("length");
            map.remove("archived");

            map.remove("nameMap");

            resultMap.add( map );

            addSearchResult(searchResult);
        }
        
        if ( EntityType.MUSIC.getId().equals( inSearchGroup ) ){
            SearchPageStrategy.INSTANCE.setIdList( ids );
        }
        
        
        
        // The music page receives a descriptor of the current top: its type and, for friends, the
        // friend id and the friend's name when known.
        if ( EntityType.MUSIC.getId().equals( inSearchGroup ) ){
            
            Map<String, Object> top = new HashMap<>();
            
            String type = ru.normevel.core.utils.Utils.getString(param, "topType");
            
            
            
            top.put("top", param.get( "topType"));
            
            if ("friends".equals(type)) {
                
                String friend = ru.normevel.core.utils.Utils.getString(param, "friendId");
                top.put("friendId", friend);
                Map<String, Object> friendMap = VkontakteListener.getFriendMap(friend);
                if (friendMap != null) {
                    top.put( "friendName", ru.normevel.core.utils.Utils.getString(friendMap, "name"));
                }
                
            } else if ("popular".equals(type)) {
                // For the popular top, onlyEng is sent as a boolean and genreId only when it is
                // not empty.
                top.put("onlyEng", ru.normevel.core.utils.Utils.getBool(param, "onlyEng"));
                
                String genreId = ru.normevel.core.utils.Utils.getString(param, "genreId");
                if (!StringHelper.isEmpty(genreId)) {
                    top.put("genreId", genreId);
                }
            }
            
            BrowserFunctionInvoker.openMusicPage(JSON.toString(resultMap), String.valueOf( inPageKey), VkontakteLoginProvider.isAuthorized(), JSON.toString(top));
        } else {
            // Other groups get the provider's current filter state so the page can show the active
            // filters next to the results.
            Map<String, String> filterState = ZonaSearchProvider.getFilterState(inSearchGroup);
            BrowserFunctionInvoker.openTopPage(inSearchGroup, resultMap, inStep, String.valueOf( inPageKey), filterState, searchResults.getTotal());
        }

        return searchResults.getTotal();
    }
    
    /**
     * Adds the TV item's program list under "guide" when it is non-empty. The list is copied, but
     * the program maps inside are the same objects, so fixTime's writes and the "t" entry also
     * change the item's own program maps.
     */
    public static void addProgramList( SearchResult item, Map<String, Object> map ) {
        List<Map<String, Object>> details = ((TVSearchResult)item).getProgramList();
        if ( details != null && !details.isEmpty()){
            List<Map<String, Object>> newDetails = new ArrayList<Map<String,Object>>(details);
            long now = ActualTime.getInstance().getValue();
            for (Map<String, Object> program : newDetails) {
                // The end time is normalized in place as well, even though only the begin time is
                // formatted into "t".
                fixTime( now, program, "e");
                long beginTime = fixTime( now, program, "b");
                // Always formats the start time with the time formatter for the Russian language
                // key, whatever the UI locale. The formatters are shared, so they are locked.
                synchronized (formatters) {
                    program.put("t", formatters.get(MessageText.LOCALE_RUSSIAN.getLanguage())[1].format(new Date(beginTime)));
                }
            }
            map.put("guide", newDetails);
        }
    }
    
    /**
     * Treats a time as seconds when the current time is more than 100 times larger, then rescales
     * it to milliseconds and writes it back into the map. With now = 1,000,000,000,000 and s =
     * 1,000,000,000 the ratio is 1000, so s becomes 1,000,000,000,000; a value already in
     * milliseconds gives a ratio near 1 and is kept. Zero or negative values are returned
     * unchanged, which also avoids division by zero.
     */
    private static long fixTime(long now, Map<String, Object> program, String key) {
        long s = ((Number)program.get( key)).longValue();
        if (s > 0 && (now / s) > 100) {
            s *= 1000;
            program.put( key, s);
        }
        return s;
    }
    
    /**
     * Keyed by language code: index 0 formats day and month name, index 1 formats hour and minute.
     * Locales that share a language overwrite one another, so the last one listed wins.
     */
    private static final Map<String, DateFormat[]> formatters = new HashMap<>();
    static {

        Locale[] locales = MessageText.getLocales();
        for (Locale locale : locales) {
            formatters.put(locale.getLanguage(), new DateFormat[] { new java.text.SimpleDateFormat("d MMMM", locale), new java.text.SimpleDateFormat("H:mm", locale) });
        }
    }
    
    /**
     * Local date and time with no zone, formatted in the default time zone; shared, so it is
     * locked while formatting.
     */
    private static final SimpleDateFormat addDateTimeToMap_DF = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public static void addDateTimeToBroadcastMap( BroadcastSearchResult item, Map map ) {
        addDateTimeToMap(item.getDate(), map, false);
    }
    
    /**
     * A null date leaves the map unchanged. With onlyTime set, no dates are built, so "bdate" is
     * not written, while "btime" and "bfulldate" still are.
     */
    public static void addDateTimeToMap(Date date, Map map, boolean onlyTime) {
        if (date == null) return;
        
        Map<String, String> dates = new HashMap<>();
        Map<String, String> times = new HashMap<>();
        
        // The formatters are shared between threads, so they are locked while they format.
        synchronized (formatters) {
            for (Map.Entry<String, DateFormat[]> entry : formatters.entrySet()) {
                if (!onlyTime) {
                    String d = entry.getValue()[0].format(date); 
                    if ("ru".equals(entry.getKey())) {
                        // For Russian the second space-separated token, the month, is replaced by
                        // its genitive form before the parts are joined again.
                        String[] split = d.split(" ");
                        split[1] = StringHelper.convertMonthToGenitive( split[1].toLowerCase() );
                        d = StringHelper.concat( Arrays.asList(split), " ");
                    }
                    dates.put(entry.getKey(), d);
                }
                times.put(entry.getKey(), entry.getValue()[1].format(date));
            }
        }
        
        // Both maps hold one entry per language and are stored as JSON strings.
        if (!dates.isEmpty())
            map.put("bdate", JSON.toString( dates));
        if (!times.isEmpty())
            map.put("btime", JSON.toString( times));

        synchronized (addDateTimeToMap_DF) {
            map.put("bfulldate", addDateTimeToMap_DF.format( date));
        }
    }
    
    /**
     * Returns null when the id was never cached or the cache has been cleared since.
     */
    public static SearchResult getSearchResult(String fullId) throws IOException {
        return TOP_RESULTS.get( fullId );
    }
    
    /**
     * A later result with the same id replaces the earlier one.
     */
    public static void addSearchResult(SearchResult sResult) {
        TOP_RESULTS.put( sResult.getId(), sResult);
    }
    
    private File getTopFile() {
        return FileUtil.getUserFile( "top.json");
    }

}
