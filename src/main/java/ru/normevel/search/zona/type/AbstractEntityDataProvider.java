/*
 * Builds a Solr query for films or series from the request's switches, its language preferences
 * and the suite's filters, and runs it on the entity core. The constructor loads the stored filter
 * state for the type, so the suite holds it before the first search. searchEntity gathers plain
 * string conditions and the IConditionItem lists that the filters fill, drops the empty ones, and
 * hands the joined query and sort to ZonaSearchProvider with the request's offset and row count.
 */
package ru.normevel.search.zona.type;

import java.util.ArrayList;
import java.util.List;

import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResults;
import ru.normevel.search.zona.ZonaEntitySearchResultParser;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.filter.EntityFilterFactory;
import ru.normevel.search.zona.filter.FilterParams;
import ru.normevel.search.zona.filter.FilterSuite;
import ru.normevel.search.zona.filter.IConditionItem;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;

/**
 * The film or series lists of the search index, with the rating, year and sort filters.
 */
public abstract class AbstractEntityDataProvider implements IDataProvider {
    /**
     * Comes first in every query; the subclasses pass serial:false or serial:true.
     */
    private final String typeCondition;
    private final FilterSuite filterSuite = new FilterSuite(new EntityFilterFactory());

    protected AbstractEntityDataProvider(EntityType type, String typeCondition) {
        this.typeCondition = typeCondition;
        // Without a FilterStatePersister, loadFilter returns at once and the filters keep the
        // selection their factory gave them.
        filterSuite.loadFilter(type);
    }

    @Override
    public FilterSuite getFilterSuite() {
        return filterSuite;
    }

    /**
     * The query is every condition in parentheses joined by AND, e.g.
     * (serial:false)AND(adult:false)AND((rating:[...])); the sort is the sort items joined by ",".
     */
    @Override
    public SearchResults searchEntity(SearchParams params) throws Exception {
        List<String> conditions = new ArrayList<>();
        conditions.add(typeCondition);
        // Adult items are left out unless the request or the global adult switch allows them.
        if (!params.isAdult() && !FilterParams.getInstance().isAdultEnabled()) {
            conditions.add("adult:false");
        }
        if (params.isHideAbuse()) {
            conditions.add("abuse:false");
        }
        if (params.isHideUnavailable()) {
            conditions.add("playable:true");
        }
        if (params.isNeedFilterPreferredLanguages()) {
            conditions.add(getLanguagesCondition(params));
        }
        List<IConditionItem> filterItems = new ArrayList<>();
        List<IConditionItem> sortItems = new ArrayList<>();
        // The condition filters write into filterItems and the sorting filters into sortItems,
        // each in the suite's insertion order.
        filterSuite.applyFilters(filterItems, sortItems);
        for (IConditionItem item : filterItems) {
            conditions.add(item.getCondition());
        }
        // The language condition is empty when both lists are empty; without this step the join
        // would produce an empty "()" term.
        conditions.removeIf(String::isEmpty);

        List<String> sort = new ArrayList<>();
        for (IConditionItem item : sortItems) {
            sort.add(item.getCondition());
        }
        // With conditions [serial:true, playable:true] this gives
        // "(serial:true)AND(playable:true)".
        String query = "(" + String.join(")AND(", conditions) + ")";
        return ZonaSearchProvider.search(query, SearchSourceRouter.getInstance().getSearchEntityUrl() + "&sort="
                + String.join(",", sort) + "&fl=score," + Utils.collectionToString(ZonaSearchProvider.FIELDS_FOR_TOP, ","),
                params.getOffset(), params.getMax(), ZonaEntitySearchResultParser.getInstance(), null);
    }

    /**
     * languages:(a OR b) OR subtitles:(c), with a part only for a list that is not empty.
     */
    private static String getLanguagesCondition(SearchParams params) {
        // With languages [a, b] and no subtitles the result is "languages:(a OR b)"; with both
        // lists empty it is "", which searchEntity removes.
        List<String> parts = new ArrayList<>();
        if (!params.getPreferredLanguages().isEmpty()) {
            parts.add("languages:(" + String.join(" OR ", params.getPreferredLanguages()) + ")");
        }
        if (!params.getPreferredSubtitles().isEmpty()) {
            parts.add("subtitles:(" + String.join(" OR ", params.getPreferredSubtitles()) + ")");
        }
        return String.join(" OR ", parts);
    }
}
