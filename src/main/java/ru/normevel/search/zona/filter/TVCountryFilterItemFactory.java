/*
 * Builds TV country filter items on top of the stored factory base. The base is given the user
 * data folder, a file name, and a variable that combines the TV search host with a resource path.
 * A set of ids becomes one TVCountryFilterItem, and a code is split on single spaces, so "RU -US"
 * gives the set RU, -US in that order. The default is a no-op item.
 */
package ru.normevel.search.zona.filter;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import ru.normevel.tv.TVSearchResult;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

public class TVCountryFilterItemFactory extends AbstractStoredFilterItemFactory<TVSearchResult> {
	private static final TVEmptyFilterItem EMPTY = new TVEmptyFilterItem();
	public TVCountryFilterItemFactory(String userDataFolder, String fileName, String resourcePath) {
		super(userDataFolder, fileName, ComplexVariable.create(Variable.TV_SEARCH_HOST, resourcePath));
	}
	@Override
	protected IFilterItem<List<TVSearchResult>> createFilterItem(LinkedHashSet<String> ids) {
		return new TVCountryFilterItem(ids);
	}

	@Override
	public IFilterItem<List<TVSearchResult>> createFilterItem(String itemCode) {
		return new TVCountryFilterItem(new LinkedHashSet<>(Arrays.asList(itemCode.split(" "))));
	}

	@Override
	public IFilterItem<List<TVSearchResult>> getDefaultItem(List<IFilterItem<List<TVSearchResult>>> items) {
		return EMPTY;
	}


}
