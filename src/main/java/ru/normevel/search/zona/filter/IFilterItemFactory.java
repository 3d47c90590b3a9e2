package ru.normevel.search.zona.filter;

import java.util.List;

public interface IFilterItemFactory<F> {
	/**
	 * The items offered.
	 */
	List<IFilterItem<F>> create();

	IFilterItem<F> getDefaultItem(List<IFilterItem<F>> items);

	/**
	 * An item built from a code that is not among the offered ids; null when the code means
	 * nothing to this factory.
	 */
	IFilterItem<F> createFilterItem(String itemCode);

	boolean contains(IFilterItem<F> item);
}
