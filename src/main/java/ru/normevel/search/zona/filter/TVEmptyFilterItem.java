/*
 * Stands for no TV filter: its id is "0" and applyFilter leaves the list unchanged. Since equals
 * is not overridden, instances match only by identity.
 */
package ru.normevel.search.zona.filter;

import java.util.List;

import ru.normevel.tv.TVSearchResult;

public class TVEmptyFilterItem implements IFilterItem<List<TVSearchResult>> {
	private static final String ID = "0";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public void applyFilter(List<TVSearchResult> filter) {
	}
}
