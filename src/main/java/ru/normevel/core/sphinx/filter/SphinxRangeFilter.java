/*
 * Filters an attribute by the bounds min and max.
 */
package ru.normevel.core.sphinx.filter;

public class SphinxRangeFilter extends SphinxFilter {
	public int min, max;

	public SphinxRangeFilter(String attribute, int min, int max, boolean exclude) {
		super(attribute, exclude);
		this.min = min;
		this.max = max;
	}
}
