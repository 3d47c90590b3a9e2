/*
 * Keeps one process-wide registry that maps each entity type to its data provider. init must be
 * called once with a code before getInstance; a second init or an early getInstance throws
 * RuntimeException, and isInitialized lets callers check first. The constructor builds a provider
 * for each of six types, wrapping the movie provider in a file cache, and reloadFiltersState tells
 * each provider's filter suite to reload for its own type.
 */
package ru.normevel.search.zona;

import ru.normevel.core.utils.ObjectRegistrByKey;
import ru.normevel.search.zona.type.BroadcastDataProvider;
import ru.normevel.search.zona.type.CachedDataProvider;
import ru.normevel.search.zona.type.EntityType;
import ru.normevel.search.zona.type.EpisodeDataProvider;
import ru.normevel.search.zona.type.IDataProvider;
import ru.normevel.search.zona.type.MovieDataProvider;
import ru.normevel.search.zona.type.RadioDataProvider;
import ru.normevel.search.zona.type.TVDataProvider;
import ru.normevel.search.zona.type.VKMusicDataProvider;

public class DataProviderFactory {
    private ObjectRegistrByKey<EntityType, IDataProvider> providerRegistr = new ObjectRegistrByKey<EntityType, IDataProvider>();
    public static final String MOVIE_CACHE_FILE = "movie.json";

    /**
     * Set only by init and never cleared, so the factory cannot be created twice.
     */
    private static DataProviderFactory INSTANCE;
    /**
     * The same cached instance that is registered under MOVIE, kept for direct access.
     */
    public CachedDataProvider movieDataProvider;

    private DataProviderFactory(String code) {
        // The code goes both to the movie provider and to its cache, which is backed by
        // movie.json.
        movieDataProvider = new CachedDataProvider(new MovieDataProvider(EntityType.MOVIE, code), code, MOVIE_CACHE_FILE);
        providerRegistr.register(EntityType.MOVIE, movieDataProvider);
        providerRegistr.register(EntityType.EPISODE, new EpisodeDataProvider(EntityType.EPISODE, code));
        // Broadcast and music providers are built without the code.
        providerRegistr.register(EntityType.BROADCAST, new BroadcastDataProvider(EntityType.BROADCAST));
        providerRegistr.register(EntityType.MUSIC, new VKMusicDataProvider(EntityType.MUSIC));
        providerRegistr.register(EntityType.TV, new TVDataProvider(EntityType.TV, code));
        providerRegistr.register(EntityType.RADIO, new RadioDataProvider(EntityType.RADIO, code));
    }

    public void reloadFiltersState() {
        // Reloads from concurrent callers run one after another.
        synchronized (providerRegistr) {
            providerRegistr.accept(new ObjectRegistrByKey.IAcceptor<EntityType, IDataProvider>() {
                @Override
                public void accept(EntityType key, IDataProvider iDataProvider) {
                    iDataProvider.getFilterSuite().loadFilter(key);
                }
            });
        }
    }

    public static void init(String code) {
        if(INSTANCE != null) {
            throw new RuntimeException("DataProviderFactory is initialized already");
        }
        INSTANCE = new DataProviderFactory(code);
    }

    public static DataProviderFactory getInstance() {
        if(INSTANCE == null) {
            throw new RuntimeException("DataProviderFactory is not initialized");
        }
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return INSTANCE != null;
    }

    /**
     * A type with no registered provider throws RuntimeException with the type in the message.
     */
    public IDataProvider getDataProvider(EntityType type) {
        IDataProvider dataProvider = providerRegistr.getRegisteredObject(type);

        if(dataProvider != null) {
            return dataProvider;
        }

        throw new RuntimeException("Не известный тип " + type);
    }
}
