package ru.normevel.search.zona.filter;

import java.util.List;

/**
 * An item that writes its part of a Solr query or sort into a condition list.
 */
public abstract class AbstractFilterItem implements IFilterItem<List<IConditionItem>> {
	private final String id;

	public AbstractFilterItem(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Adds a condition to the list and returns the buffer it is written into. Every caller passes
	 * false for the flag, and nothing in the code tells another meaning for it: it is not used.
	 */
	protected StringBuilder getStringBuilder(List<IConditionItem> filter, boolean unused) {
		StringBuilder sb = new StringBuilder();
		filter.add(sb::toString);
		return sb;
	}
}
