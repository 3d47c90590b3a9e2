package ru.normevel.search.zona.type;

import ru.normevel.search.zona.filter.TVFilterFactory;
import ru.normevel.tv.ITVParser;
import ru.normevel.tv.TVSearchProvider;
import ru.normevel.tv.ZonaTVParser;

/**
 * The TV channels, with the genre, country and quality filters; dir keeps the country list.
 */
public class TVDataProvider extends AbstractListDataProvider {
    public static final ITVParser PARSER = new ZonaTVParser();

    public TVDataProvider(EntityType type, String dir) {
        super(type, new TVSearchProvider(PARSER), new TVFilterFactory(dir));
    }
}
