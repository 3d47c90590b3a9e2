package ru.normevel.search.zona.filter;

/**
 * A named filter holding its selected item.
 */
public interface IFilter {
	String getName();

	String getSelectedId();

	boolean isDefault();

	/**
	 * Selects the item with this id, or the one built from it as a code.
	 *
	 * @return false, with the selection unchanged, when no item fits
	 */
	boolean select(String id);

	void selectDefault();

	/**
	 * Applies the selected item to the target, of the type its items take.
	 */
	void applyFilter(Object target);
}
