package ru.normevel.search.zona;

import java.util.HashMap;
import java.util.Map;

import ru.normevel.core.utils.ObjectConverter;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;
import ru.quasatec.i18n.MessageText;

/**
 * An entity doc of the search index → ZonaEntitySearchResult, or ZonaPartnerEntitySearchResult
 * when a partner plays it. The doc gets the keys that SearchResult reads: the preview image, the
 * title and description in the program's language (else the original name), and the status.
 */
public class ZonaEntitySearchResultParser implements ObjectConverter<Object, SearchResult> {
    private static final ZonaEntitySearchResultParser INSTANCE = new ZonaEntitySearchResultParser();

    public static ZonaEntitySearchResultParser getInstance() {
        return INSTANCE;
    }

    @Override
    public SearchResult convert(Object source) {
        Map<String, Object> doc = (Map<String, Object>) source;
        Map<String, Object> map = new HashMap<String, Object>(doc);
        String lang = MessageText.getCurrentLocale().getISO3Language();
        map.put("preview", SearchSourceRouter.getInstance().makePreviewUrl(Utils.getLong(doc, "id").intValue(), false));
        map.put("title", Utils.getString(doc, "name_" + lang, Utils.getString(doc, "name_original")));
        map.put("description", Utils.getString(doc, "description_" + lang));
        map.put(SearchResult.FIELD_STATUS, (Utils.getBool(doc, SearchResult.FIELD_TRAILER) ? SearchResult.FIELD_TRAILER + " " : "")
                + (Utils.getBool(doc, SearchResult.FIELD_PLAYABLE) ? SearchResult.FIELD_PLAYABLE : ""));
        if (doc.get(ZonaPartnerEntitySearchResult.FIELD_PARTNER_ENTITY_ID) != null
                || doc.get(ZonaPartnerEntitySearchResult.FIELD_PARTNER_TYPE) != null) {
            return new ZonaPartnerEntitySearchResult(map);
        }
        return new ZonaEntitySearchResult(map);
    }
}
