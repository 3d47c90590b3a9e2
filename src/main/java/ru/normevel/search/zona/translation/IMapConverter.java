package ru.normevel.search.zona.translation;

import java.util.Map;

/**
 * Turns a server's key→text map into key→(language→text).
 */
public interface IMapConverter {
    Map<String, Map<String, String>> getTranslationMap(Map<String, String> map);
}
