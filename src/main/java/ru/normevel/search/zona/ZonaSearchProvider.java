/*
 * Video search provider that turns user queries, entity ids and torrent hashes into search-index
 * query URLs, downloads the JSON responses and converts the returned docs into entity and torrent
 * results. A text search first tries to resolve the query to film ids by scraping the external
 * film site's search page. The order of those ids on that page is then used to re-sort the index
 * hits, and the same site's suggestion endpoint backs quickSearch. Every index read goes through
 * downloadUrl, which retries without gzip and switches to POST when the URL is refused. Entity
 * lookups fetch the entity and its torrents on separate threads and attach the sorted torrents to
 * the entity.
 */
package ru.normevel.search.zona;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.methods.PostMethod;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.core.utils.IRunnableWithException;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.ObjectConverter;
import ru.normevel.core.utils.SolrUtils;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.core.utils.ValueHolderWithException;
import ru.normevel.http.HttpHelper;
import ru.normevel.search.AbstractSearchProvider;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.filter.FilterParams;
import ru.normevel.search.zona.filter.FilterStatePersister;
import ru.normevel.search.zona.filter.FilterSuite;
import ru.normevel.search.zona.filter.ILangSettingsProvider;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;
import ru.normevel.search.zona.type.EntityType;
import ru.normevel.search.zona.type.SearchParams;
import ru.quasatec.i18n.LocaleProvider;
import ru.quasatec.variables.Variable;
import ru.quasatec.variables.VariableProvider;

/**
 * Exposed as one shared INSTANCE, but most operations are static; the process-wide mutable state
 * is LANG_SETTINGS_PROVIDER and NOTIFICATION_ID_SENT.
 */
public class ZonaSearchProvider extends AbstractSearchProvider {

    public static final ZonaSearchProvider INSTANCE = new ZonaSearchProvider();

    /**
     * Entity types reported by getSearchTypes, wrapped unmodifiable so callers cannot change the
     * shared list.
     */
    private static final List<EntityType> ENTITY_TYPES =
            Collections.unmodifiableList(Arrays.asList(EntityType.EPISODE, EntityType.MOVIE));

    public static final int INDEX_VERSION = 7;

    /**
     * Row cap for text searches, also used as the per-page count requested from the external film
     * site.
     */
    public static final int DEFAULT_ROW_LIMIT = 200;
    public static final String PEERS_KEY = "peers";
    public static final String LANGUAGES_KEY = "languages";
    public static final String UTF8 = "UTF8";
    /**
     * Charset of the external film site: getKinopoiskIds encodes the query and decodes the page
     * with it, and quickSearch decodes its suggestion JSON with it.
     */
    public static final String CP1251 = "cp1251";
    public static final Charset CP1251_CHARSET = Charset.forName(CP1251);
    public static final Charset UTF8_CHARSET = Charset.forName(UTF8);

    /**
     * Matches a poster link on the external site's search result page; group 1 is the numeric film
     * id, collected in page order by getKinopoiskIds.
     */
    private static final Pattern PATTERN = Pattern
            .compile("<p class=\"pic\"><a href=\"/level/1/film/(\\d+)/sr/1/\"><img class='flap_img'");

    public static final String PROVIDER_NAME = "Zona торренты";
    /**
     * Characters that carry meaning in the index's query syntax: remove blanks them out of free
     * text, while escapeQueryValue backslash-escapes them.
     */
    private static final char[] specSymbols = new char[]{'+', '-', '&', '|', '!', '(', ')', '{', '}', '[', ']', '^',
            '"', '~', '*', '?', ':', '\\', '/'};

    /**
     * Optional source of preferred voice and subtitle languages, set through
     * setLangSettingsProvider; while it is null, addLangSettings adds nothing.
     */
    private static ILangSettingsProvider LANG_SETTINGS_PROVIDER;
    /**
     * Movie ids whose notification has already gone out in this process, so
     * sendMovieNotificationInfo calls the remote URL at most once per id.
     */
    private static final Set<String> NOTIFICATION_ID_SENT = new HashSet<>();

    /**
     * Fields for related-entity lookups; the static block later adds one localized name field per
     * locale plus name_original.
     */
    public static final Set<String> FIELDS_FOR_RELATION = new LinkedHashSet<String>(Arrays.asList("id", "year",
            "serial", "release_date"));

    /**
     * Field list sent as fl by search(); a LinkedHashSet keeps insertion order, so the fl
     * parameter lists these names first and then the localized name fields added in the static
     * block.
     */
    public static final Set<String> FIELDS_FOR_TOP =
            new LinkedHashSet<String>(Arrays.asList("id", "year", "playable", "trailer", "quality", "audio_quality",
                    "type3d", "serial", "languages_imdb", "rating", "genre", "runtime", "episodes", "tor_count",
                    "serial_end_year", "serial_ended", "abuse", "release_date_int", "release_date_rus", "indexed",
                    "geo_rules", "partner_entity_id", "partner_type", "partner_entity_id"));

    public static final Set<String> FIELDS_FOR_TORRRENT = new LinkedHashSet<String>(Arrays.asList("id",
            "kinopoisk_id", "translate_info", "files", "episodes", "episodesInfo", "episodes_map_auto", "languages",
            "language", "languages_mod", "languages_parser", "subtitles", "subtitles_mod", "subtitles_parser",
            "private", "hash", "torrent_download_link", "seeds", "peers", "size_bytes", "type3d", "quality_id",
            "audio_quality_id", "trailer", "resolution", "video_info", "loading_time_sum", "loading_success_count",
            "loading_fail_count"));

    public static final Set<String> FIELDS_FOR_TAGS = new LinkedHashSet<String>(Arrays.asList("id", "year",
            "rating", "genre", "persons", "country", "name_rus", "trailer_url", "backdrop", "color",
            "budget_equivalent", "link_to_zona_mobi"));

    public static final Set<String> CONTAINS_IN_FIELDS = new LinkedHashSet<String>(
            Arrays.asList("episodes_linked"));

    /**
     * The doubled percent signs are needed because the finished URL passes through String.format
     * in searchGeneric, which turns each %% into %, leaving %20 (an encoded space) between field
     * and direction.
     */
    private static final String PERSON_SORT = "popularity%%20desc,seeds%%20desc,year%%20desc,release_date%%20desc";
    private static final String SEARCH_SORT = "score%%20desc,popularity%%20desc,seeds%%20desc";

    static {
        // One name_<ISO3 language> field per supported locale, e.g. name_eng for an English
        // locale, so results carry a title for every UI language.
        List<String> names = new ArrayList<>(LocaleProvider.getLocales().size());
        for (Locale locale : LocaleProvider.getLocales()) {
            names.add(String.format("name_%s", locale.getISO3Language()));
        }
        FIELDS_FOR_TOP.addAll(names);
        FIELDS_FOR_RELATION.addAll(names);
        FIELDS_FOR_RELATION.add("name_original");
    }

    public static ZonaSearchProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the process-wide provider read by addLangSettings; passing null switches language
     * preferences off.
     */
    public static void setLangSettingsProvider(ILangSettingsProvider langSettingsProvider) {
        LANG_SETTINGS_PROVIDER = langSettingsProvider;
    }

    /**
     * Standalone entry point: initialises temporary variables, then prints the raw response for
     * one fixed index query, using the same retry and POST fallback as every other download.
     */
    public static void main(String[] args) throws ZonaSearchException, IOException {
        VariableProvider.initTemp();
        String url = "http://solr.search-index.example/solr/torrent/select/?q=(%28kinopoisk_id%3A581094+AND+%28episodes%3A%28S02E11+OR+S02E12+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A237232+AND+%28episodes%3A%28S01E14+OR+S01E15+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A782994+AND+%28episodes%3A%28S01E09+OR+S01E10+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A591858+AND+%28episodes%3A%28S01E07+OR+S01E08+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A731727+AND+%28episodes%3A%28S01E13+OR+S01E14+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A309607+AND+%28episodes%3A%28S03E14+OR+S03E15+OR+S04E00+OR+S04E01%29%29%29+OR+%28kinopoisk_id%3A447450+AND+%28episodes%3A%28S04E13+OR+S04E14+OR+S05E00+OR+S05E01%29%29%29+OR+%28kinopoisk_id%3A480158+AND+%28episodes%3A%28S05E22+OR+S05E23+OR+S06E00+OR+S06E01%29%29%29+OR+%28kinopoisk_id%3A677719+AND+%28episodes%3A%28S02E11+OR+S02E12+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A744246+AND+%28episodes%3A%28S01E14+OR+S01E15+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A581129+AND+%28episodes%3A%28S03E24+OR+S03E25+OR+S04E00+OR+S04E01%29%29%29+OR+%28kinopoisk_id%3A474700+AND+%28episodes%3A%28S05E25+OR+S05E26+OR+S06E00+OR+S06E01%29%29%29+OR+%28kinopoisk_id%3A733636+AND+%28episodes%3A%28S01E14+OR+S01E15+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A692943+AND+%28episodes%3A%28S02E81+OR+S02E82+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A504439+AND+%28episodes%3A%28S04E23+OR+S04E24+OR+S05E00+OR+S05E01%29%29%29+OR+%28kinopoisk_id%3A692309+AND+%28episodes%3A%28S01E06+OR+S01E07+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A723534+AND+%28episodes%3A%28S01E11+OR+S01E12+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A79920+AND+%28episodes%3A%28S07E27+OR+S07E28+OR+S08E00+OR+S08E01%29%29%29+OR+%28kinopoisk_id%3A701756+AND+%28episodes%3A%28S01E23+OR+S01E24+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A733481+AND+%28episodes%3A%28S01E23+OR+S01E24+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A800962+AND+%28episodes%3A%28S01E07+OR+S01E08+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A412366+AND+%28episodes%3A%28S05E07+OR+S05E08+OR+S06E00+OR+S06E01%29%29%29+OR+%28kinopoisk_id%3A718628+AND+%28episodes%3A%28S02E26+OR+S02E27+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A444969+AND+%28episodes%3A%28S02E21+OR+S02E22+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A840101+AND+%28episodes%3A%28S01E24+OR+S01E25+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A737843+AND+%28episodes%3A%28S01E14+OR+S01E15+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A542041+AND+%28episodes%3A%28S05E07+OR+S05E08+OR+S06E00+OR+S06E01%29%29%29+OR+%28kinopoisk_id%3A585595+AND+%28episodes%3A%28S03E23+OR+S03E24+OR+S04E00+OR+S04E01%29%29%29+OR+%28kinopoisk_id%3A464963+AND+%28episodes%3A%28S04E11+OR+S04E12+OR+S05E00+OR+S05E01%29%29%29+OR+%28kinopoisk_id%3A740776+AND+%28episodes%3A%28S01E14+OR+S01E15+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A466990+AND+%28episodes%3A%28S05E14+OR+S05E15+OR+S06E00+OR+S06E01%29%29%29+OR+%28kinopoisk_id%3A412375+AND+%28episodes%3A%28S05E14+OR+S05E15+OR+S06E00+OR+S06E01%29%29%29+OR+%28kinopoisk_id%3A589167+AND+%28episodes%3A%28S03E14+OR+S03E15+OR+S04E00+OR+S04E01%29%29%29+OR+%28kinopoisk_id%3A415001+AND+%28episodes%3A%28S07E11+OR+S07E12+OR+S08E00+OR+S08E01%29%29%29+OR+%28kinopoisk_id%3A822704+AND+%28episodes%3A%28S01E02+OR+S01E03+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A615680+AND+%28episodes%3A%28S03E07+OR+S03E08+OR+S04E00+OR+S04E01%29%29%29+OR+%28kinopoisk_id%3A784289+AND+%28episodes%3A%28S01E09+OR+S01E10+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A725855+AND+%28episodes%3A%28S01E14+OR+S01E15+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A161101+AND+%28episodes%3A%28S12E22+OR+S12E23+OR+S13E00+OR+S13E01%29%29%29+OR+%28kinopoisk_id%3A258286+AND+%28episodes%3A%28S01E13+OR+S01E14+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A760019+AND+%28episodes%3A%28S01E14+OR+S01E15+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A818580+AND+%28episodes%3A%28S01E13+OR+S01E14+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A510335+AND+%28episodes%3A%28S04E13+OR+S04E14+OR+S05E00+OR+S05E01%29%29%29+OR+%28kinopoisk_id%3A732373+AND+%28episodes%3A%28S02E08+OR+S02E09+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A694393+AND+%28episodes%3A%28S02E09+OR+S02E10+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A799433+AND+%28episodes%3A%28S01E12+OR+S01E13+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A432714+AND+%28episodes%3A%28S05E21+OR+S05E22+OR+S06E00+OR+S06E01%29%29%29+OR+%28kinopoisk_id%3A817506+AND+%28episodes%3A%28S01E02+OR+S01E03+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A745495+AND+%28episodes%3A%28S01E05+OR+S01E06+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A229647+AND+%28episodes%3A%28S03E14+OR+S03E15+OR+S04E00+OR+S04E01%29%29%29+OR+%28kinopoisk_id%3A161252+AND+%28episodes%3A%28S17E11+OR+S17E12+OR+S18E00+OR+S18E01%29%29%29+OR+%28kinopoisk_id%3A823594+AND+%28episodes%3A%28S01E09+OR+S01E10+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A682388+AND+%28episodes%3A%28S01E14+OR+S01E15+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A472329+AND+%28episodes%3A%28S05E25+OR+S05E26+OR+S06E00+OR+S06E01%29%29%29+OR+%28kinopoisk_id%3A401522+AND+%28episodes%3A%28S09E25+OR+S09E26+OR+S10E00+OR+S10E01%29%29%29+OR+%28kinopoisk_id%3A794531+AND+%28episodes%3A%28S02E02+OR+S02E03+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A662539+AND+%28episodes%3A%28S03E17+OR+S03E18+OR+S04E00+OR+S04E01%29%29%29+OR+%28kinopoisk_id%3A839886+AND+%28episodes%3A%28S01E08+OR+S01E09+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A733436+AND+%28episodes%3A%28S01E14+OR+S01E15+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A717293+AND+%28episodes%3A%28S02E14+OR+S02E15+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A799284+AND+%28episodes%3A%28S01E14+OR+S01E15+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A762381+AND+%28episodes%3A%28S01E14+OR+S01E15+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A295050+AND+%28episodes%3A%28S04E14+OR+S04E15+OR+S05E00+OR+S05E01%29%29%29+OR+%28kinopoisk_id%3A791156+AND+%28episodes%3A%28S01E25+OR+S01E26+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A714102+AND+%28episodes%3A%28S02E04+OR+S02E05+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A586587+AND+%28episodes%3A%28S02E12+OR+S02E13+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A591833+AND+%28episodes%3A%28S03E14+OR+S03E15+OR+S04E00+OR+S04E01%29%29%29+OR+%28kinopoisk_id%3A818936+AND+%28episodes%3A%28S01E12+OR+S01E13+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A506170+AND+%28episodes%3A%28S02E14+OR+S02E15+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A566513+AND+%28episodes%3A%28S01E23+OR+S01E24+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A563885+AND+%28episodes%3A%28S06E28+OR+S06E29+OR+S07E00+OR+S07E01%29%29%29+OR+%28kinopoisk_id%3A746564+AND+%28episodes%3A%28S01E09+OR+S01E10+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A538484+AND+%28episodes%3A%28S04E16+OR+S04E17+OR+S05E00+OR+S05E01%29%29%29+OR+%28kinopoisk_id%3A178707+AND+%28episodes%3A%28S10E07+OR+S10E08+OR+S11E00+OR+S11E01%29%29%29+OR+%28kinopoisk_id%3A762376+AND+%28episodes%3A%28S01E19+OR+S01E20+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A277546+AND+%28episodes%3A%28S05E22+OR+S05E23+OR+S06E00+OR+S06E01%29%29%29+OR+%28kinopoisk_id%3A252089+AND+%28episodes%3A%28S08E04+OR+S08E05+OR+S09E00+OR+S09E01%29%29%29+OR+%28kinopoisk_id%3A733493+AND+%28episodes%3A%28S02E04+OR+S02E05+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A306084+AND+%28episodes%3A%28S07E25+OR+S07E26+OR+S08E00+OR+S08E01%29%29%29+OR+%28kinopoisk_id%3A581500+AND+%28episodes%3A%28S03E25+OR+S03E26+OR+S04E00+OR+S04E01%29%29%29+OR+%28kinopoisk_id%3A582314+AND+%28episodes%3A%28S03E23+OR+S03E24+OR+S04E00+OR+S04E01%29%29%29+OR+%28kinopoisk_id%3A565035+AND+%28episodes%3A%28S03E14+OR+S03E15+OR+S04E00+OR+S04E01%29%29%29+OR+%28kinopoisk_id%3A498658+AND+%28episodes%3A%28S09E13+OR+S09E14+OR+S10E00+OR+S10E01%29%29%29+OR+%28kinopoisk_id%3A839108+AND+%28episodes%3A%28S01E06+OR+S01E07+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A673387+AND+%28episodes%3A%28S02E14+OR+S02E15+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A573577+AND+%28episodes%3A%28S04E14+OR+S04E15+OR+S05E00+OR+S05E01%29%29%29+OR+%28kinopoisk_id%3A432848+AND+%28episodes%3A%28S06E14+OR+S06E15+OR+S07E00+OR+S07E01%29%29%29+OR+%28kinopoisk_id%3A463684+AND+%28episodes%3A%28S04E14+OR+S04E15+OR+S05E00+OR+S05E01%29%29%29+OR+%28kinopoisk_id%3A505748+AND+%28episodes%3A%28S05E13+OR+S05E14+OR+S06E00+OR+S06E01%29%29%29+OR+%28kinopoisk_id%3A77164+AND+%28episodes%3A%28S25E23+OR+S25E24+OR+S26E00+OR+S26E01%29%29%29+OR+%28kinopoisk_id%3A682255+AND+%28episodes%3A%28S02E11+OR+S02E12+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A574704+AND+%28episodes%3A%28S02E12+OR+S02E13+OR+S03E00+OR+S03E01%29%29%29+OR+%28kinopoisk_id%3A841371+AND+%28episodes%3A%28S01E03+OR+S01E04+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A734112+AND+%28episodes%3A%28S01E14+OR+S01E15+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A251568+AND+%28episodes%3A%28S09E14+OR+S09E15+OR+S10E00+OR+S10E01%29%29%29+OR+%28kinopoisk_id%3A820573+AND+%28episodes%3A%28S01E13+OR+S01E14+OR+S02E00+OR+S02E01%29%29%29+OR+%28kinopoisk_id%3A229381+AND+%28episodes%3A%28S03E14+OR+S03E15+OR+S04E00+OR+S04E01%29%29%29)AND(indexed%3A[1+TO+7])&fl=kinopoisk_id&version=2.2&start=0&rows=2147483647&wt=json";
        System.out.println(downloadUrl(url));
    }

    /**
     * Replaces each query-syntax character with a space instead of escaping it, e.g. "spider-man:
     * far" becomes "spider man  far"; search() applies it to free text before placing that text
     * inside a field:(...) group.
     */
    private String remove(String q) {
        String res = q;
        for (char specSymbol : specSymbols) {
            res = res.replace(specSymbol, ' ');
        }
        return res;
    }

    /**
     * Prefixes a backslash to every query-syntax character, to ';' and to any whitespace so the
     * value is matched as one literal term, e.g. "a b/c" becomes "a\ b\/c".
     */
    private static String escapeQueryValue(String value) {
        String special = new String(specSymbols);
        StringBuilder buf = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (special.indexOf(c) >= 0 || c == '/' || c == ';' || Character.isWhitespace(c)) {
                buf.append('\\');
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Builds an OR group from the space-separated values of the "languages" parameter, which is
     * always read from that key while paramName only names the field, e.g. languages="en ru" gives
     * (languages:en OR languages:ru). Blank tokens from repeated spaces are skipped. Returns null
     * when the parameter is absent or has no non-blank token.
     */
    private String makeListConditionCondition(Map<String, String> params, String paramName) {
        String languagesParam = Utils.getString(params, LANGUAGES_KEY, null);
        if (languagesParam != null) {
            String[] languages = languagesParam.split(" ");
            StringBuilder buf = new StringBuilder();
            String delim = "";
            for (String lang : languages) {
                if (!StringHelper.isEmpty(lang)) {
                    buf.append(delim).append(paramName).append(":").append(escapeQueryValue(lang));
                    delim = " OR ";
                }
            }
            if (buf.length() > 0) {
                buf.insert(0, "(");
                buf.append(")");
                return buf.toString();
            }
        }
        return null;
    }

    @Override
    public SearchResults search(Map<String, String> params) throws ZonaSearchException {
        // A missing QUERY is treated as an empty string.
        String query = params.get("QUERY");
        if (query == null) {
            query = "";
        }

        StringBuffer q = new StringBuffer();
        // Stays null for person searches, so the static search does no re-sorting for them.
        Map<Long, Long> kinopoiskIds = null;

        String sort = null;

        // person_id takes priority, so QUERY and the language filter are ignored and results are
        // sorted by popularity.
        if (params.containsKey("person_id")) {
            sort = PERSON_SORT;
            q.append('(').append("personId").append(":")
                    .append(escapeQueryValue(String.valueOf(params.get("person_id"))))
                    .append(")");
        } else {
            sort = SEARCH_SORT;
            // The result may be null (blank query or scrape failure) or empty (no poster links
            // found); both cases fall back to a search by name.
            kinopoiskIds = getKinopoiskIds(query);
            q.append('(');
            if (kinopoiskIds == null || kinopoiskIds.isEmpty()) {
                // Lower-cases the text and folds Cyrillic ё into е so the name fields match either
                // spelling, then strips syntax characters so they do not reach the query.
                query = query.toLowerCase().replace('\u0451', '\u0435');
                query = remove(query).trim();

                // Matches the words against both the original name and the Russian search name,
                // e.g. (name_original:(matrix) OR name_rus_search:(matrix)).
                q.append("name_original").append(":(").append(query).append(") OR ").append("name_rus_search")
                        .append(":(").append(query).append(")");
            } else {
                // With scraped ids the query is only their OR list, e.g. (id:301 OR id:455). The
                // HashMap iteration order does not matter here because rank order is restored
                // later from the map values.
                String delim = "";
                for (Map.Entry<Long, Long> entry : kinopoiskIds.entrySet()) {
                    q.append(delim);
                    delim = " OR ";
                    q.append("id").append(":").append(entry.getKey());
                }
            }
            q.append(')');
            String languagesCondition = makeListConditionCondition(params, "languages");
            if (languagesCondition != null) {
                // Appended directly after the closing parenthesis, e.g. (...)AND(languages:en OR
                // languages:ru).
                q.append("AND").append(languagesCondition);
            }
        }

        // The adult filter applies to both branches and is appended as AND(adult:false).
        if (!FilterParams.getInstance().isAdultEnabled()) {
            q.append("AND").append('(').append("adult").append(":false").append(')');
        }

        // getSearchEntityUrl is a format string that searchGeneric later fills with query, start
        // and rows. score is requested together with FIELDS_FOR_TOP.
        String search =
                SearchSourceRouter.getInstance().getSearchEntityUrl() + "&sort=" + sort + "&fl=score," + Utils
                        .collectionToString(FIELDS_FOR_TOP, ",");
        // kinopoiskIds is passed on so the static search can re-sort the hits by their scraped
        // rank.
        return search(q.toString(), search, 0, DEFAULT_ROW_LIMIT, ZonaEntitySearchResultParser.getInstance(),
                kinopoiskIds);
    }

    /**
     * Finds which of the given entities have changes worth reporting. Each entry maps an entity id
     * to its changed values. A quality change asks the torrent index for torrents below the new
     * quality, and an episodes_linked change asks it for torrents carrying those episodes. A
     * partner_episodes_linked change queries the entity index directly. Ids matched by either
     * query are then fetched as full entities. Returns null when nothing matched or a step failed;
     * errors are printed, not thrown.
     */
    public static SearchResults getChanges(Map<String, Map<String, Object>> changed) {
        String changedQueryUrl = SearchSourceRouter.getInstance().getSearchEntityForChanges();
        String torrentQueryUrl = SearchSourceRouter.getInstance().getSearchTorrentUrl();

        StringBuilder torrentQueryStr = new StringBuilder();
        StringBuilder changeQueryStr = new StringBuilder();
        for (Map.Entry<String, Map<String, Object>> changedEntitiesMap : changed.entrySet()) {
            String strId = changedEntitiesMap.getKey();
            Map<String, Object> changeMap = changedEntitiesMap.getValue();
            // Only one branch applies per entity, in the order quality, then episodes_linked, then
            // partner_episodes_linked. Example: quality=5 and audio_quality=3 for id 42 gives
            // "(kinopoisk_id:42 AND (quality_id:[* TO 4] OR audio_quality_id:[* TO 2])) OR ".
            if (changeMap.containsKey("quality")) {
                torrentQueryStr.append("(").append("kinopoisk_id").append(":").append(strId);
                torrentQueryStr.append(" AND (").append("quality_id").append(":[* TO ")
                        .append(Utils.getInt(changeMap, "quality") - 1).append("]");
                if (changeMap.containsKey("audio_quality")) {
                    torrentQueryStr.append(" OR ").append("audio_quality_id").append(":[* TO ")
                            .append(Utils.getInt(changeMap, "audio_quality") - 1).append("]");
                }
                torrentQueryStr.append("))");
                torrentQueryStr.append(" OR ");
            } else if (changeMap.containsKey("episodes_linked")) {
                torrentQueryStr.append("(").append("kinopoisk_id").append(":").append(strId);
                // The stored episodes_linked string is appended without escaping, so it must
                // already be valid query syntax.
                torrentQueryStr.append(" AND (").append("episodes").append(":")
                        .append(Utils.getString(changeMap, "episodes_linked"));
                torrentQueryStr.append("))");
                torrentQueryStr.append(" OR ");
            } else if (changeMap.containsKey("partner_episodes_linked")) {
                changeQueryStr.append("(").append("id").append(":").append(strId);
                changeQueryStr.append(" AND (").append("partner_episodes_linked").append(":").append(Utils
                        .getString(changeMap, "partner_episodes_linked"));
                changeQueryStr.append("))");
                changeQueryStr.append(" OR ");
            }
        }

        // Holds id:<value> terms; being a set, an entity matched by both queries is fetched only
        // once.
        Set<String> changedIds = new HashSet<>();
        // drop the trailing " OR "
        int endIndex = fixQuery(torrentQueryStr);
        // endIndex is 0 when no entity needed this query, in which case no request is made.
        if (endIndex > 0) {
            try {
                // The URL format receives the encoded query and the name of the field to return;
                // searchChangedEntities reads only the fully formatted URL.
                changedIds.addAll(searchChangedEntities(torrentQueryUrl, String.format(torrentQueryUrl,
                        URLEncoder.encode(torrentQueryStr.toString(), UTF8), "kinopoisk_id")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        endIndex = fixQuery(changeQueryStr);
        if (endIndex > 0) {
            try {
                changedIds.addAll(searchChangedEntities(changedQueryUrl, String.format(changedQueryUrl,
                        URLEncoder.encode(changeQueryStr.toString(), UTF8), "id")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!changedIds.isEmpty()) {
            try {
                // E.g. the terms id:42 and id:77 become (id:42 OR id:77), in HashSet order.
                String queryStr =
                        "(" + StringHelper.concat(changedIds, " OR ") + ")";
                // Fetches the full entity docs for every changed id and converts them with the
                // standard entity parser; the total comes from the response's numFound.
                String url = String.format(SearchSourceRouter.getInstance().getSearchEntityForChanges(),
                        URLEncoder.encode(queryStr, UTF8));
                String res = downloadUrl(url);
                Map<String, Object> response = (Map<String, Object>) JSON.parse(res);
                response = (Map<String, Object>) response.get("response");
                Object[] docs = (Object[]) response.get("docs");
                int numFound = ((Number) response.get("numFound")).intValue();
                List<SearchResult> elements =
                        Utils.transformCollection(docs, ZonaEntitySearchResultParser.getInstance());
                return new SearchResults(elements, numFound);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Cuts the last four characters, which are the " OR " each clause ends with, and returns the
     * remaining length. For example, "(id:5) OR " (10 chars) becomes "(id:5)" and 6 is returned. A
     * buffer of four characters or fewer yields 0, which callers treat as no query.
     */
    private static int fixQuery(StringBuilder queryBuf) {
        int endIndex = queryBuf.length();
        if (endIndex >= 4) {
            queryBuf.setLength(endIndex - 4);
            endIndex -= 4;
        } else {
            endIndex = 0;
        }
        return endIndex;
    }

    /**
     * Downloads an already formatted query URL and turns each doc into an id:<value> term. It
     * prefers kinopoisk_id, as in torrent docs, and falls back to id, as in entity docs, so both
     * query kinds feed the same set.
     */
    private static Set<String> searchChangedEntities(String queryUrl, String endcodedQueryStr) throws IOException {
        Set<String> changedIds = new HashSet<String>();
        String res = downloadUrl(endcodedQueryStr);
        Map<String, Object> response = (Map<String, Object>) JSON.parse(res);
        response = (Map<String, Object>) response.get("response");

        Object[] docs = (Object[]) response.get("docs");
        for (Object map : docs) {
            Map<String, Object> doc = (Map<String, Object>) map;
            String entityId = Utils.getString(doc, "kinopoisk_id", Utils.getString(doc, "id"));
            changedIds.add("id" + ":" + entityId);
        }
        return changedIds;
    }

    /**
     * Calls the notification URL, formatted with the movie id and the date, once per movie id per
     * process. The id is recorded only after a successful call, so a failed attempt is tried again
     * on the next call.
     */
    public static void sendMovieNotificationInfo(String movieId, String dateNotify) {
        if (!NOTIFICATION_ID_SENT.contains(movieId)) {
            String notificationUrl = SearchSourceRouter.getInstance().getMovieNotificationUrl();
            try {
                downloadUrl(String.format(notificationUrl, movieId, dateNotify));
                NOTIFICATION_ID_SENT.add(movieId);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the movie-of-the-day query and returns its first doc as a result, or null when there
     * is none. A FileNotFoundException is reported as info meaning there is no movie today; other
     * I/O errors are printed as stack traces.
     */
    public static SearchResult getMovieOfTheDay() {
        String moviesOfTheDayUrl = SearchSourceRouter.getInstance().getMovieOfTheDayUrl();
        try {
            // The URL format is filled with the literal "ofday".
            String res = downloadUrl(String.format(moviesOfTheDayUrl, "ofday"));
            Map<String, Object> response = (Map<String, Object>) JSON.parse(res);
            response = (Map<String, Object>) response.get("response");
            Object[] docs = (Object[]) response.get("docs");
            int numFound = ((Number) response.get("numFound")).intValue();
            SearchResults results =
                    new SearchResults(Utils.transformCollection(docs, ZonaEntitySearchResultParser.getInstance()),
                            numFound);
            if (results != null && results.size() > 0) {
                return results.get(0);
            }
        } catch (IOException e) {
            if (e instanceof FileNotFoundException) {
                System.err.println("INFO: there is no movie of the day");
            } else {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Scrapes the external film site's search page for the query and maps each found film id to
     * its 1-based position on the page, e.g. ids 301 then 455 give {301=1, 455=2}; a repeated id
     * keeps its last position. Returns null for a blank query. On an error it returns whatever map
     * exists at that point, which is null if the download failed.
     */
    private static Map<Long, Long> getKinopoiskIds(String query) {
        Map<Long, Long> kinopoiskIds = null;
        if (!StringHelper.isEmpty(query)) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The query is encoded in cp1251, the same charset used to decode the page, and
                // DEFAULT_ROW_LIMIT sets how many films the page lists.
                String searchKp =
                        "http://www.kinopoisk.ru/level/7/type/film/list/1/find/" + URLEncoder.encode(query.trim(),
                                CP1251) + "/order/relevant/perpage/" + DEFAULT_ROW_LIMIT + "/";
                Map<String, String> headers = FileDownload.getRequestHeaders(searchKp, Variable.BROWSERLIST_URL);
                // Downloads into memory with browser-like headers built from BROWSERLIST_URL and a
                // 5000 ms timeout.
                FileDownload.download(searchKp, bos, null, null, -1L, 5000, headers, null, null);
                String searchKpResult = new String(bos.toByteArray(), CP1251);
                long count = 0;
                kinopoiskIds = new HashMap<>();
                Matcher matcher = PATTERN.matcher(searchKpResult);
                while (matcher.find()) {
                    String id = matcher.group(1);
                    kinopoiskIds.put(Long.parseLong(id), ++count);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return kinopoiskIds;
    }

    /**
     * Updates one filter in the filter suite of the data provider for the given entity type id.
     * Temporary changes stay in memory only; others are also saved through FilterStatePersister.
     */
    public static void selectFilter(String entityType, String filterName, String filterValue, boolean temporary) {
        EntityType type = EntityType.getById(entityType);
        FilterSuite filterSuite = DataProviderFactory.getInstance().getDataProvider(type).getFilterSuite();
        filterSuite.setFilterState(filterName, filterValue, temporary);
        if (!temporary) {
            FilterStatePersister.getInstance().saveState(type, filterSuite);
        }
    }

    /**
     * Returns the current filter values of that entity type's filter suite as a name-to-value map.
     */
    public static Map<String, String> getFilterState(String entityType) {
        EntityType type = EntityType.getById(entityType);
        FilterSuite filterSuite = DataProviderFactory.getInstance().getDataProvider(type).getFilterSuite();
        return filterSuite.getFiltersState();
    }

    /**
     * Delegates the search to the data provider registered for the entity type id.
     */
    public static SearchResults searchEntity(SearchParams searchParams, String entityType) throws Exception {
        EntityType type = EntityType.getById(entityType);
        return DataProviderFactory.getInstance().getDataProvider(type).searchEntity(searchParams);
    }

    /**
     * Looks up one entity by strid or by numeric id, adding the adult filter when adult content is
     * disabled, e.g. id:123 becomes (id:123)AND(adult:false). Only one row is requested, and null
     * is returned when nothing matches. The id is not escaped, so it must already be a plain
     * value.
     */
    public static ZonaEntitySearchResult getEntityInternal(String id, boolean idIsStrid,
            ObjectConverter<Object, SearchResult> converter) throws ZonaSearchException {
        String fieldName = idIsStrid ? "strid" : "id";
        String q = fieldName + ":" + id;
        if (!FilterParams.getInstance().isAdultEnabled()) {
            q = String.format("(%s)AND(adult:false)", q);
        }
        SearchResults results =
                search(q, SearchSourceRouter.getInstance().getSearchEntityUrl(), 0, 1, converter, null);
        if (results.size() > 0) {
            return (ZonaEntitySearchResult) results.get(0);
        }
        return null;
    }

    public static SearchResults getEntities(List<String> ids) throws ZonaSearchException {
        return getEntities(ids, false);
    }

    /**
     * Fetches several entities with a single OR query, requesting as many rows as there are ids,
     * e.g. [e1, 2] gives (id:1) OR (id:2). With loadPartnerEpisodes, each clause also requires
     * partner_episodes_linked to exist ([* TO *]). A null or empty list returns empty results
     * without making a request.
     */
    public static SearchResults getEntities(List<String> ids, boolean loadPartnerEpisodes)
            throws ZonaSearchException {
        if (ids != null && !ids.isEmpty()) {
            StringBuilder q = new StringBuilder();
            for (Iterator<String> iterator = ids.iterator(); iterator.hasNext(); ) {
                String id = iterator.next();
                String entityId = getEntityId(id);
                q.append("(").append("id").append(":").append(entityId);
                if (loadPartnerEpisodes) {
                    q.append(" AND ").append("partner_episodes_linked").append(":[* TO *]");
                }
                q.append(")");
                if (iterator.hasNext()) {
                    q.append(" OR ");
                }
            }
            return search(q.toString(), SearchSourceRouter.getInstance().getSearchEntityUrl(), 0, ids.size(),
                    ZonaEntitySearchResultParser.getInstance(), null);
        }
        return new SearchResults(Collections.<SearchResult>emptyList(), 0);
    }

    /**
     * Strips one leading 'e' entity prefix: "e123" gives "123", while "123" is returned unchanged.
     */
    public static String getEntityId(String id) {
        if (id.startsWith("e")) {
            id = id.substring(1);
        }
        return id;
    }

    public static ZonaEntitySearchResult getEntity(String id) throws ZonaSearchException {
        return getEntity(id, false);
    }

    public static ZonaEntitySearchResult getEntity(final String id, final boolean useStrid) throws ZonaSearchException {
        return getEntity(id, useStrid, false, true, null);
    }

    /**
     * Fetches the entity on one thread and its torrents on another, then attaches the torrents
     * sorted by seeds and peers. With useStrid, the torrent fetch must wait for the entity because
     * torrents are keyed by the numeric id the lookup returns. Entity errors are rethrown first,
     * and torrent errors only when the entity was found. Returns null when no entity matched or
     * when waiting for the torrent thread failed.
     */
    public static ZonaEntitySearchResult getEntity(final String id, final boolean useStrid,
            final boolean loadRelations, boolean loadTorrents, final IDataReceiver<ZonaEntitySearchResult> callback)
            throws ZonaSearchException {
        // Carry either the result or the ZonaSearchException out of each worker thread, so it can
        // be rethrown on the calling thread after join.
        final ValueHolderWithException<ZonaEntitySearchResult, ZonaSearchException> dataHolder =
                new ValueHolderWithException<ZonaEntitySearchResult, ZonaSearchException>();

        final ValueHolderWithException<Object[], ZonaSearchException> torrentsDataHolder =
                new ValueHolderWithException<Object[], ZonaSearchException>();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String idForEntity = null;
                    if (useStrid) {
                        long strid = Utils.stridToLong(id);
                        idForEntity = String.valueOf(strid);
                    } else {
                        idForEntity = getEntityId(id);
                    }
                    ObjectConverter<Object, SearchResult> converter = ZonaEntitySearchResultParser.getInstance();
                    // With relations, the callback is handed to the relations parser, which calls
                    // it with the entity it builds. Without relations, it is called below with the
                    // plain result, even when that is null.
                    if (loadRelations) {
                        converter = new ZonaEntitySearchResultParserWithRels(new IDataReceiver<ZonaEntitySearchResult>() {
                            @Override
                            public void onReceive(ZonaEntitySearchResult data) {
                                if (callback != null) {
                                    callback.onReceive(data);
                                }
                            }
                        });
                    }
                    ZonaEntitySearchResult response = getEntityInternal(idForEntity, useStrid, converter);
                    dataHolder.setValue(response);
                    if (!loadRelations) {
                        if (callback != null) {
                            callback.onReceive(response);
                        }
                    }
                } catch (ZonaSearchException e) {
                    dataHolder.setException(e);
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();

        // torrents are looked up by the numeric entity id, which is only known after the strid lookup
        ValueHolder<String> holder = new ValueHolder<String>(id);
        // If the strid lookup found nothing, the holder keeps the original strid; any torrents
        // loaded for it are dropped later because the entity is null.
        if (useStrid) {
            try {
                thread.join();
                ZonaEntitySearchResult found = dataHolder.getValue();
                if (found != null) {
                    holder.setValue(found.getId());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The torrent thread is joined immediately, so the caller blocks until torrents are
        // loaded; an interrupted wait returns null without waiting for the entity thread.
        if (loadTorrents) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        Object[] torrentsData = loadTorrentsData(holder.getValue());
                        torrentsDataHolder.setValue(torrentsData);
                    } catch (ZonaSearchException e) {
                        torrentsDataHolder.setException(e);
                    }
                }
            };
            Thread t = new Thread(r);
            t.start();
            try {
                t.join();
            } catch (Exception e) {
                return null;
            }
        }

        try {
            // Without useStrid, this is the first wait for the entity thread.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (dataHolder.errorOccured()) {
            throw dataHolder.getException();
        }
        ZonaEntitySearchResult zonaEntitySearchResult = dataHolder.getValue();
        if (zonaEntitySearchResult != null) {
            if (torrentsDataHolder.errorOccured()) {
                throw torrentsDataHolder.getException();
            } else {
                // When loadTorrents is false the holder stays empty, so createTorrents receives
                // null and the entity gets an empty list.
                List<ZonaTorrentSearchResult> torrents =
                        createTorrents(zonaEntitySearchResult, torrentsDataHolder.getValue());
                zonaEntitySearchResult.setTorrents(torrents);
            }
            return zonaEntitySearchResult;
        }
        return null;
    }

    /**
     * Common request path: URL-encodes a non-empty query, fills the format's placeholders with
     * query, start and rows in that order, downloads, and converts each doc of the parsed
     * response. numFoundHolder receives the total hit count from SolrUtils, a null or empty query
     * is inserted as an empty string, and I/O errors are wrapped in ZonaSearchException.
     */
    public static <T> List<T> searchGeneric(String query, String format, int start, int rows,
            ObjectConverter<Object, T> converter, Map<Long, Long> kinopoiskIds,
            ValueHolder<Integer> numFoundHolder) throws ZonaSearchException {
        try {
            if (StringHelper.isEmpty(query)) {
                query = "";
            } else {
                query = URLEncoder.encode(query, UTF8);
            }
            String queryUrl = String.format(format, query, start, rows);
            String response = downloadUrl(queryUrl);
            Object[] array = SolrUtils.parseSolrResponse(response, numFoundHolder);
            return Utils.transformCollection(array, converter);
        } catch (IOException e) {
            throw new ZonaSearchException(e);
        }
    }

    /**
     * Runs searchGeneric and, when a rank map is given, stable-sorts the hits by rank. Each result
     * id loses its first character (e.g. "e455" becomes 455) and is looked up in the map, so the
     * order follows the scraped page. Errors during a comparison are printed and the pair counts
     * as equal. numFound is left as the index reported it.
     */
    public static SearchResults search(String query, String format, int start, int rows,
            ObjectConverter<Object, SearchResult> converter, final Map<Long, Long> kinopoiskIds)
            throws ZonaSearchException {
        ValueHolder<Integer> numFoundHolder = new ValueHolder<Integer>();
        List<SearchResult> elements = searchGeneric(query, format, start, rows, converter, kinopoiskIds, numFoundHolder);
        if (kinopoiskIds != null && !kinopoiskIds.isEmpty()) {
            Collections.sort(elements, new Comparator<SearchResult>() {
                @Override
                public int compare(SearchResult o1, SearchResult o2) {
                    try {
                        return Utils.getLong(kinopoiskIds, Long.parseLong(o1.getId().substring(1)))
                                .compareTo(Utils.getLong(kinopoiskIds,
                                        Long.parseLong(o2.getId().substring(1))));
                    } catch (Exception e) {
                        System.err.println(e);
                    }
                    return 0;
                }
            });
        }
        return new SearchResults(elements, numFoundHolder.getValue());
    }

    /**
     * Resends a GET-style URL as a form POST to the part before '?', decoding each key=value pair
     * from UTF-8 so the client can encode it again in the body. The URL must contain '?' and each
     * pair a non-empty value after '='; a value containing '=' keeps only its part before that
     * sign.
     */
    private static String downloadViaPost(String url) throws IOException {
        String[] urlAndParamsStr = url.split("\\?");
        String address = urlAndParamsStr[0];
        PostMethod method = new PostMethod(address);

        String[] params = urlAndParamsStr[1].split("&");
        for (String param : params) {
            String[] pair = param.split("=");
            String key = pair[0];
            String value = URLDecoder.decode(pair[1], "UTF-8");
            method.addParameter(key, value);
        }
        return HttpHelper.executeMethod(method).getResponse();
    }

    /**
     * Downloads the torrent docs for one entity from the torrent list URL, stripping any 'e'
     * prefix from the id, and returns the raw docs array for createTorrents.
     */
    public static Object[] loadTorrentsData(String id) throws ZonaSearchException {
        try {
            String entityId = getEntityId(id);
            String url = SearchSourceRouter.getInstance().getSearchTorrentListUrl(entityId);
            String res = downloadUrl(url);
            Map<String, Object> torrentMap = (Map<String, Object>) JSON.parse(res);
            torrentMap = (Map<String, Object>) torrentMap.get("response");
            return (Object[]) torrentMap.get("docs");
        } catch (IOException e) {
            throw new ZonaSearchException(e);
        }
    }

    public static String updateEpisodesLinked(String id) throws ZonaSearchException {
        return updateEpisodesLinked(id, false);
    }

    /**
     * Reads one entity's episodes_linked (or partner_episodes_linked) field and returns it
     * re-sorted by EpisodeUtils with spaces between episodes, or null when the entity is not
     * found. The first character of id is always dropped, so it must carry a one-letter prefix
     * such as "e". The query text goes into the format without URL-encoding, and rows is
     * Integer.MAX_VALUE.
     */
    public static String updateEpisodesLinked(String id, boolean partner) throws ZonaSearchException {
        try {
            String queryUrl = SearchSourceRouter.getInstance().getSearchEntityUrl() + "&fl="
                    + (partner ? "partner_episodes_linked" : "episodes_linked");
            queryUrl = String.format(queryUrl, "id" + ":" + id.substring(1), 0,
                    Integer.MAX_VALUE);
            String res = downloadUrl(queryUrl);

            Map<String, Object> responseMap = (Map<String, Object>) JSON.parse(res);
            responseMap = (Map<String, Object>) responseMap.get("response");
            Object[] docs = (Object[]) responseMap.get("docs");
            if (docs.length > 0) {
                Map<String, Object> entity = (Map<String, Object>) docs[0];
                return EpisodeUtils.getSortedEpisodes(Utils.getString(entity,
                        partner ? "partner_episodes_linked" : "episodes_linked"), " ");
            }
            return null;
        } catch (IOException e) {
            throw new ZonaSearchException(e);
        }
    }

    /**
     * Copies the provider's preferred languages into the search parameters as comma-separated
     * codes: voice languages under "languages" and subtitle languages under "languagesSubtitle".
     * Nothing is added without a provider, when it does not ask for filtering, or when it has no
     * settings.
     */
    private static void addLangSettings(Map<String, String> params) {
        if (LANG_SETTINGS_PROVIDER != null) {
            Map<String, Object> prefSettings = LANG_SETTINGS_PROVIDER.getPreferredLanguages();
            if (LANG_SETTINGS_PROVIDER.isNeedFilterPreferredLanguages() && prefSettings != null) {
                String languages = extractLang(prefSettings, "voice-");
                params.put(LANGUAGES_KEY, languages);
                languages = extractLang(prefSettings, "subtitles-");
                params.put("languagesSubtitle", languages);
            }
        }
    }

    /**
     * Collects codePrefix+i for i from 1 to 9, stopping at the first slot whose prefer-language-i
     * flag is false. Example: flags 1 and 2 true, flag 3 false, voice-1=rus and voice-2=eng give
     * "rus,eng"; a false first flag gives an empty string.
     */
    private static String extractLang(Map<String, Object> prefSettings, String codePrefix) {
        StringBuilder languagesStr = new StringBuilder();
        String sep = "";
        for (int i = 1; i < 10; ++i) {
            if (!Utils.getBool(prefSettings, "prefer-language-" + i)) {
                break;
            }
            String langCode = Utils.getString(prefSettings, codePrefix + i);
            languagesStr.append(sep).append(langCode);
            sep = ",";
        }
        return languagesStr.toString();
    }

    /**
     * Looks up one torrent by entity id and hash, then loads its entity without torrents or
     * relations and combines the two. Returns null when no doc or kinopoisk_id is found, when the
     * entity is missing, or on any error.
     */
    public static ZonaTorrentSearchResult getTorrent(Map<String, String> params) {
        try {
            String url = SearchSourceRouter.getInstance().getSearchTorrentUrl(params.get("id"),
                    params.get("hash"));
            String res = downloadUrl(url);
            Map<String, Object> torrentResponse = (Map<String, Object>) JSON.parse(res);
            torrentResponse = (Map<String, Object>) torrentResponse.get("response");
            Object[] torrentDocs = (Object[]) torrentResponse.get("docs");
            // With no docs an empty map is used, so the kinopoisk_id check below returns null for
            // that case as well.
            Map<String, Object> torrent = torrentDocs.length > 0 ? (Map<String, Object>) torrentDocs[0]
                                                                 : Collections
                                                                         .<String, Object>emptyMap();
            Object kinopoiskId = torrent.get("kinopoisk_id");
            if (kinopoiskId == null) {
                return null;
            }

            ZonaEntitySearchResult entity =
                    getEntity("e" + kinopoiskId, false, false, false, null);
            if (entity == null) {
                return null;
            }
            return ZonaTorrentSearchResult.createBasisOfServerResponse(torrent, entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves torrents by hash in two batched passes of at most 50 items: first the torrent docs
     * by hash, then their entities by id. For example, 120 hashes are requested as slices 0–50,
     * 50–100 and 100–120. A failed batch is printed and skipped.
     */
    public static List<ZonaTorrentSearchResult> getTorrents(List<String> hashes) {
        int maxSize = 50;
        int size = hashes.size();
        // Keyed by entity id in first-seen order, so a later torrent of the same entity replaces
        // the earlier doc and at most one torrent per entity is returned. Docs with a kinopoisk_id
        // of 0 or less are dropped.
        Map<String, Map<String, Object>> torrentsTmp = new LinkedHashMap<>();
        for (int i = 0; i < size; i += maxSize) {
            List<String> subList = hashes.subList(i, Math.min(i + maxSize, size));
            try {
                String url = SearchSourceRouter.getInstance().getSearchTorrentUrl(subList);
                String res = downloadUrl(url);
                Map<String, Object> torrents = (Map<String, Object>) JSON.parse(res);
                torrents = (Map<String, Object>) torrents.get("response");
                Object[] docs = (Object[]) torrents.get("docs");
                for (Object doc : docs) {
                    Map<String, Object> torrent = (Map<String, Object>) doc;
                    long kinopoiskId = Utils.getLong(torrent, "kinopoisk_id");
                    if (kinopoiskId > 0) {
                        torrentsTmp.put(Long.toString(kinopoiskId), torrent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<String> ids = new ArrayList<>(torrentsTmp.keySet());
        size = ids.size();
        Map<String, ZonaEntitySearchResult> entities = new HashMap<>();
        for (int i = 0; i < size; i += maxSize) {
            List<String> subList = ids.subList(i, Math.min(i + maxSize, size));
            try {
                // Ids here carry no 'e' prefix; getEntities accepts both forms through
                // getEntityId.
                SearchResults srs = getEntities(subList);
                for (SearchResult sr : srs.getResults()) {
                    entities.put(sr.getId(), (ZonaEntitySearchResult) sr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<ZonaTorrentSearchResult> torrents = new ArrayList<>(hashes.size());
        // Entities are matched by the 'e'-prefixed id; a torrent whose entity batch failed or
        // returned nothing gets a null entity.
        for (Map<String, Object> torrent : torrentsTmp.values()) {
            long kinopoiskId = Utils.getLong(torrent, "kinopoisk_id");
            torrents.add(
                    ZonaTorrentSearchResult.createBasisOfServerResponse(torrent, entities.get("e" + kinopoiskId)));
        }
        return torrents;
    }

    /**
     * Wraps each raw torrent doc together with its entity and sorts them by seeds, then by peers,
     * both descending; a null array yields an empty list. The elapsed time and count are printed
     * to stderr.
     */
    public static List<ZonaTorrentSearchResult> createTorrents(ZonaEntitySearchResult entity, Object[] objects) {
        long startTime = System.currentTimeMillis();
        List<ZonaTorrentSearchResult> torrents = new LinkedList<>();
        if (objects != null) {
            for (Object object : objects) {
                Map<String, Object> torrent = (Map<String, Object>) object;
                torrents.add(ZonaTorrentSearchResult.createBasisOfServerResponse(torrent, entity));
            }
            Collections.sort(torrents, new ComparatorBySeedsAndPeers());
        }
        long endTime = System.currentTimeMillis();
        System.err.println(
                "createTorrents " + (endTime - startTime) + " " + torrents.size() + " currentTime: " + endTime);
        return torrents;
    }

    /**
     * Puts torrents with more seeds first and breaks ties by more peers, e.g. seeds 10/peers 1
     * comes before seeds 3/peers 50, and seeds 5/peers 8 before seeds 5/peers 2.
     */
    private static class ComparatorBySeedsAndPeers implements Comparator<ZonaTorrentSearchResult> {
        @Override
        public int compare(ZonaTorrentSearchResult o1, ZonaTorrentSearchResult o2) {
            Integer seeds1 = o1.getSeedsAsInt();
            // compare to do reverse sorting
            Integer seeds2 = o2.getSeedsAsInt();
            // The ascending comparison only detects whether the seeds differ; the reversed
            // comparison supplies the descending sign.
            int res = seeds1.compareTo(seeds2);
            if (res != 0) {
                return seeds2.compareTo(seeds1);
            }

            Integer peers1 = o1.getPeersAsInt();
            Integer peers2 = o2.getPeersAsInt();
            return peers2.compareTo(peers1);
        }
    }

    /**
     * Downloads a URL as UTF-8 text with a gzip header and a 10000 ms timeout. If the error
     * message reports HTTP 400 or 414, the request is sent once more as a POST. Any other I/O
     * failure starts up to three retries without gzip, at 10000, 15000 and 20000 ms timeouts with
     * a 5–7 s pause after each failure. If all three fail, the last exception is rethrown.
     */
    public static String downloadUrl(String urlStr) throws IOException {
        Map<String, String> headerMap = new HashMap<String, String>(1);
        FileDownload.addGzipHeader(headerMap);
        int timeout = 10000;
        try {
            return downloadUrl(urlStr, timeout, headerMap);
        } catch (IOException e) {
            // Depends on the exception's message text; 400 and 414 go to POST, where the
            // parameters travel in the body instead of the URL.
            if (e.getMessage().contains("Server returned HTTP response code: 400")
                    || e.getMessage().contains("Server returned HTTP response code: 414")) {
                return downloadViaPost(urlStr);
            }
            headerMap.clear();
            // retry without the gzip header, with a growing timeout
            IOException ioe = null;
            // The pause also happens after the third failure, before the exception is rethrown.
            for (int i = 0; i < 3; ++i) {
                try {
                    return downloadUrl(urlStr, timeout, headerMap);
                } catch (IOException ex) {
                    ioe = ex;
                    timeout += 5000;
                    try {
                        Thread.sleep(5000 + (long) (2000 * Math.random()));
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            if (ioe != null) {
                throw ioe;
            }
            throw new RuntimeException("unknown error downloadUrl " + urlStr);
        }
    }

    /**
     * Shared low-level fetch: UTF-8 decoding, the given timeout and headers, and a fresh
     * response-header map on each call.
     */
    private static String downloadUrl(String urlStr, int timeout, Map<String, String> headerMap) throws IOException {
        return FileDownload
                .downloadUrl(urlStr, UTF8_CHARSET, timeout, headerMap, null, new HashMap<String, List<String>>());
    }

    @Override
    public String getSearchType() {
        return "video";
    }

    public List<EntityType> getSearchTypes() {
        return ENTITY_TYPES;
    }

    @Override
    public String getName() {
        return "Zona";
    }

    /**
     * There is no login step: the runnable is returned unchanged and loginInfoHolder is left
     * untouched.
     */
    @Override
    public IRunnableWithException<Exception> wrapLogin(IRunnableWithException<Exception> r, Map<String, String> query,
            ValueHolder<Map<String, Object>> loginInfoHolder) {
        return r;
    }

    /**
     * Queries the external film site's suggestion endpoint and turns its JSON map into rows with
     * id, imageUrl, title, original, type and year. Browser headers are built for the site root
     * before the real URL, which adds a random query_id and the current time. Only movie, episode
     * and person entries with a positive year are kept. A 1000 ms timeout applies, and a null
     * parse returns null.
     */
    public static List<Map<String, String>> quickSearch(String query) throws IOException {
        long time = System.currentTimeMillis();

        String url = "http://www.kinopoisk.ru/";
        Map<String, String> headers = FileDownload.getRequestHeaders(url, Variable.BROWSERLIST_URL);
        FileDownload.addGzipHeader(headers);
        url = "http://www.kinopoisk.ru/handler_search.php?q=" + URLEncoder.encode(query, "utf8") + "&query_id="
                + Math.random() + "&topsuggest=true&_=" + time;

        String res = FileDownload.downloadUrl(url, CP1251_CHARSET, 1000, headers, null, new HashMap<String, List<String>>());

        Map<String, Object> json = (Map<String, Object>) JSON.parse(res);
        if (json == null) {
            return null;
        }

        // category carries over between entries: an entry without a type keeps the previous
        // category, except that "episode" becomes "movie".
        String category = "other";

        List<Map<String, String>> result = new ArrayList<>(Math.max(0, json.size() - 1));

        Set<Map.Entry<String, Object>> entrySet = json.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            Object value = entry.getValue();
            if (value instanceof Map == false) {
                continue;
            }

            Map<String, Object> suggestion = (Map<String, Object>) value;

            String type = (String) suggestion.get("type");
            boolean serial = "serial".equals(suggestion.get("is_serial"));

            if (StringHelper.isEmpty(type)) {
                if ("episode".equals(category)) {
                    category = "movie";
                }
            } else if ("first".equals(type)) {
                // For a "first" entry the kind comes from its link path: /film/ gives movie or
                // episode depending on is_serial, /name/ gives a person, and anything else is
                // skipped.
                String link = (String) suggestion.get("link");
                if (link.startsWith("/film/")) {
                    // это обычный запрос фильм
                    category = serial ? "episode" : "movie";
                } else if (link.startsWith("/name/")) {
                    // человек
                    category = "person";
                } else {
                    category = "other";
                }
            } else if ("film".equals(type)) {
                category = serial ? "episode" : "movie";
            } else if ("people".equals(type)) {
                category = "person";
            } else {
                category = "other";
            }

            if ("other".equals(category)) {
                continue;
            }

            // Keeps only the first whitespace-separated token, e.g. "2010 – 2014" gives 2010;
            // entries with no year or a non-positive one are skipped.
            String year = Utils.getString(suggestion, "year", null);
            if (!StringHelper.isEmpty(year)) {
                year = year.split("\\s+")[0];
            }

            Integer yearVal = Utils.toInt(year, null);
            if (yearVal == null || yearVal.intValue() <= 0) {
                continue;
            }

            Map<String, String> resp = new HashMap<>(5);
            long id = Utils.getLong(suggestion, "id");
            boolean isPerson = "person".equals(category);
            // Persons get a "p" prefix and films an "e" prefix, the same entity form that
            // getEntityId strips; the image comes from the actor-photo or the preview URL to
            // match.
            resp.put("id", (isPerson ? "p" : "e") + id);
            if (isPerson) {
                resp.put("imageUrl", SearchSourceRouter.getInstance().makeActorPhotoUrl(id));
            } else {
                resp.put("imageUrl", SearchSourceRouter.getInstance().makePreviewUrl((int) id, false));
            }

            String origTitle = Utils.getString(suggestion, "name");
            // Falls back to the original name when no Russian title is given.
            String rusTitle = Utils.getString(suggestion, "rus", origTitle);
            resp.put("title", rusTitle);
            resp.put("original", origTitle);
            resp.put("type", category);
            resp.put("year", String.valueOf(yearVal));

            result.add(resp);
        }

        return result;
    }

    /**
     * Scores how alike two names are, from 1 for equal strings down to 0. Names that differ only
     * in whitespace score 0.9; when one contains the other, the score is the length ratio;
     * otherwise it is the share of shared words. Comparison is case-sensitive and null names are
     * not accepted.
     */
    public static double getNameEvalCoeff(String name1, String name2) {
        if (name1.equals(name2)) {
            return 1;
        }
        if (name1.replaceAll("\\s+", "").equals(name2.replaceAll("\\s+", ""))) {
            return 0.9;
        } else if (name1.contains(name2) || name2.contains(name1)) {
            // one name contains the other: ratio of the shorter length to the longer one
            double l1 = name1.length();
            // E.g. "star wars" (9 chars) inside "star wars saga" (14) gives 9/14 ≈ 0.64; an empty
            // name inside any non-empty one gives 0.
            double l2 = name2.length();
            return Math.min(l1, l2) / Math.max(l1, l2);
        } else {
            // otherwise: number of common words divided by the larger word count
            Set<String> set = new HashSet<String>(Arrays.asList(name1.split("\\s+")));
            int initialSize = set.size();
            Set<String> set2 = new HashSet<String>(Arrays.asList(name2.split("\\s+")));
            // Example: "the big day" against "a big day out" has 3 and 4 words with 2 shared, so
            // (3−1)/4 = 0.5; repeated words count once because both sides are sets.
            set.removeAll(set2);
            return (initialSize - set.size()) / (double) Math.max(initialSize, set2.size());
        }

    }
}
