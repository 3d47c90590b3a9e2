/*
 * Reads a Solr JSON response with JSON.parse, returning the array under response.docs and, when a
 * ValueHolder is given, the response.numFound count; the list variant casts each document to a
 * map.
 */
package ru.normevel.core.utils;

import java.util.List;
import java.util.Map;

/**
 * Helper functions for parsing SOLR responses
 * 
 */
public class SolrUtils {

	public static Object[] parseSolrResponse(String answer) {
		return parseSolrResponse(answer, null);
	}

	@SuppressWarnings("unchecked")
	public static Object[] parseSolrResponse(String answer, ValueHolder<Integer> totalRowCount_) {
		// A null or blank answer sets the count to zero and yields an empty array.
		if(StringHelper.isEmpty(answer)) {
			if(totalRowCount_ != null) {
				totalRowCount_.setValue(Utils.INT_ZERO);
			}
			return new Object[0];
		}
		try {
			Map<String, Object> json = (Map<String, Object>) JSON.parse(answer);
			Map<String, Object> response = (Map<String, Object>) json.get("response");
			
			if(totalRowCount_ != null) {
				totalRowCount_.setValue(Utils.getInt(response, "numFound"));
			}

			// A response with no docs gives null, not an empty array; the cast needs the parser to
			// produce Object[] for JSON lists.
			return (Object[]) response.get("docs");
		} catch(Exception e) {
			return new Object[0];
		}
	}

	public static List<Map<String, Object>> parseSolrResponseToList(String answer) {
		Object[] response = parseSolrResponse(answer);
		return Utils.transformCollection(response,
				new ObjectConverter<Object, Map<String,Object>>() {
					@SuppressWarnings("unchecked")
					@Override
					public Map<String, Object> convert(Object o) {
						return (Map<String, Object>)o; 
					}
		});
	}
}
