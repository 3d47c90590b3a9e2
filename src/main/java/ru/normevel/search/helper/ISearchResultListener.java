package ru.normevel.search.helper;

import java.util.List;
import java.util.Map;

import ru.normevel.search.SearchResults;

/**
 * doSearch calls starting once before any provider thread starts. It then calls resultsReceived or
 * errorOccurred from provider threads, possibly at the same time, and calls finished after all
 * threads are joined.
 */
public interface ISearchResultListener {

    /**
     * Process starting of search
     * 
     * @param searchKey
     * @param providerNames
     */
    void starting(String searchKey, List<String> providerNames);

    /**
     * Process result of search
     * 
     * @param params <br>
     *            SEARCHKEY - Значение поиска<br>
     *            QUERY - поисковый запрос<br>
     *            SEARCHGROUP - группа поиска<br>
     *            PROVIDERNAME - имя провайдера<br>
     *            PAGE_KEY - Значение поиска
     * 
     * @param searchResults
     */
    void resultsReceived(Map<String, String> params, SearchResults searchResults);

    /**
     * Handle search exception
     * 
     * @param params <br>
     *            SEARCHKEY - Значение поиска<br>
     *            QUERY - поисковый запрос<br>
     *            SEARCHGROUP - группа поиска<br>
     *            PROVIDERNAME - имя провайдера<br>
     *            PAGE_KEY - Значение поиска
     * @param e
     */
    void errorOccurred(Map<String, String> params, Exception e);

    /**
     * Process finishning of search
     * 
     * @param searchKey
     */
    void finished(String searchKey);
}
