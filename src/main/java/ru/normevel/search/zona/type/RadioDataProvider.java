package ru.normevel.search.zona.type;

import ru.normevel.broadcast.BroadcastParser;
import ru.normevel.radio.RadioSearchProvider;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

/**
 * The radio stations of TV_SEARCH_HOST's radio.json; no filters, so the directory is not needed.
 */
public class RadioDataProvider extends AbstractListDataProvider {
    public static final BroadcastParser PARSER = new BroadcastParser(ComplexVariable.create(Variable.TV_SEARCH_HOST, "/radio.json"), "radio");

    public RadioDataProvider(EntityType type, String dir) {
        super(type, new RadioSearchProvider(PARSER), NO_FILTERS);
    }
}
