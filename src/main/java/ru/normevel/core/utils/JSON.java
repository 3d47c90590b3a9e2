/*
 * Converts between JSON text and plain Java objects. parse runs a one-shot Parser, a
 * recursive-descent reader whose m_pos cursor moves through the text as readValue dispatches on
 * the first character to the object, array, string, word and number readers; the whole text must
 * be one value. toString walks an object graph through append, which recurses into maps,
 * collections and arrays and quotes keys and strings with appendString. toArray turns a parsed
 * list into a typed Java array.
 */
package ru.normevel.core.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON text to and from plain objects: an object is a mutable Map (keys in their order), an array is Object[], an
 * integer is Long, any other number Double, true/false Boolean, null null.
 */
public class JSON {

	/** @throws IllegalStateException on text that is not one JSON value */
	public static Object parse(String s) {
		Parser parser = new Parser(s);
		Object value = parser.readValue();
		parser.skipSpaces();
		// Anything but whitespace after the value is refused, e.g. "1 2" fails at position 2; an
		// empty text fails earlier with "value expected".
		if(parser.m_pos < s.length()) {
			throw parser.error("end of text expected");
		}
		return value;
	}

	/**
	 * Map, Collection, Object[], String, Number, Boolean and null as JSON; a JSONObject as its toJSONMap();
	 * anything else as the string of its toString().
	 */
	public static String toString(Object o) {
		StringBuilder sb = new StringBuilder();
		append(sb, o);
		return sb.toString();
	}

	/**
	 * An array of the given element type from an Object[] or a Collection; a single other value gives an array of one,
	 * null gives null.
	 */
	public static Object toArray(Object o, Class<?> type) {
		if(o == null) {
			return null;
		}
		Object[] items;
		if(o instanceof Object[]) {
			items = (Object[]) o;
		} else if(o instanceof Collection) {
			items = ((Collection<?>) o).toArray();
		} else {
			items = new Object[] { o };
		}
		// Array.set unwraps boxed values for a primitive type such as long.class and throws
		// IllegalArgumentException when an item doesn't fit the type.
		Object array = Array.newInstance(type, items.length);
		for(int i = 0; i < items.length; i++) {
			Array.set(array, i, items[i]);
		}
		return array;
	}

	private static void append(StringBuilder sb, Object o) {
		if(o == null) {
			sb.append("null");
		} else if(o instanceof JSONObject) {
			append(sb, ((JSONObject) o).toJSONMap());
		} else if(o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for(Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
				if(!first) {
					sb.append(',');
				}
				first = false;
				// Keys are always written as strings, e.g. an Integer key 1 gives "1".
				appendString(sb, String.valueOf(entry.getKey()));
				sb.append(':');
				append(sb, entry.getValue());
			}
			sb.append('}');
		} else if(o instanceof Collection) {
			appendArray(sb, ((Collection<?>) o).toArray());
		} else if(o instanceof Object[]) {
			appendArray(sb, (Object[]) o);
		} else if(o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			appendString(sb, o.toString());
		}
	}

	private static void appendArray(StringBuilder sb, Object[] items) {
		sb.append('[');
		for(int i = 0; i < items.length; i++) {
			if(i > 0) {
				sb.append(',');
			}
			append(sb, items[i]);
		}
		sb.append(']');
	}

	private static void appendString(StringBuilder sb, String s) {
		sb.append('"');
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if(c < 0x20) {
					sb.append(String.format("\\u%04x", Integer.valueOf(c)));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	private static class Parser {
		private final String m_text;
		/**
		 * Index of the next unread character; each reader is entered with it on the value's first
		 * character and leaves it just past the value.
		 */
		private int m_pos;

		Parser(String text) {
			m_text = text;
		}

		IllegalStateException error(String what) {
			return new IllegalStateException(what + " at " + m_pos + " in JSON: " + m_text);
		}

		void skipSpaces() {
			while(m_pos < m_text.length() && Character.isWhitespace(m_text.charAt(m_pos))) {
				m_pos++;
			}
		}

		Object readValue() {
			skipSpaces();
			if(m_pos >= m_text.length()) {
				throw error("value expected");
			}
			char c = m_text.charAt(m_pos);
			switch(c) {
			case '{': return readObject();
			case '[': return readArray();
			case '"': return readString();
			case 't': return readWord("true", Boolean.TRUE);
			case 'f': return readWord("false", Boolean.FALSE);
			case 'n': return readWord("null", null);
			default:
				if(c == '-' || (c >= '0' && c <= '9')) {
					return readNumber();
				}
				throw error("unexpected '" + c + "'");
			}
		}

		private Object readWord(String word, Object value) {
			if(!m_text.startsWith(word, m_pos)) {
				throw error(word + " expected");
			}
			m_pos += word.length();
			return value;
		}

		private Map<String, Object> readObject() {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			m_pos++;
			skipSpaces();
			// An empty object is handled first, so the loop can demand a name after each comma and
			// a trailing comma as in {"a":1,} fails with "name expected".
			if(next() == '}') {
				m_pos++;
				return map;
			}
			while(true) {
				skipSpaces();
				if(next() != '"') {
					throw error("name expected");
				}
				String key = readString();
				skipSpaces();
				expect(':');
				// A repeated name keeps its first position in the map but takes the last value.
				map.put(key, readValue());
				skipSpaces();
				if(next() == ',') {
					m_pos++;
				} else {
					expect('}');
					return map;
				}
			}
		}

		private Object[] readArray() {
			List<Object> list = new ArrayList<Object>();
			m_pos++;
			skipSpaces();
			if(next() == ']') {
				m_pos++;
				return list.toArray();
			}
			while(true) {
				list.add(readValue());
				skipSpaces();
				if(next() == ',') {
					m_pos++;
				} else {
					expect(']');
					return list.toArray();
				}
			}
		}

		private String readString() {
			StringBuilder sb = new StringBuilder();
			m_pos++;
			while(true) {
				char c = next();
				m_pos++;
				if(c == '"') {
					return sb.toString();
				}
				if(c != '\\') {
					sb.append(c);
					continue;
				}
				char e = next();
				m_pos++;
				switch(e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if(m_pos + 4 > m_text.length()) {
						throw error("bad escape");
					}
					try {
						sb.append((char) Integer.parseInt(m_text.substring(m_pos, m_pos + 4), 16));
					} catch(NumberFormatException ex) {
						throw error("bad escape");
					}
					m_pos += 4;
					break;
				// Any other escaped char stands for itself, as for \", \\ and \/.
				default: sb.append(e);
				}
			}
		}

		private Number readNumber() {
			int start = m_pos;
			boolean integer = true;
			while(m_pos < m_text.length()) {
				char c = m_text.charAt(m_pos);
				// Scans the longest run of digits, signs, dots and exponent letters; a dot or
				// exponent makes the number a Double, e.g. "1.5" and "1e3" give 1.5 and 1000.0.
				if(c == '.' || c == 'e' || c == 'E') {
					integer = false;
				} else if(!(c == '-' || c == '+' || (c >= '0' && c <= '9'))) {
					break;
				}
				m_pos++;
			}
			String number = m_text.substring(start, m_pos);
			try {
				if(integer) {
					try {
						// An integer too long for a long, such as 99999999999999999999, falls
						// through to Double 1.0E20.
						return Long.valueOf(number);
					} catch(NumberFormatException tooLong) {
						// beyond long: kept as a Double
					}
				}
				return Double.valueOf(number);
			} catch(NumberFormatException e) {
				// Malformed runs such as "1-2" or "-" fail here.
				throw error("bad number " + number);
			}
		}

		/**
		 * Every read goes through next, so a text cut off inside an object, array or string fails
		 * with "unexpected end" instead of an index exception.
		 */
		private char next() {
			if(m_pos >= m_text.length()) {
				throw error("unexpected end");
			}
			return m_text.charAt(m_pos);
		}

		private void expect(char c) {
			if(next() != c) {
				throw error("'" + c + "' expected");
			}
			m_pos++;
		}
	}
}
