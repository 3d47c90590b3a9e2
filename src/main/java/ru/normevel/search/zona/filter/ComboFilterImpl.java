package ru.normevel.search.zona.filter;

/**
 * A filter with one item chosen from a list.
 */
public class ComboFilterImpl<F> extends FilterImpl<F> {
	public ComboFilterImpl(String name, IFilterItemFactory<F> itemFactory) {
		super(name, itemFactory);
	}
}
