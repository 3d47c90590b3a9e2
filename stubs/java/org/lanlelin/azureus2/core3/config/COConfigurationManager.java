/*
 * Stand-in for the torrent engine's settings: values kept as text in settings.properties in the
 * user folder (SystemProperties), read on first use and written on every change. A read gives the
 * set value as ConfigurationDefaults customizes it, else the caller's default, else the key's
 * default, else false, 0 or null.
 */
package org.lanlelin.azureus2.core3.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.lanlelin.azureus2.core3.config.impl.ConfigurationChecker;
import org.lanlelin.azureus2.core3.config.impl.ConfigurationDefaults;
import org.lanlelin.azureus2.core3.util.Debug;
import org.lanlelin.azureus2.core3.util.FileUtil;

public class COConfigurationManager {

	private static final String SETTINGS_FILE = "settings.properties";

	private static Properties properties;

	private static synchronized Properties properties() {
		if (properties == null) {
			properties = new Properties();
			File file = FileUtil.getUserFile(SETTINGS_FILE);
			ConfigurationChecker.checkConfiguration(file.exists());
			if (file.exists()) {
				try (InputStream is = new FileInputStream(file)) {
					properties.load(is);
				} catch (IOException e) {
					Debug.out(e);
				}
			}
		}
		return properties;
	}

	private static synchronized void set(String key, Object value) {
		if (value == null) {
			properties().remove(key);
		} else {
			properties().setProperty(key, value.toString());
		}
		// Every change is written to the settings file at once here, whereas the engine keeps
		// changes in memory until its configuration is saved.
		try (OutputStream os = new FileOutputStream(FileUtil.getUserFile(SETTINGS_FILE))) {
			properties.store(os, null);
		} catch (IOException e) {
			Debug.out(e);
		}
	}

	private static String get(String key, Object def) {
		Object value = ConfigurationDefaults.getInstance().customize(key, properties().getProperty(key));
		if (value == null) {
			value = def != null ? def : ConfigurationDefaults.getInstance().getParameter(key);
		}
		return value == null ? null : value.toString();
	}

	public static boolean hasParameter(String key, boolean explicit) {
		return properties().containsKey(key) || !explicit && ConfigurationDefaults.getInstance().doesParameterDefaultExist(key);
	}

	public static void setBooleanDefault(String key, boolean value) {
		ConfigurationDefaults.getInstance().addParameter(key, value);
	}

	public static boolean getBooleanParameter(String key) {
		return Boolean.parseBoolean(get(key, null));
	}

	public static boolean getBooleanParameter(String key, boolean def) {
		return Boolean.parseBoolean(get(key, def));
	}

	public static int getIntParameter(String key) {
		return (int) getLongParameter(key);
	}

	public static int getIntParameter(String key, int def) {
		return Integer.parseInt(get(key, def));
	}

	public static long getLongParameter(String key) {
		String value = get(key, null);
		return value == null ? 0 : Long.parseLong(value);
	}

	public static String getStringParameter(String key) {
		return get(key, null);
	}

	public static String getStringParameter(String key, String def) {
		return get(key, def);
	}

	public static void setParameter(String key, boolean value) {
		set(key, value);
	}

	public static void setParameter(String key, int value) {
		set(key, value);
	}

	public static void setParameter(String key, String value) {
		set(key, value);
	}
}
