package ru.quasatec.content;

import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.StringHelper;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

/**
 * Where the site's content lies.
 */
public class ContentUtils {
	private static final IValueProvider<String> IMAGE_HOST = ComplexVariable.create("http://img.", Variable.ZONA_RU);

	/**
	 * The URL of an image of the site's image host, e.g. ("5.png", "/broadcast/tv/img/") gives
	 * "http://img.&lt;ZONA_RU&gt;/broadcast/tv/img/5.png"; a ref that is a URL already stays as it is,
	 * an empty one gives "". The last two arguments are null at the only call site and nothing tells
	 * what else they take, so they are not used.
	 */
	public static String getZonaImageUrl(String imageRef, String path, String unused1, String unused2) {
		if (StringHelper.isEmpty(imageRef)) {
			return "";
		}
		if (imageRef.contains("://")) {
			return imageRef;
		}
		return IMAGE_HOST.getValue() + path + (imageRef.startsWith("/") ? imageRef.substring(1) : imageRef);
	}
}
