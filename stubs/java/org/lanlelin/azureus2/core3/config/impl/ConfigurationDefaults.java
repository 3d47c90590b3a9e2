/*
 * Stand-in for the torrent engine's configuration defaults: default values by key, and the
 * program's value customizators (IValueCustomizator), which the start registers and which every
 * read of a key they support goes through.
 */
package org.lanlelin.azureus2.core3.config.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;

public class ConfigurationDefaults {

	private static final ConfigurationDefaults INSTANCE = new ConfigurationDefaults();

	private final Map<String, Object> defaults = new ConcurrentHashMap<>();
	private final List<IValueCustomizator> customizators = new CopyOnWriteArrayList<>();

	public static ConfigurationDefaults getInstance() {
		return INSTANCE;
	}

	public void addValueCustomizators(List<IValueCustomizator> list) {
		customizators.addAll(list);
	}

	public void addParameter(String key, Object value) {
		defaults.put(key, value);
	}

	public void setStringParameter(String key, String value) {
		addParameter(key, value);
	}

	public boolean doesParameterDefaultExist(String key) {
		return defaults.containsKey(key);
	}

	public Object getParameter(String key) {
		return defaults.get(key);
	}

	/**
	 * The value the first customizator that supports key makes of the set value (null when unset),
	 * stored as the setting when it asks so; the set value when none supports key.
	 */
	public Object customize(String key, Object value) {
		for (IValueCustomizator customizator : customizators) {
			if (customizator.isSupport(key)) {
				CustomValue custom = customizator.customize(key, defaults.get(key), value);
				if (custom.isStore()) {
					COConfigurationManager.setParameter(key, custom.getValue());
				}
				return custom.getValue();
			}
		}
		return value;
	}
}
