/*
 * Checks the movie data provider's filters, its counts and its cached first page.
 * DataProviderFactory and the image folder are set up once in a shared temp folder. Each test gets
 * its own folder for FilterStatePersister, so stored filter state does not carry over between
 * tests. Filters are chosen through ZonaSearchProvider.selectFilter, whose last argument marks a
 * choice as temporary rather than stored.
 */
package ru.normevel.search.zona.type;

import static org.junit.jupiter.api.Assertions.*;
import static ru.normevel.search.Results.ids;
import static ru.normevel.search.Results.params;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.search.SearchResults;
import ru.normevel.search.helper.CacheLoader;
import ru.normevel.search.image.AsynchCachedImageFactory;
import ru.normevel.search.zona.DataProviderFactory;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.filter.FilterStatePersister;

class EntityDataProviderTest {
    @TempDir
    static Path factoryDir;
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        ProgramRun.standIn();
        DataProviderFactory.init(factoryDir.toString());
        AsynchCachedImageFactory.setImageFolder(factoryDir.resolve("images").toFile());
    }

    @BeforeEach
    void persistIn() {
        FilterStatePersister.init(dir.toString(), null);
    }

    /**
     * A first page of up to max items, with adult items off and abused and unavailable items
     * hidden.
     */
    private static Map<String, String> page(int max) {
        return params("MAX", String.valueOf(max), "OFFSET", "0", "adult", "false", "hideAbuse", "true", "hideUnavailable", "true");
    }

    @Test
    void filterStateIsStoredAndRestored() throws Exception {
        ZonaSearchProvider.selectFilter("movie", "year", "2000", false);
        ZonaSearchProvider.selectFilter("movie", "rating", "7-8", false);
        ZonaSearchProvider.selectFilter("movie", "sort", "rating", true);
        // a value that gives no item leaves the filter as it is
        ZonaSearchProvider.selectFilter("movie", "rating", "high", false);
        // The temporary sort choice is in effect until the state is reloaded.
        assertEquals("rating", ZonaSearchProvider.getFilterState("movie").get("sort"));

        // Re-initialising the persister on the same folder and reloading reads back only what was
        // stored, as a fresh start would.
        FilterStatePersister.init(dir.toString(), null);
        DataProviderFactory.getInstance().reloadFiltersState();
        Map<String, String> state = ZonaSearchProvider.getFilterState("movie");
        assertEquals("2000", state.get("year"));
        assertEquals("7-8", state.get("rating"));
        // the temporary choice was not stored
        assertEquals("seeds", state.get("sort"));
        // Other entity types are untouched and keep their default year of "0".
        assertEquals("0", ZonaSearchProvider.getFilterState("episode").get("year"));
    }

    @Test
    void queryTakesFiltersAndParams() throws Exception {
        ZonaSearchProvider.selectFilter("movie", "rating", "6-8", false);
        ZonaSearchProvider.selectFilter("movie", "year", "2000-2010", false);
        ZonaSearchProvider.selectFilter("movie", "sort", "rating", false);
        // films of 2000-2010 rated 6-8, by rating: 7.9 before 7.4 (by popularity it would be the other way)
        assertEquals(Arrays.asList("e100006", "e100001"), ids(ZonaSearchProvider.searchEntity(SearchParams.newInstance(page(60)), "movie")));
        // A MAX of 0 returns no items but still reports the total count of matches.
        SearchResults count = ZonaSearchProvider.searchEntity(SearchParams.newInstance(page(0)), "movie");
        assertEquals(0, count.size());
        assertEquals(2, count.getTotal());
        // only the first has German audio
        assertEquals(Arrays.asList("e100006"), ids(ZonaSearchProvider.searchEntity(
                SearchParams.newInstance(page(60), Arrays.asList("de"), Arrays.asList("de"), true), "movie")));
    }

    @Test
    void cacheAnswersTheFirstPage() throws Exception {
        // the tool caches the films without hiding the abused one
        CacheLoader.loadCache(dir.toString(), false, false);
        // The cache file records the full count of nine films.
        assertTrue(Files.readString(dir.resolve("movie.json")).contains("\"total\":9"));

        // CachedDataProvider wraps a live movie provider and reads movie.json from the same folder
        // the cache was written to.
        CachedDataProvider provider = new CachedDataProvider(new MovieDataProvider(EntityType.MOVIE, dir.toString()),
                dir.toString(), "movie.json");
        // A page smaller than the cache is cut to MAX items, while the total comes from the cache.
        SearchResults cached = provider.searchEntity(SearchParams.newInstance(page(5)));
        assertEquals(5, cached.size());
        assertEquals(9, cached.getTotal());
        assertTrue(ids(provider.searchEntity(SearchParams.newInstance(page(60)))).contains("e100007"));
        provider.getFilterSuite().setFilterState("year", "2000-2010", true);
        // Once a year filter is set, the total falls to the two films in range, so the unfiltered
        // cached answer is not used.
        assertEquals(2, provider.searchEntity(SearchParams.newInstance(page(60))).getTotal());
    }
}
