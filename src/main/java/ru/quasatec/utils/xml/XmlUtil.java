package ru.quasatec.utils.xml;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * XML files read as properties.
 */
public class XmlUtil {

	/**
	 * Each attribute becomes "path._name=value", the path being the element names from the root joined by
	 * dots: &lt;items&gt;&lt;item entity="e1"/&gt;&lt;/items&gt; gives
	 * items.item._entity=e1. Of elements on the same path the last wins.
	 *
	 * @return the document as properties text, null when it holds nothing
	 */
	public static String xmlToProperties(InputStream is) throws Exception {
		Properties properties = new Properties();
		add(properties, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement(), "");
		if (properties.isEmpty()) {
			return null;
		}
		StringWriter text = new StringWriter();
		properties.store(text, null);
		return text.toString();
	}

	private static void add(Properties properties, Element element, String parent) {
		String path = parent + element.getTagName();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			properties.setProperty(path + "._" + attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				add(properties, (Element) children.item(i), path + ".");
			}
		}
	}
}
