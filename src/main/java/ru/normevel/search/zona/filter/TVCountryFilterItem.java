/*
 * Filters TV search results in place by country. Plain entries form an allow list, and entries
 * prefixed with a dash form a deny list.
 */
package ru.normevel.search.zona.filter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.tv.TVSearchResult;

public class TVCountryFilterItem implements IFilterItem<List<TVSearchResult>> {
	Set<String> countries;

	public TVCountryFilterItem(Set<String> countries) {
		this.countries = countries;
	}

	@Override
	public String getId() {
		return StringHelper.concat(countries, " ");
	}

	@Override
	public void applyFilter(List<TVSearchResult> result) {
		Set<String> in = new HashSet<>();
		Set<String> ex = new HashSet<>();

		for (String country : countries) {
			// A lone "-" has length 1, so it counts as an included country, not as an exclusion.
			if (country.startsWith("-") && country.length() > 1) {
				ex.add(country.substring(1));
			} else {
				in.add(country);
			}
		}

		Iterator<TVSearchResult> it = result.iterator();
		while (it.hasNext()) {
			TVSearchResult tvSearchResult = it.next();
			String tvSearchResultCountry = tvSearchResult.getCountry();
			// A result is removed if an allow list exists and its country is not on it, or if its
			// country is denied. With {"RU", "-US"} only RU stays; with {"-US"} everything except
			// US stays.
			if (!in.isEmpty() && !in.contains(tvSearchResultCountry) || !ex.isEmpty() && ex.contains(tvSearchResultCountry)) {
				it.remove();
			}
		}
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares the id strings built from the sets rather than the sets themselves.
		return obj instanceof TVCountryFilterItem && getId().equals(((TVCountryFilterItem) obj).getId());
	}
}
