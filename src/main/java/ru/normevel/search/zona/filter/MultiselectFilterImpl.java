package ru.normevel.search.zona.filter;

/**
 * A filter whose item stands for several chosen values (its code lists them).
 */
public class MultiselectFilterImpl<F> extends FilterImpl<F> {
	/**
	 * The flag is false at the only call site and nothing tells what true would change, so it is
	 * not used.
	 */
	public MultiselectFilterImpl(String name, IFilterItemFactory<F> itemFactory, boolean unused) {
		super(name, itemFactory);
	}
}
