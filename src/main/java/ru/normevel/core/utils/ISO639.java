package ru.normevel.core.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Language codes of ISO 639. */
public class ISO639 {
	private static final Map<String, String> CODES = new HashMap<String, String>();

	static {
		for(String code : Locale.getISOLanguages()) {
			CODES.put(new Locale(code).getISO3Language(), code);
		}
	}

	/** The 2-letter code (ISO 639-1) of a 3-letter one (ISO 639-2, as Locale.getISO3Language gives), e.g. "rus" gives "ru"; null when unknown. */
	public static String getCode(String iso3) {
		return iso3 == null ? null : CODES.get(iso3.toLowerCase());
	}
}
