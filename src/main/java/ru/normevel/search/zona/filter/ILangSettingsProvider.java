package ru.normevel.search.zona.filter;

import java.util.Map;

public interface ILangSettingsProvider {
	/**
	 * The language settings: prefer-language-N (boolean), voice-N and subtitles-N for N = 1..9.
	 */
	Map<String, Object> getPreferredLanguages();

	boolean isNeedFilterPreferredLanguages();
}
