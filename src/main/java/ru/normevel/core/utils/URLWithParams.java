/*
 * Splits a URL into its address without the query and an ordered map of query parameters, and can
 * rebuild the address from that map. The map is built once in the constructor and returned live,
 * so edits to it show up in getUrlWithParams.
 */
package ru.normevel.core.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Класс для работы с параметрами урла.
 */
public class URLWithParams {
    private URL url;
    private LinkedHashMap<String, String> params;
    private String urlWithoutParams;

    public URLWithParams(URL url) {
        this.url = url;

        // определяем строку урла без параметров
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(url.getProtocol());
        urlBuffer.append(":");
        if (!StringHelper.isEmpty(url.getAuthority())) {
            urlBuffer.append("//");
            urlBuffer.append(url.getAuthority());
        }
        if (url.getPath() != null) {
            urlBuffer.append(url.getPath());
        }
        urlWithoutParams = urlBuffer.toString();

        params = parseParams(url.getQuery());
    }

    public URLWithParams(String url) throws MalformedURLException {
        this(new URL(url));
    }

    /**
     * Вычленить переменные из строки запроса
     */
    public static LinkedHashMap<String, String> parseParams(String query) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        if (query != null) {
            // Each piece splits at its first '=', with no decoding. A piece without '=' gets an
            // empty value. A repeated key keeps its first position but takes its last value, so
            // "a=1&b&a=2" gives {a=2, b=}.
            for (String param : query.split("&")) {
                String key = param;
                String value = "";
                int j = param.indexOf('=');
                if (j >= 0) {
                    key = param.substring(0, j);
                    value = param.substring(j + 1);
                }
                params.put(key, value);
            }
        }
        return params;
    }

    public URL getUrl() {
        return url;
    }

    public LinkedHashMap<String, String> getParams() {
        return params;
    }

    public String getUrlWithoutParams() {
        return urlWithoutParams;
    }

    public String getUrlWithParams() {
        StringBuffer result = new StringBuffer(getUrlWithoutParams());
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Every entry is written as key=value, so a key parsed without '=' comes back as "b=".
            result.append(first ? "?" : "&");
            first = false;

            result.append(entry.getKey());
            result.append("=");
            result.append(entry.getValue());
        }

        return result.toString();
    }
}
