/*
 * Fills a cache of movie search results under a given directory from the command line, and can
 * also fetch images for the cached results. main takes the directory from args[0] and two optional
 * flags, adult and storeImages, which default to false. loadCache first initialises the variable
 * provider and filter-state persistence. It then wraps a movie data provider in a cached provider
 * bound to that directory, registers the adult flag as a filter value, and requests one page of
 * results through updateCache. Any exception is printed, not rethrown.
 */
package ru.normevel.search.helper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.image.SynchCachedImageFactory;
import ru.normevel.search.zona.DataProviderFactory;
import ru.normevel.search.zona.filter.FilterParams;
import ru.normevel.search.zona.filter.FilterStatePersister;
import ru.normevel.search.zona.type.CachedDataProvider;
import ru.normevel.search.zona.type.EntityType;
import ru.normevel.search.zona.type.MovieDataProvider;
import ru.normevel.search.zona.type.SearchParams;
import ru.quasatec.variables.VariableProvider;

public class CacheLoader {

    private static final String IMAGES = "images";

    public static void main(String[] args) {
        // args[0] is required and a missing one throws ArrayIndexOutOfBoundsException; for example
        // "/data true" gives adult true and storeImages false.
        loadCache(args[0], parseBoolean(args, 1), parseBoolean(args, 2));
    }

    private static boolean parseBoolean(String[] args, int i) {
        // A missing argument, or any text other than "true" in any letter case, yields false.
        return args.length > i ? Boolean.parseBoolean(args[i]) : false;
    }

    public static void loadCache(String dir, final boolean adult, boolean storeImages) {

        VariableProvider.initTemp();
        FilterStatePersister.init(dir, null);
        MovieDataProvider dataProvider = new MovieDataProvider(EntityType.MOVIE, dir);
        CachedDataProvider provider = new CachedDataProvider(dataProvider, dir, DataProviderFactory.MOVIE_CACHE_FILE);
        Map<String, String> params = new HashMap<>();
        int offset = 0;
        int max = 60;
        // The request covers one page from offset 0 with up to 60 entries, passed as strings.
        params.put("OFFSET", Integer.toString(offset));
        params.put("MAX", Integer.toString(max));

        // adult is final, so the anonymous provider returns the same captured flag on every call.
        FilterParams.getInstance().setParamValueProvider("adult", new FilterParams.IParamValueProvider() {
            @Override
            public Object getParamValue() {
                return adult;
            }
        });

        try {
            SearchResults searchResults = provider.updateCache(SearchParams.newInstance(params));

            if (storeImages) {
                // Images go to an "images" subfolder of the cache directory; each result gets the
                // shared factory before getImageUrl is called, and that call's return value is not
                // used.
                SynchCachedImageFactory.setImageFolder(new File(dir, IMAGES));
                for (SearchResult result : searchResults.getResults()) {
                    result.setImage(SynchCachedImageFactory.getInstance());
                    result.getImageUrl();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
