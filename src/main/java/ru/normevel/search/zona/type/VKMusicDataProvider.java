package ru.normevel.search.zona.type;

import ru.normevel.search.SearchResults;
import ru.normevel.search.zona.filter.FilterSuite;
import ru.normevel.vkontakte.VkontakteAudioSearchProvider;

/**
 * The music tops of VK (popular, by genre, English only, a friend's audio), paged by VK itself; no
 * filters. VK's errors come out as VkontakteSearchException.
 */
public class VKMusicDataProvider implements IDataProvider {
    private final VkontakteAudioSearchProvider provider = new VkontakteAudioSearchProvider();
    private final FilterSuite filterSuite = new FilterSuite(AbstractListDataProvider.NO_FILTERS);

    public VKMusicDataProvider(EntityType type) {
        filterSuite.loadFilter(type);
    }

    @Override
    public FilterSuite getFilterSuite() {
        return filterSuite;
    }

    @Override
    public SearchResults searchEntity(SearchParams params) throws Exception {
        return provider.searchAudio(params.getParams());
    }
}
