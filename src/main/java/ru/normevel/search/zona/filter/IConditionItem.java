package ru.normevel.search.zona.filter;

/**
 * One part of a query or of a sort, as a filter item writes it into a List<IConditionItem>.
 */
public interface IConditionItem {
	String getCondition();
}
