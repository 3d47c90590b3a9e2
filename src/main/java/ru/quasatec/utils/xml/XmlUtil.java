package ru.quasatec.utils.xml;

import java.io.InputStream;

/**
 * XML files read as properties.
 */
public class XmlUtil {

	/**
	 * @return the document as properties text, null when it holds nothing
	 */
	public static String xmlToProperties(InputStream is) throws Exception {
		throw new UnsupportedOperationException("issue 13");
	}
}
