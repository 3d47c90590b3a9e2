/*
 * Builds a query string by queuing parts and splicing them into a template at one insertion point,
 * and also gathers bind parameters and Sphinx filters. The template is begStr followed by endStr,
 * with the insertion point between them. The add and insert methods only queue parts. The first
 * toString splices in, in order, beginning parts, set clauses, conditions and tail parts, then
 * caches the result, so parts added later never appear. The full-text mode decides how conditions
 * are joined.
 */
package ru.normevel.core.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.core.sphinx.filter.SphinxFilter;
import ru.normevel.core.sphinx.filter.SphinxRangeFilter;
import ru.normevel.core.sphinx.filter.SphinxValuesFilter;

public class QueryCreatorResult {
	public final static String SPHINX = "sphinx";
	public static final String LUCENE = "lucene";
	public static final String LUCENE_REMOTE = "lucene_remote";
	private static final String EMPTY = "";
	private String delimeter = "and"; 
	
	private StringBuffer queryBuffer;
	private List<String> conditions = null;
	private List<String> sets = null;
	private List<String> tailParts = null;
	private List<String> begParts = null;
	public List<SphinxFilter> filters = null;
	public LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
	/**
	 * Position where the next part goes: it starts at the end of begStr and moves past each
	 * insertion, so endStr stays after every part.
	 */
	private int startIndex;
	private boolean constructed = false;
	private String fullTextMode = null;

	public QueryCreatorResult(String begStr) {
		this(begStr, EMPTY);
	}
	
	public QueryCreatorResult(String begStr, String endStr) {
		queryBuffer = new StringBuffer(begStr).append(endStr);
		startIndex = begStr.length();
	}
	
	/**
	 * The sphinx flag is not used; the template is empty and only the mode string steers condition
	 * joining.
	 */
	public QueryCreatorResult(boolean sphinx, String fullTextType) {
		this(EMPTY);
		this.fullTextMode = fullTextType;
	}

	public QueryCreatorResult addSet(String query, Map<String, Object> params) {
		if (sets == null) {
			sets = new ArrayList<>();
		}
		sets.add(query);
		// Unlike addCondition, params may not be null here. A repeated key overwrites its value
		// but keeps its first position.
		this.params.putAll(params);
		
		return this;
	}
	
	public QueryCreatorResult addCondition(String condition, Map<String, Object> _params) {
		if (conditions == null) {
			conditions = new ArrayList<>();
		}
		conditions.add(condition);
		
		if(_params != null) {
			params.putAll(_params);
		}
		
		return this;
	}
	
	private QueryCreatorResult insertInternal(String part) {
		// A space goes in only when the previous character is not a space and the part does not
		// start with one. Example: with an empty template, the Lucene parts "+(", "a:b", ")" build
		// "+( a:b )".
		if (startIndex > 0 && queryBuffer.charAt(startIndex - 1) != ' ' && !part.startsWith(" ")) {
			queryBuffer.insert(startIndex++, ' ');
		}
		
		queryBuffer.insert(startIndex, part);
		startIndex += part.length();
		
		return this;
	}

	public QueryCreatorResult insertBeforeConditions(String part) {
		if (begParts == null) {
			begParts = new ArrayList<>();
		}
		begParts.add(part);
		
		return this;
	}
	
	public QueryCreatorResult insert(String part) {
		if (tailParts == null) {
			tailParts = new ArrayList<>();
		}
		tailParts.add(part);
		
		return this;
	}
	
	@Override
	public String toString() {
		checkConstructed();
		
		return queryBuffer.toString();
	}

	private void checkConstructed() {
		if (!constructed) {
			if(begParts != null) {
				for(String part: begParts) {
					insertInternal(part);
				}
			}
			
			if(sets != null) {
				boolean first = true; 
				
				for(String sett: sets) {
					// Each comma is its own part and so gets spaces: sets a and b render as "set a
					// , b".
					insertInternal(first ? "set" : ",");
					insertInternal(sett);
					first = false;
				}
			}
			
			if (conditions != null) {
				boolean first = true; 
				
				for (String condition: conditions) {
					if(isLucene(fullTextMode)) {
						insertInternal("+(").insertInternal(condition).insertInternal(")");
					}
					else if(isSphinx(fullTextMode)) {
						insertInternal(condition);
					}
					else {
						// Example with defaults: after "select * from t", conditions x=1 and y=2
						// give "select * from t where x=1 and y=2".
						insertInternal(first ? "where" : delimeter).insertInternal(condition);
					}
					first = false;
				}
			}
			
			if(tailParts != null) {
				for(String part: tailParts) {
					insertInternal(part);
				}
			}
			
			constructed = true;
		}
	}
	
	public static boolean isLucene(String type) {
		// Any mode starting with "lucene", LUCENE_REMOTE included, counts as Lucene.
		return type != null && type.startsWith(LUCENE);
	}
	
	public static boolean isSphinx(String type) {
		return SPHINX.equals(type);
	}
	
	public static Map<String, Object> createMap(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>(1);
		map.put(key, value);
		return map;
	}

	public void setDelimeter(String del) {
		this.delimeter = del;
	}

	public void addFilterRange(String attribute, int min, int max, boolean exclude) {
		if(filters == null) {
			filters = new ArrayList<>();
		}
		
		filters.add(new SphinxRangeFilter(attribute, min, max, exclude));
	}
	
	public void addFilterValue(String attribute, int value, boolean exclude) {
		addFilterValues(attribute, new int[] {value}, exclude);
	}
	
	
	public void addFilterValues(String attribute, int[] values, boolean exclude) {
		if(filters == null) {
			filters = new ArrayList<>();
		}
		
		filters.add(new SphinxValuesFilter(attribute, values, exclude));
	}
}
