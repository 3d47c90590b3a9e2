/*
 * Singleton that offers TV genre filter items built from the server's genre map, which
 * BroadcastParser reads from the TV search host. create rebuilds the list on every call: the empty
 * item first, then one single-genre item per map key. contains calls create again, so membership
 * follows the current map and the current adult setting.
 */
package ru.normevel.search.zona.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import ru.normevel.broadcast.BroadcastParser;
import ru.normevel.tv.TVSearchResult;
import ru.quasatec.variables.Variable;

public class TVGenreFilterItemFactory implements IFilterItemFactory<List<TVSearchResult>> {
    private static final TVEmptyFilterItem EMPTY = new TVEmptyFilterItem();
    private static final TVGenreFilterItemFactory INSTANCE = new TVGenreFilterItemFactory();

    public static TVGenreFilterItemFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public List<IFilterItem<List<TVSearchResult>>> create() {
        List<IFilterItem<List<TVSearchResult>>> items = new ArrayList<>();

        items.add(EMPTY);
        Map<String, Map<String, String>> serverMap = BroadcastParser.getServerMap(Variable.TV_SEARCH_HOST.getValue(), "genres");
        // If no map comes back, only the empty item is offered.
        if (serverMap != null) {
            for (Map.Entry<String, Map<String, String>> entry : serverMap.entrySet()) {
                // Genres whose adult flag is the string "true" are skipped unless FilterParams has
                // adult content enabled.
                if ("true".equals(entry.getValue().get("adult")) && !FilterParams.getInstance().isAdultEnabled()) {
                    continue;
                }
                LinkedHashSet<String> set = new LinkedHashSet<>();
                set.add(entry.getKey());
                items.add(new TVGenreFilterItem(set));
            }
        }

        return items;
    }

    @Override
    public IFilterItem<List<TVSearchResult>> getDefaultItem(List<IFilterItem<List<TVSearchResult>>> items) {
        return EMPTY;
    }

    @Override
    public boolean contains(IFilterItem<List<TVSearchResult>> item) {
        // Every new list holds the same static EMPTY, so the empty item still matches by identity;
        // genre items match by their id.
        return create().contains(item);
    }

    @Override
    public IFilterItem<List<TVSearchResult>> createFilterItem(String itemCode) {
        // A code is split on single spaces, so "3 7" gives one item that matches either genre,
        // unlike the single-genre items from create.
        return new TVGenreFilterItem(new LinkedHashSet<>(Arrays.asList(itemCode.split(" "))));
    }
}
