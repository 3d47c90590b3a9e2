/*
 * Static string helpers grouped around blank checks, joining with separators, number parsing with
 * fallbacks, case and underscore conversion, quoting, and Russian month-name forms. The month
 * conversion relies on GENITIVE_TO_NOMINATIVE, which the static block fills in a fixed order, and
 * the class ends with a comparator that sorts longer strings first.
 */
package ru.normevel.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StringHelper {
	public static final char[] UnicodeRussian = { 
		'\u0430', '\u0431', '\u0432',
		'\u0433', '\u0434', '\u0435',
		'\u0436', '\u0437', '\u0438',
		'\u0439', '\u043A', '\u043B',
		'\u043C', '\u043D', '\u043E',
		'\u043F', '\u0440', '\u0441',
		'\u0442', '\u0443', '\u0444',
		'\u0445', '\u0446', '\u0447',
		'\u0448', '\u0449', '\u044A',
		'\u044B', '\u044C', '\u044D',
		'\u044E', '\u044F'
	};

	//TODO change literal values to unicode codes
	public static final LinkedHashMap<String, Character> GENITIVE_TO_NOMINATIVE = new LinkedHashMap<String, Character>();
 	public static final char[] English = new char[26];
 	public static final String EMPTY = "";
 	public static final String NULL = "null";
 	public static final String CSV_SEPARATOR = ";";
 	public static final String COMMA = ",";
 	public static final String NEW_LINE_WIN = "\r\n";
 	
 	static {
 		// Fills English with 'a' to 'z' in order.
 		for (int i = 0; i < English.length; i++) {
			English[i] = (char)('a' + i);
		}
		// LinkedHashMap keeps this order, so "ая" is tried before its suffix "я"; a null value
		// means the last letter is only dropped.
		GENITIVE_TO_NOMINATIVE.put("ая", 'й');
		GENITIVE_TO_NOMINATIVE.put("я", 'ь');
		GENITIVE_TO_NOMINATIVE.put("а", null);
 	}
 	
 	/**
 	 * True only for the literal text "null", not for a null reference.
 	 */
 	public static boolean isNull(String s) {
 		return NULL.equals(s);
 	}

	/**
	 * Whitespace-only counts as empty, since trim removes every character up to the space.
	 */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.toString().trim().isEmpty();
	}
	
	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	/**
	 * For string "sadf" returns "Sadf"
	 */
	public static String firstLetterToUpper(String input) {
		if (input == null) {
			return null;
		} else if (input.isEmpty()) {
			return EMPTY;
		}
		StringBuffer result = new StringBuffer(input);
		result.setCharAt(0, Character.toUpperCase(result.charAt(0)));
		return result.toString();
	}
	
	/**
	 * For string "Sadf" returns "sadf"
	 */
	public static String firstLetterToLower(String input) {
		if (input == null) {
			return null;
		} else if (input.isEmpty()) {
			return EMPTY;
		}
		StringBuffer result = new StringBuffer(input);
		result.setCharAt(0, Character.toLowerCase(result.charAt(0)));
		return result.toString();
	}
	
	public static String concat(Collection<? extends Object> objects, String separator) {
		return concat(objects, separator, true);
	}
	
	/**
	 * Null gives null and empty gives "". For ["a", null, " ", "b"] joined by ",", allowEmpty true
	 * gives "a,null, ,b" and false gives "a,b".
	 */
	public static String concat(Collection<? extends Object> objects, String separator, boolean allowEmpty) {
		if(objects == null) {
			return null;
		}
		
		if(objects.isEmpty()) {
			return EMPTY;
		}
		
		if(allowEmpty == false) {
			List<Object> toConcat = new ArrayList<Object>(objects.size());
			for (Object o : objects) {
				if(o != null && !isEmpty(o.toString())) {
					toConcat.add(o);
				}
			}
			objects = toConcat;
		}
		
		return concat(objects.iterator(), separator, allowEmpty);
	}

	public static String concat(Iterator<? extends Object> objects, String separator) {
		return concat(objects, separator, true);
	}
	
	public static String concat(Iterator<? extends Object> objects, String separator, boolean allowEmpty) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		while(objects.hasNext()) {
			Object value = objects.next();
			if(allowEmpty || (value != null && !isEmpty(value.toString()))) {
				if(!first) {
					sb.append(separator);
				}
				sb.append(value);
				first = false;
			}
		}
		return sb.toString();
	}

	
	/**
	 * Sums UTF-16 code units, so "ab" gives 97 + 98 = 195.
	 */
	public static int getSum(final String value) {
		int res = 0;
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			res += chars[i];
		}
		return res;
	}
	
	private final static Pattern GREP_PATTERN = Pattern.compile("\\s+");
	
	/**
	 * Leading whitespace yields an empty first element; trailing empty elements are dropped.
	 */
	public static String[] parseGrepLine(String data) {
		return GREP_PATTERN.split(data);
	}
	
	/**
	 * Null also returns the default, since Integer.parseInt throws NumberFormatException for it.
	 */
	public static int parseInt(String value, final int defaultValue) {
		int result = defaultValue;
		try {
			result = Integer.parseInt(value);
		} catch(NumberFormatException nfe) {
		}
		return result;
	}
	
	public static Integer parseInteger(String value) {
		Integer result = null;
		try {
			result = Integer.parseInt(value);
		} catch(NumberFormatException nfe) {
		}
		return result;
	}
	
	/**
	 * Returns the index of the first non-digit before len, or len; Character.isDigit also accepts
	 * non-ASCII digits, and len must not exceed the string length.
	 */
	public static int findNumber(String data, int len) {
		int end;
		for(end = 0; end < len; end ++) {
			if(!Character.isDigit(data.charAt(end))) {
				break;
            }
        }
		return end;
	}

	/**
	 * "42abc" gives 42, and no leading digit or a null line gives null; digits beyond the long
	 * range make Long.parseLong throw.
	 */
	public static Long parseLongIgnoreTail(String line) {
		if(line != null) {
			line = line.trim();
			int number = StringHelper.findNumber(line, line.length());
			if(number > 0) {
				return Long.parseLong(line.substring(0, number));
			}
		}
		return null;
	}

	public static String generateRandomString(char[] letters, int lenght) {
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < lenght; i++) {
			res.append(letters[(int)(Math.random() * letters.length)]);
		}
		return res.toString();
	}
	
	/**
	 * "fooBarBaz" gives "foo_bar_baz"; a leading capital gets no underscore, so "Foo" gives "foo".
	 */
	public static String replaceUpperCharacters(String input) {
		StringBuffer result = new StringBuffer();
		char[] chars = input.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if(Character.isUpperCase(c)) {
				if(i > 0) {
					result.append('_');
				}
				c = Character.toLowerCase(c);
			}
			result.append(c);
		}
		return result.toString();
	}
	
	/**
	 * "foo_bar" gives "fooBar"; repeated underscores act as one and a trailing one is dropped.
	 */
	public static String replaceUnderscoreCharacters(String input) {
		StringBuffer result = new StringBuffer();
		boolean us = false;
		char[] chars = input.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if(c == '_') {
				us = true;
			} else {
				if(us) {
					us = false;
					c = Character.toUpperCase(c);
				}
				result.append(c);
			}
		}
		return result.toString();
	}
	
	public static String reverse(final CharSequence str) {
		return new StringBuffer(str).reverse().toString();
	}

	/**
	 * syntax sugar
	 */
	public static String replaceAll(String target, Pattern pattern, String replacement) {
		return pattern.matcher(target).replaceAll(replacement);
	}

	public static String quote(final String value) {		
		// A lone '"' both starts and ends with a quote, so it is returned unchanged.
		return rounded(value, '"') ? value : '"' + value + '"';
	}

	public static String unquote(final String value) {
		return rounded(value, '"') || rounded(value, '\'') ? value.substring(1, value.length() - 1) : value;
	}
	
	private static boolean rounded(final String value, char with) {
		String q = String.valueOf(with);
		return value.startsWith(q) && value.endsWith(q);
	}

	/**
	 * "март" gives "марта", and "май" or "январь" lose their last letter and get "я": "мая",
	 * "января".
	 */
	public static String convertMonthToGenitive(String monthInputForm) {
		String res;
		if(monthInputForm.endsWith("а") || monthInputForm.endsWith("я")) {
			res = monthInputForm; //is Ok
		} else if(monthInputForm.endsWith("т")){
			res = monthInputForm + "а";
		} else {
			res = monthInputForm.substring(0, monthInputForm.length() - 1) + "я";
		}
		return res;
	}
	
	/**
	 * Reverses the month conversion above: "мая" matches "ая" and becomes "май", "января" becomes
	 * "январь", and "марта" becomes "март".
	 */
	public static String convertMonthToNominative(String monthInputForm) {
		for (Map.Entry<String, Character> iRep : GENITIVE_TO_NOMINATIVE.entrySet()) {
			if(monthInputForm.endsWith(iRep.getKey())) {
				monthInputForm = monthInputForm.substring(0, monthInputForm.length() - 1);
				Character replacement = iRep.getValue();
				if(replacement != null) {
					monthInputForm += replacement;
				}
				break;
			}
		}
		return monthInputForm;
	}

	public static String getLimitedLengthSubstring(String line, int max) {
		if(line.length() <= max) {
			return line;
		}
		return line.substring(0, max);
	}

	/**
	 * True for an empty string; false as soon as any char is above 127.
	 */
	public static boolean isUSASCII(String data) {
		char[] chars = data.toCharArray();
		for (char c : chars) {
			if(c > 127) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Longer strings first and ties alphabetical, so ["ab","c","abc"] sorts to ["abc","ab","c"];
	 * lengths are never negative, so the subtraction cannot overflow.
	 */
	public static final Comparator<String> LENGTH_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			int res = o2.length() - o1.length();
			if(res == 0) {
				res = o1.compareTo(o2);
			}
			return res;
		}
	};
}
