/*
 * Stand-in for the provider plugin: its resources (plugins/provider/) are the splash logo, the page
 * (index.html and what it links) beside base.resource, and the skins bundle "provider".
 */
package standin.plugins;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import com.galderia.azureus.core.IProviderPlugin;

public class ProviderPlugin extends IProviderPlugin {

	@Override
	public String getProviderName() {
		return "provider";
	}

	@Override
	public Map<String, String> getSkins(Locale locale) {
		return getSkinsInternal(locale, getProviderName());
	}

	@Override
	protected String[] getResourcesToCopy() {
		return new String[] {"index.html"};
	}

	/** Nothing in the program asks a provider for texts: it has none. */
	@Override
	public Map<String, String> getMessages() {
		return Collections.emptyMap();
	}
}
