package ru.normevel.search.zona.type;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.FileStore;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.zona.filter.FilterSuite;

/**
 * A provider whose first page is kept in a file: {"total":N,"items":[result.toJSONMap(), ...]}.
 */
public class CachedDataProvider implements IDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(CachedDataProvider.class);

    private final IDataProvider delegate;
    private final FileStore cache;

    public CachedDataProvider(IDataProvider delegate, String dir, String fileName) {
        this.delegate = delegate;
        this.cache = new FileStore(new File(dir, fileName));
    }

    @Override
    public FilterSuite getFilterSuite() {
        return delegate.getFilterSuite();
    }

    /**
     * Fetches through the delegate and writes what it gives to the file.
     */
    public SearchResults updateCache(SearchParams params) throws Exception {
        SearchResults results = delegate.searchEntity(params);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("total", results.getTotal());
        map.put("items", results.getResults());
        cache.save(JSON.toString(map));
        return results;
    }

    /**
     * The file stands for the first page with the filters at their defaults: such a request (OFFSET
     * 0, MAX above 0) is answered from it, with at most MAX of its items, while it exists and can
     * be read. Other pages, other filters and a count alone (MAX 0) go to the delegate.
     */
    @Override
    public SearchResults searchEntity(SearchParams params) throws Exception {
        if (params.getOffset() == 0 && params.getMax() > 0 && getFilterSuite().isDefault()) {
            SearchResults cached = readCache(params.getMax());
            if (cached != null) {
                return cached;
            }
        }
        return delegate.searchEntity(params);
    }

    @SuppressWarnings("unchecked")
    private SearchResults readCache(int max) {
        String text = cache.load();
        if (text == null) {
            return null;
        }
        try {
            Map<String, Object> map = (Map<String, Object>) JSON.parse(text);
            List<SearchResult> results = new ArrayList<>();
            for (Object item : (Object[]) map.get("items")) {
                if (results.size() == max) {
                    break;
                }
                // Each item names its class, which has a Map constructor, as Playlist reads them.
                Map<String, Object> itemMap = (Map<String, Object>) item;
                results.add((SearchResult) Class.forName((String) itemMap.get("class")).getConstructor(Map.class)
                        .newInstance(itemMap));
            }
            return new SearchResults(results, Utils.getInt(map, "total", 0));
        } catch (Exception e) {
            LOGGER.error("Can't read the cache, the list is fetched", e);
            return null;
        }
    }
}
