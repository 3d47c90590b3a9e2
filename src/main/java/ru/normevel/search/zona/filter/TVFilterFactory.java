/*
 * Assembles the TV search filters in a fixed order: a genre combo from the shared genre factory,
 * then a country multiselect whose factory is given "tv-countries.json" in the user data folder
 * and the "/countries.json" resource path, then a quality combo. TV search has no sort filters, so
 * an empty list is returned.
 */
package ru.normevel.search.zona.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TVFilterFactory implements IFilterFactory {
	private final String userDataFolder;

	public TVFilterFactory(String userDataFolder) {
		this.userDataFolder = userDataFolder;
	}

	@Override
	public List<IFilter> createFilters() {
		List<IFilter> filters = new ArrayList<>();

		filters.add(new ComboFilterImpl("genre", TVGenreFilterItemFactory.getInstance()));
		filters.add(new MultiselectFilterImpl("country", new TVCountryFilterItemFactory(userDataFolder, "tv-countries.json", "/countries.json"), false));
		filters.add(new ComboFilterImpl("quality", new TVQualityFilterItemFactory()));

		return filters;
	}

	@Override
	public List<IFilter> createSortingFilters() {
		return Collections.emptyList();
	}
}
