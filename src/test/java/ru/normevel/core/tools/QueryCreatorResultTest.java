/*
 * Checks how QueryCreatorResult assembles SQL and full-text query strings from parts and merges
 * their named parameters. It also checks that Sphinx filters are recorded in the order they are
 * added.
 */
package ru.normevel.core.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.normevel.core.sphinx.filter.SphinxRangeFilter;
import ru.normevel.core.sphinx.filter.SphinxValuesFilter;

class QueryCreatorResultTest {

	@Test
	void sqlPartsGoBetweenPrefixAndTail() {
		// Parts land in a fixed order: prefix, the insertBeforeConditions text, set items joined
		// by a comma, conditions after where joined by the delimiter, inserted text, then tail.
		QueryCreatorResult q = new QueryCreatorResult("update t", " limit 1")
				.addSet("a=:a", QueryCreatorResult.createMap("a", 1)).addSet("b=2", Map.of())
				.addCondition("id=:id", QueryCreatorResult.createMap("id", 5)).addCondition("x>0", null)
				.insertBeforeConditions("/*h*/").insert("order by id");
		q.setDelimeter("or");
		assertEquals("update t /*h*/ set a=:a , b=2 where id=:id or x>0 order by id limit 1", q.toString());
		// Each part's parameter map is merged into params, and an empty or null map adds nothing.
		assertEquals(Map.of("a", 1, "id", 5), q.params);
		// Once toString has run, a later insert no longer changes the text it returns.
		q.insert("ignored");
		assertEquals("update t /*h*/ set a=:a , b=2 where id=:id or x>0 order by id limit 1", q.toString());
	}

	@Test
	void fullTextModesAndSphinxFilters() {
		// LUCENE_REMOTE wraps each condition as a required clause, +( ... ), whereas SPHINX joins
		// conditions with a plain space.
		assertEquals("+( a:1 ) +( b:2 )", new QueryCreatorResult(false, QueryCreatorResult.LUCENE_REMOTE)
				.addCondition("a:1", null).addCondition("b:2", null).toString());
		QueryCreatorResult sphinx = new QueryCreatorResult(true, QueryCreatorResult.SPHINX)
				.addCondition("@title foo", null).addCondition("@year 2000", null);
		assertEquals("@title foo @year 2000", sphinx.toString());

		sphinx.addFilterRange("year", 2000, 2010, false);
		sphinx.addFilterValue("genre", 5, true);
		// Filters keep call order, and the single value given to addFilterValue is stored as a
		// one-element array.
		sphinx.addFilterValues("country", new int[] {1, 2}, false);
		SphinxRangeFilter range = (SphinxRangeFilter) sphinx.filters.get(0);
		assertEquals("year 2000-2010 false", range.attribute + " " + range.min + "-" + range.max + " " + range.exclude);
		SphinxValuesFilter genre = (SphinxValuesFilter) sphinx.filters.get(1), country = (SphinxValuesFilter) sphinx.filters.get(2);
		assertEquals("genre true", genre.attribute + " " + genre.exclude);
		assertArrayEquals(new int[] {5}, genre.values);
		assertArrayEquals(new int[] {1, 2}, country.values);
	}
}
