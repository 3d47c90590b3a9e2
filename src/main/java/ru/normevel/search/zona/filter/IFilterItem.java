package ru.normevel.search.zona.filter;

/**
 * One choice of a filter. F is what it is applied to: the condition list of a search, or the
 * results themselves.
 */
public interface IFilterItem<F> {
	String getId();

	void applyFilter(F filter);
}
