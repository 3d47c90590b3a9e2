/*
 * Filters an attribute by the given int values, stored without copying.
 */
package ru.normevel.core.sphinx.filter;

public class SphinxValuesFilter extends SphinxFilter {
	public int[] values;

	public SphinxValuesFilter(String attrbute, int[] values, boolean exclude) {
		super(attrbute, exclude);
		this.values = values;
	}
}
