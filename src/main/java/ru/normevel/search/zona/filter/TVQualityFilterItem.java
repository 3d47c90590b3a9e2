/*
 * Filters TV search results in place to those whose HD flag equals the item's flag; the id is "hd"
 * or "sd", and equality and hash depend on that flag alone.
 */
package ru.normevel.search.zona.filter;

import java.util.Iterator;
import java.util.List;

import ru.normevel.tv.TVSearchResult;

public class TVQualityFilterItem implements IFilterItem<List<TVSearchResult>> {
	private boolean hd;

	public TVQualityFilterItem(boolean hd) {
		this.hd = hd;
	}

	@Override
	public String getId() {
		return hd ? "hd" : "sd";
	}

	@Override
	public void applyFilter(List<TVSearchResult> result) {
		Iterator<TVSearchResult> it = result.iterator();
		while (it.hasNext()) {
			if (it.next().isHD() != hd) {
				it.remove();
			}
		}
	}

	@Override
	public int hashCode() {
		return (new Boolean(hd)).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TVQualityFilterItem && hd == ((TVQualityFilterItem) obj).hd;
	}
}
