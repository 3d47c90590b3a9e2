package ru.normevel.core.html;

import org.apache.commons.text.StringEscapeUtils;

public class HtmlUtils {

	/** Decodes named and numeric HTML entities, e.g. "&amp;nbsp;", "&amp;amp;", "&amp;#1234;". */
	public static String htmlUnescape(String text) {
		return StringEscapeUtils.unescapeHtml4(text);
	}
}
