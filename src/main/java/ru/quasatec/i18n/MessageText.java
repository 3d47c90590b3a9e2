package ru.quasatec.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The program's texts by key, from the bundle ru.quasatec.i18n.messages: messages.properties holds
 * the default language (Russian) and messages_&lt;lang&gt;.properties the other locales, whose
 * missing keys fall back to the default language's text.
 */
public class MessageText {
    public static final Locale LOCALE_RUSSIAN = LocaleProvider.getLocales().get(0);

    private static final String BUNDLE_NAME = "ru.quasatec.i18n.messages";
    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    public static Locale[] getLocales() {
        return LocaleProvider.getLocales().toArray(new Locale[0]);
    }

    /**
     * The supported locale of the system's language, or the default language's when there is none.
     */
    public static Locale getCurrentLocale() {
        String language = Locale.getDefault().getLanguage();
        for (Locale locale : LocaleProvider.getLocales()) {
            if (locale.getLanguage().equals(language)) {
                return locale;
            }
        }
        return LOCALE_RUSSIAN;
    }

    /**
     * The language whose texts stand in for lang's: the default language, which is its own.
     */
    public static String getDefaultLang(String lang) {
        return LOCALE_RUSSIAN.getLanguage();
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    /**
     * The key's text for the current locale with {0}, {1}, ... replaced by params; the key itself
     * when no text has it.
     */
    public static String getString(String key, String[] params) {
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, getCurrentLocale(), CONTROL);
        if (!bundle.containsKey(key)) {
            return key;
        }
        String text = bundle.getString(key);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                text = text.replace("{" + i + "}", String.valueOf(params[i]));
            }
        }
        return text;
    }
}
