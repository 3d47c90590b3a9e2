package ru.quasatec.variables;

import ru.normevel.core.utils.IValueProvider;

/**
 * The hosts and URLs of the services the program talks to. A value is the default below unless
 * VariableProvider has an override for it; toString() gives the value, so a variable can be
 * concatenated like a string.
 */
public enum Variable implements IValueProvider<String> {
    /** The site, scheme://host with no trailing slash. */
    ZONA_URL("http://site.example"),
    /** The site's bare domain. */
    ZONA_RU("site.example"),
    /** The host of the program's files for update. */
    DL_ZONA("http://dl.site.example"),
    SYNC_SERVER_HOST("http://sync.site.example"),
    TV_SEARCH_HOST("http://tv.site.example"),
    /** The JSON list of TV channels. */
    JSON_TV_URL("http://tv.site.example/channels.json"),
    /** The bare host of share links. */
    GETZ_TV("share.site.example"),
    /** The local search index (the zsolr plugin's Solr), scheme://host:port with no trailing slash. */
    LOCAL_SEARCH_HOST("http://127.0.0.1:8983"),
    /** The Solr server of the partners' episodes. */
    SEARCH_PARTNER_HOST("http://partner.search-index.example"),
    /** The gzipped list of browser User-Agent lines. */
    BROWSERLIST_URL("http://browserlist.example/agents.txt.gz"),
    /** last.fm's site, whose track pages name the covers. */
    LAST_FM("http://www.last.fm"),
    /** VK's API, its methods' base URL. */
    VK_API("https://api.vk.com/method/"),
    /** VK's sign-in, the base URL of its authorize page. */
    VK_OAUTH("https://oauth.vk.com/");

    private final String defaultValue;

    Variable(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String getValue() {
        return VariableProvider.getValue(this);
    }

    @Override
    public String toString() {
        return getValue();
    }
}
