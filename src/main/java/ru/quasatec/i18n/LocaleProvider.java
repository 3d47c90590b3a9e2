package ru.quasatec.i18n;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The locales the program has texts for; the first is the default language.
 */
public class LocaleProvider {
    private static final List<Locale> LOCALES = Collections.unmodifiableList(Arrays.asList(
            Locale.forLanguageTag("ru"), Locale.ENGLISH));

    public static List<Locale> getLocales() {
        return LOCALES;
    }
}
