package ru.normevel.search.zona.filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Switches that the filters and queries read, each answered by the provider registered under
 * its name.
 */
public class FilterParams {
	private static final FilterParams INSTANCE = new FilterParams();

	private final Map<String, IParamValueProvider> providers = new ConcurrentHashMap<>();

	public static FilterParams getInstance() {
		return INSTANCE;
	}

	public void setParamValueProvider(String name, IParamValueProvider provider) {
		providers.put(name, provider);
	}

	/**
	 * The "adult" provider's value as a boolean; false while none is registered.
	 */
	public boolean isAdultEnabled() {
		IParamValueProvider provider = providers.get("adult");
		return provider != null && Boolean.parseBoolean(String.valueOf(provider.getParamValue()));
	}

	public interface IParamValueProvider {
		Object getParamValue();
	}
}
