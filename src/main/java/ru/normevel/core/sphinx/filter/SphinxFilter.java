/*
 * Holds the attribute name and exclude flag that the concrete filter types share.
 */
package ru.normevel.core.sphinx.filter;

/**
 * Базовый класс для фильтраторов
 */
public abstract class SphinxFilter {
	public String attribute;
	public boolean exclude;

	public SphinxFilter(String attribute, boolean exclude) {
		this.attribute = attribute;
		this.exclude = exclude;
	}
}
