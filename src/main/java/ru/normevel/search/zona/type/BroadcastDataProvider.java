/*
 * Lists the sport broadcasts read from the TV host's sport.json, with an empty filter set, through
 * the list provider's in-memory filtering and paging.
 */
package ru.normevel.search.zona.type;

import ru.normevel.broadcast.BroadcastParser;
import ru.normevel.broadcast.BroadcastSearchProvider;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

/**
 * The broadcasts of TV_SEARCH_HOST's sport.json; no filters.
 */
public class BroadcastDataProvider extends AbstractListDataProvider {
    /**
     * Static, so every instance reads through this one parser.
     */
    public static final BroadcastParser PARSER = new BroadcastParser(ComplexVariable.create(Variable.TV_SEARCH_HOST, "/sport.json"), "sport");

    public BroadcastDataProvider(EntityType type) {
        super(type, new BroadcastSearchProvider(PARSER), NO_FILTERS);
    }
}
