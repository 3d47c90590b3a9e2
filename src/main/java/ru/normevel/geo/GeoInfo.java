package ru.normevel.geo;

import java.util.Locale;

import ru.normevel.core.utils.StringHelper;

/**
 * The user's country, which decides what partner episodes may be shown.
 */
public class GeoInfo {
    private final String country;

    public GeoInfo(String country) {
        this.country = country;
    }

    /**
     * The country of the system's locale, or null when the locale names none.
     */
    public static GeoInfo fromLocale() {
        String country = Locale.getDefault().getCountry();
        return StringHelper.isEmpty(country) ? null : new GeoInfo(country);
    }

    /**
     * The two-letter country code, such as "RU".
     */
    public String getCountry() {
        return country;
    }
}
