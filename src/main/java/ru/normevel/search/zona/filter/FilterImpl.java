package ru.normevel.search.zona.filter;

import java.util.List;

/**
 * A filter over the items of one factory. Until an item is selected the factory's default one
 * counts as selected.
 */
public class FilterImpl<F> implements IFilter {
	private final String name;
	private final IFilterItemFactory<F> itemFactory;
	private IFilterItem<F> selected;

	public FilterImpl(String name, IFilterItemFactory<F> itemFactory) {
		this.name = name;
		this.itemFactory = itemFactory;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * The page draws a plain filter from its items; only a filter that needs more describes
	 * itself.
	 */
	public FilterDescription getFilterDescription() {
		return null;
	}

	private IFilterItem<F> getDefaultItem() {
		return itemFactory.getDefaultItem(itemFactory.create());
	}

	private IFilterItem<F> getSelected() {
		return selected != null ? selected : getDefaultItem();
	}

	@Override
	public String getSelectedId() {
		return getSelected().getId();
	}

	@Override
	public boolean isDefault() {
		return getSelectedId().equals(getDefaultItem().getId());
	}

	@Override
	public boolean select(String id) {
		List<IFilterItem<F>> items = itemFactory.create();
		IFilterItem<F> item = itemFactory.getDefaultItem(items);
		if (!item.getId().equals(id)) {
			item = null;
			for (IFilterItem<F> offered : items) {
				if (offered.getId().equals(id)) {
					item = offered;
					break;
				}
			}
			if (item == null) {
				item = itemFactory.createFilterItem(id);
			}
			// the default item is always there, even where the factory's list doesn't hold it
			if (item == null || !itemFactory.contains(item)) {
				return false;
			}
		}
		selected = item;
		return true;
	}

	@Override
	public void selectDefault() {
		selected = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void applyFilter(Object target) {
		getSelected().applyFilter((F) target);
	}
}
