/*
 * Checks that URLWithParams splits a URL into its base and a live parameter map whose edits show
 * in the rebuilt URL.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class URLWithParamsTest {

	@Test
	void paramsAreLiveAndRebuilt() throws Exception {
		URLWithParams url = new URLWithParams("http://h.example:81/p/q?a=1&flag&b=x=y");
		assertEquals("http://h.example:81/p/q", url.getUrlWithoutParams());
		assertEquals("x=y", url.getParams().get("b"));
		assertEquals("", url.getParams().get("flag"));
		url.getParams().put("a", "2");
		// Parameter order is kept, a bare key is written back with '=', and a value holding '='
		// stays whole.
		assertEquals("http://h.example:81/p/q?a=2&flag=&b=x=y", url.getUrlWithParams());
		assertEquals("file:/tmp/a", new URLWithParams("file:/tmp/a").getUrlWithParams());
	}
}
