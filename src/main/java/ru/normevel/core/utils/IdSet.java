package ru.normevel.core.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of ids given by a rules string: ids separated by commas or spaces; an id with a leading '-' is excluded.
 * When the rules name ids without '-', only those are in the set; otherwise every id not excluded is.
 * "" (no rules) contains every id. E.g. "RU,UA" contains RU and UA only; "-US -GB" contains all but US and GB.
 */
public class IdSet {
	private final Set<String> m_included = new HashSet<String>();
	private final Set<String> m_excluded = new HashSet<String>();

	private IdSet() {
	}

	public static IdSet createString(String rules) {
		IdSet set = new IdSet();
		if(rules != null) {
			for(String id : rules.trim().split("[,\\s]+")) {
				if(id.startsWith("-")) {
					if(id.length() > 1) {
						set.m_excluded.add(id.substring(1));
					}
				} else if(!id.isEmpty()) {
					set.m_included.add(id);
				}
			}
		}
		return set;
	}

	public boolean isContains(String id) {
		if(m_excluded.contains(id)) {
			return false;
		}
		return m_included.isEmpty() || m_included.contains(id);
	}
}
