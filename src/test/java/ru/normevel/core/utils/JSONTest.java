package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONTest {

	@Test
	@SuppressWarnings("unchecked")
	void parseMapsTypes() {
		Map<String, Object> m = (Map<String, Object>) JSON.parse(" {\"a\":[1,-2.5e1,true,null],\"s\":\"q\\\"\\u0416\\n\",\"o\":{}} ");
		assertArrayEquals(new Object[] { 1L, -25.0, true, null }, (Object[]) m.get("a"));
		assertEquals("q\"\u0416\n", m.get("s"));
		m.put("added", 1L); // mutable
		assertEquals("{\"a\":[1,-25.0,true,null],\"s\":\"q\\\"\u0416\\n\",\"o\":{},\"added\":1}", JSON.toString(m));
		assertThrows(IllegalStateException.class, () -> JSON.parse("{\"a\":1"));
		assertThrows(IllegalStateException.class, () -> JSON.parse("[1] x"));
	}

	@Test
	void toStringOfJSONObjectAndCollections() {
		JSONObject o = () -> new LinkedHashMap<>(Map.of("id", "e1"));
		assertEquals("[{\"id\":\"e1\"},\"x\",2,false,null]", JSON.toString(Arrays.asList(o, "x", 2, false, null)));
		assertEquals("[[]]", JSON.toString(new Object[] { new Object[0] }));
	}

	@Test
	void toArrayOfType() {
		String[] ids = (String[]) JSON.toArray(JSON.parse("[\"a\",\"b\"]"), String.class);
		assertArrayEquals(new String[] { "a", "b" }, ids);
		assertArrayEquals(new String[] { "c" }, (String[]) JSON.toArray("c", String.class));
	}
}
