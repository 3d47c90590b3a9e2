/*
 * One shared instance stands for the no-filter choice; its applyFilter leaves the condition list
 * unchanged.
 */
package ru.normevel.search.zona.filter;

import java.util.List;

/**
 * No filter: id "0", adds nothing.
 */
public class EmptyFilterItem implements IFilterItem<List<IConditionItem>> {
	public static final EmptyFilterItem INSTANCE = new EmptyFilterItem();

	@Override
	public String getId() {
		return "0";
	}

	@Override
	public void applyFilter(List<IConditionItem> filter) {
	}
}
