/*
 * Builds per-language maps of display text for the locales MessageText supplies: titles,
 * descriptions, person names, formatted numbers and ratings. Each lookup tries the exact language,
 * then the language that MessageText.getDefaultLang gives for it, then a fixed fallback value.
 * Descriptions follow the default-language chain further, until it stops changing. Person names
 * and ratings are turned into JSON strings with JSON.toString so they can be stored as plain field
 * values.
 */
package ru.normevel.search.zona;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import ru.normevel.core.utils.ISO639;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.quasatec.i18n.MessageText;

public class Utils {

    /**
     * <lang, translation>
     */
    public static Map<String, String> getInternationalizedTitle(ZonaEntitySearchResult result, boolean showYear) {
        Map<String, String> imap = new HashMap<String, String>();

        Integer year = result.getYear();

        for (Locale locale : MessageText.getLocales()) {
            String lang = locale.getLanguage();
            String langName = result.getName(lang);
            // This is only one fallback step; the language returned by getDefaultLang is not
            // itself followed further.
            if (StringHelper.isEmpty(langName)) {
                langName = result.getName(MessageText.getDefaultLang(lang));
            }
            if (!StringHelper.isEmpty(langName)) {
                // The year is added as " (2010)" only when showYear is set and the year is
                // positive. The fallback result.getName() below never gets a year.
                imap.put(lang, langName + ((year == null || year <= 0 || !showYear) ? "" : " (" + year + ")"));
            } else {
                imap.put(lang, result.getName());
            }
        }

        return imap;
    }

    /**
     * <lang, translation>
     */
    public static Map<String, String> getInternationalizedTitle(Map<String, String> nameMap, String defaultName) {
        Map<String, String> imap = new HashMap<>();

        for (Locale locale : MessageText.getLocales()) {
            String lang = locale.getLanguage();
            // A null nameMap gives defaultName for every locale.
            if (nameMap == null) {
                imap.put(lang, defaultName);
                continue;
            }
            String langName = nameMap.get(lang);
            if (StringHelper.isEmpty(langName)) {
                langName = nameMap.get(MessageText.getDefaultLang(lang));
            }
            if (!StringHelper.isEmpty(langName)) {
                imap.put(lang, langName);
            } else {
                imap.put(lang, defaultName);
            }
        }

        return imap;
    }

    /**
     * <lang, desc>
     */
    public static Map<String, String> getInternationalizedDescription(ZonaEntitySearchResult result) {
        Map<String, String> descMap = new HashMap<String, String>();

        for (Locale locale : MessageText.getLocales()) {
            String lang = locale.getLanguage();
            String desc = result.getDescription(lang);
            if (StringHelper.isEmpty(desc)) {
                // The chain moves from each language to its getDefaultLang result. It stops at the
                // first non-empty description, or when getDefaultLang returns the language it was
                // given, which marks the end of the chain.
                String parent = lang;
                String child = null;
                while (StringHelper.isEmpty(desc)) {
                    child = parent;
                    parent = MessageText.getDefaultLang(child);
                    desc = result.getDescription(parent);
                    if (child.equals(parent)) {
                        break;
                    }
                }
            }
            if (!StringHelper.isEmpty(desc)) {
                descMap.put(lang, desc);
            } else {
                // When the whole chain yields nothing, the generic description from getDesc is
                // used.
                descMap.put(lang, result.getDesc());
            }
        }

        return descMap;
    }

    /**
     * Переводим имя актера на все языки
     *
     * @param map
     */
    public static Map<String, Object> internationalizePerson(Map<String, Object> map) {
        Map<String, String> nameMap = new HashMap<String, String>();

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            // Keys such as "name_en" take the text after the first underscore and convert it with
            // ISO639.getCode. Plain "name", or a suffix that converts to nothing, is treated as
            // Russian.
            if (key.startsWith("name")) {
                int us = key.indexOf('_');
                String lang = null;
                if (us > 0) {
                    lang = ISO639.getCode(key.substring(us + 1));
                }

                // язык не определен, считаем что это русский
                if (StringHelper.isEmpty(lang)) {
                    lang = "ru";
                }

                // Every "name..." value must be a String, or the cast throws ClassCastException.
                nameMap.put(lang, (String) entry.getValue());
            }
        }

        Map<String, String> imap = new HashMap<String, String>();

        for (Locale locale : MessageText.getLocales()) {
            String lang = locale.getLanguage();
            String langName = nameMap.get(lang);
            if (StringHelper.isEmpty(langName)) {

                langName = nameMap.get(MessageText.getDefaultLang(lang));
            }
            if (!StringHelper.isEmpty(langName)) {
                imap.put(lang, langName);
            } else {
                // With no name for the locale or its default language, the original "name" value
                // is used unchanged.
                imap.put(lang, (String) map.get("name"));
            }
        }

        // The input map is copied, so it is not modified. Only "name" is replaced, by the JSON of
        // the language-to-name map, and all other keys are kept.
        Map<String, Object> out = new HashMap<String, Object>(map);
        out.put("name", JSON.toString(imap));

        return out;
    }

    public static Map<String, String> getInternationalizedDouble(double value) {
        Map<String, String> map = new HashMap<String, String>();

        for (Locale locale : MessageText.getLocales()) {
            // Formats with one decimal and the locale's own separator; for example, 7.46 gives
            // "7.5" for an English locale and "7,5" for a Russian one.
            map.put(locale.getLanguage(), String.format(locale, "%.1f", value));
        }

        return map;
    }

    /**
     * Преобразуем значение рейтинга из строки в map<language, value>
     *
     * @param ratingText
     */
    public static Map<String, Object> formatRating(String ratingText) {
        // Keys keep the insertion order "value", then "fewVotes". The defaults "" and false remain
        // for empty text, unparsable text or a rating below 1.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("value", "");
        map.put("fewVotes", false);

        if (!StringHelper.isEmpty(ratingText)) {
            try {
                double rating = Double.parseDouble(ratingText);
                boolean fewVotes = rating < 0; // отрицательный считаем что мнений мало
                if (fewVotes) {
                    // For example, "-2.7" gives fewVotes true and a rating of 7.3, stored as
                    // per-locale JSON. "-9.5" gives 0.5, which is below 1, so both defaults stay
                    // and fewVotes remains false.
                    rating = 10D + rating; // отрицательный рейтинг - искусственный. К значению прибавляем 10D
                }
                if (rating >= 1) {
                    map.put("value", JSON.toString(getInternationalizedDouble(rating)));
                    map.put("fewVotes", fewVotes);
                }
            } catch (NumberFormatException e) {
                // пропускаем
            }
        }

        return map;
    }
}
