/*
 * Checks that SolrUtils turns a Solr JSON answer into its docs as maps and puts numFound in the
 * holder. An empty or broken answer gives no docs.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SolrUtilsTest {

	@Test
	void docsAndNumFound() {
		ValueHolder<Integer> numFound = new ValueHolder<>();
		String answer = "{\"responseHeader\":{\"status\":0},\"response\":{\"numFound\":42,\"start\":0,"
				+ "\"docs\":[{\"id\":7,\"name\":\"A\"},{\"id\":8,\"rating\":7.5}]}}";
		Object[] docs = SolrUtils.parseSolrResponse(answer, numFound);
		assertEquals(42, numFound.getValue());
		assertEquals(2, docs.length);
		// Whole numbers come back as Long and decimals as Double, so id 7 compares equal only as
		// 7L.
		assertEquals(7L, ((Map<?, ?>) docs[0]).get("id"));
		List<Map<String, Object>> list = SolrUtils.parseSolrResponseToList(answer);
		assertEquals(7.5, list.get(1).get("rating"));
	}

	@Test
	void emptyOrBrokenAnswerGivesNoDocs() {
		ValueHolder<Integer> numFound = new ValueHolder<>();
		// A blank answer still sets numFound to 0, and a broken answer is accepted with a null
		// holder.
		assertEquals(0, SolrUtils.parseSolrResponse(" ", numFound).length);
		assertEquals(0, numFound.getValue());
		assertEquals(0, SolrUtils.parseSolrResponse("{\"error\":", null).length);
		assertTrue(SolrUtils.parseSolrResponseToList("{}").isEmpty());
	}
}
