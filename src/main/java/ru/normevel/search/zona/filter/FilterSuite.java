package ru.normevel.search.zona.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.search.zona.type.EntityType;

/**
 * The filters of one page type, by name: the condition filters and the sorting filters of an
 * IFilterFactory.
 */
public class FilterSuite {
	private final Map<String, IFilter> filters = new LinkedHashMap<>();
	private final Map<String, IFilter> sortingFilters = new LinkedHashMap<>();
	/**
	 * The ids chosen for good, which FilterStatePersister stores. A temporary choice (the page's
	 * preview of a count) changes the selection but not this.
	 */
	private final Map<String, String> storedState = new LinkedHashMap<>();

	public FilterSuite(IFilterFactory factory) {
		for (IFilter filter : factory.createFilters()) {
			filters.put(filter.getName(), filter);
		}
		for (IFilter filter : factory.createSortingFilters()) {
			sortingFilters.put(filter.getName(), filter);
		}
	}

	/**
	 * An unknown name, or a value that gives no item, leaves the filters as they are.
	 */
	public synchronized void setFilterState(String name, String value, boolean temporary) {
		IFilter filter = filters.containsKey(name) ? filters.get(name) : sortingFilters.get(name);
		if (filter != null && filter.select(value) && !temporary) {
			storedState.put(name, filter.getSelectedId());
		}
	}

	/**
	 * Filter name to the id of its selected item, the sorting filters included.
	 */
	public synchronized Map<String, String> getFiltersState() {
		Map<String, String> state = new LinkedHashMap<>();
		for (IFilter filter : getAllFilters()) {
			state.put(filter.getName(), filter.getSelectedId());
		}
		return state;
	}

	public synchronized Map<String, String> getStoredState() {
		return new LinkedHashMap<>(storedState);
	}

	/**
	 * Back to the defaults, then the state stored for the type, if FilterStatePersister is set up.
	 */
	public synchronized void loadFilter(EntityType type) {
		FilterStatePersister persister = FilterStatePersister.getInstance();
		if (persister == null) {
			return;
		}
		for (IFilter filter : getAllFilters()) {
			filter.selectDefault();
		}
		storedState.clear();
		Map<String, String> state = persister.getState().get(type.getId());
		if (state != null) {
			for (Map.Entry<String, String> entry : state.entrySet()) {
				setFilterState(entry.getKey(), entry.getValue(), false);
			}
		}
	}

	public synchronized boolean isDefault() {
		for (IFilter filter : getAllFilters()) {
			if (!filter.isDefault()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Applies the selected item of every condition filter to conditions, and of every sorting
	 * filter to sort.
	 */
	public synchronized void applyFilters(Object conditions, Object sort) {
		for (IFilter filter : filters.values()) {
			filter.applyFilter(conditions);
		}
		for (IFilter filter : sortingFilters.values()) {
			filter.applyFilter(sort);
		}
	}

	private Collection<IFilter> getAllFilters() {
		List<IFilter> all = new ArrayList<>(filters.values());
		all.addAll(sortingFilters.values());
		return all;
	}
}
