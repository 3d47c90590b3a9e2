/*
 * Stand-in for the torrent engine's plugin loader. The plugins loaded at start are the lines
 * "<id>=<class>" of the class path resource plugins/plugins.properties; each gets a class loader over
 * plugins/<id>/ (its resources) and its initialize is called in file order. The default interface is
 * the engine's own, id "default". The plugins of plugins/install.properties ("<id>=<class>",
 * "<id>.url=<its package>") are installed on request: their package is downloaded into
 * <user folder>/plugins/<id>.zip (SimplePluginInstaller), and a plugin whose package is there is loaded
 * at start too.
 */
package org.lanlelin.azureus2.pluginsimpl.local;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.lanlelin.azureus2.core3.util.Debug;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.PluginListener;
import org.lanlelin.azureus2.plugins.PluginManager;

import com.galderia.azureus.core.AzureusCore;

public class PluginInitializer {

	private static final String PLUGINS_LIST = "plugins/plugins.properties";
	private static final String INSTALL_LIST = "plugins/install.properties";

	private static PluginInitializer instance;

	private final Map<String, PluginInterfaceImpl> plugins = new LinkedHashMap<>();
	private final PluginInterfaceImpl defaultInterface;
	private final PluginManager manager = new PluginManager() {

		@Override
		public PluginInterface getPluginInterfaceByID(String id) {
			return getPluginInterfaceByID(id, false);
		}

		@Override
		public synchronized PluginInterface getPluginInterfaceByID(String id, boolean operational) {
			PluginInterfaceImpl pi = plugins.get(id);
			return pi == null || (operational && !pi.getPluginState().isOperational()) ? null : pi;
		}

		@Override
		public PluginInterface getDefaultPluginInterface() {
			return defaultInterface;
		}
	};

	public PluginInitializer(AzureusCore core) {
		defaultInterface = new PluginInterfaceImpl("default", null, getClass().getClassLoader(), new Properties(), manager);
		defaultInterface.setOperational(true);
		instance = this;
	}

	public static PluginInterface getDefaultInterface() {
		return instance.defaultInterface;
	}

	public PluginManager getPluginManager() {
		return manager;
	}

	public void loadPlugins() {
		Properties list = pluginList(PLUGINS_LIST);
		Properties installable = pluginList(INSTALL_LIST);
		for (String id : installable.stringPropertyNames()) {
			if (getPackageFile(id).isFile()) {
				list.setProperty(id, installable.getProperty(id));
			}
		}
		List<String> ids = new ArrayList<>(list.stringPropertyNames());
		ids.sort(null);
		for (String id : ids) {
			try {
				loadPlugin(id, list.getProperty(id));
			} catch (Throwable e) {
				Debug.out("plugin " + id + " failed to load", e);
			}
		}
	}

	/** The URL of an installable plugin's package, or null. */
	public static String getPackageUrl(String id) {
		return instance.pluginList(INSTALL_LIST).getProperty(id + ".url");
	}

	/** Where an installed plugin's package is kept. */
	public static File getPackageFile(String id) {
		return FileUtil.getUserFile("plugins/" + id + ".zip");
	}

	/** Loads the installable plugin of the id once its package is there, unless it is loaded already. */
	public static void installPlugin(String id) throws Exception {
		if (instance.manager.getPluginInterfaceByID(id, false) != null) {
			return;
		}
		String className = instance.pluginList(INSTALL_LIST).getProperty(id);
		if (className == null || !getPackageFile(id).isFile()) {
			throw new Exception("no plugin " + id + " to install");
		}
		instance.loadPlugin(id, className);
	}

	private Properties pluginList(String name) {
		Properties list = new Properties();
		try (InputStream is = getClass().getClassLoader().getResourceAsStream(name)) {
			if (is != null) {
				list.load(is);
			}
		} catch (IOException e) {
			Debug.out(e);
		}
		return list;
	}

	/** Loads, registers and initialises one plugin; it is operational once initialize returned. */
	private void loadPlugin(String id, String className) throws Exception {
		URL base = getClass().getClassLoader().getResource("plugins/" + id + "/");
		ClassLoader loader = base == null ? getClass().getClassLoader() : new URLClassLoader(new URL[] {base}, getClass().getClassLoader());
		Properties properties = new Properties();
		try (InputStream is = loader.getResourceAsStream("plugin.properties")) {
			if (is != null && base != null) {
				properties.load(is);
			}
		}
		Plugin plugin = (Plugin) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
		PluginInterfaceImpl pi = new PluginInterfaceImpl(id, plugin, loader, properties, manager);
		synchronized (manager) {
			plugins.put(id, pi);
		}
		plugin.initialize(pi);
		pi.setOperational(true);
	}

	private List<PluginInterfaceImpl> all() {
		List<PluginInterfaceImpl> all = new ArrayList<>(plugins.values());
		all.add(0, defaultInterface);
		return all;
	}

	public void initializationComplete() {
		for (PluginInterfaceImpl pi : all()) {
			for (PluginListener l : pi.getListeners()) {
				l.initializationComplete();
			}
		}
	}

	public void closedown() {
		for (PluginInterfaceImpl pi : all()) {
			for (PluginListener l : pi.getListeners()) {
				l.closedownInitiated();
			}
		}
		for (PluginInterfaceImpl pi : all()) {
			for (PluginListener l : pi.getListeners()) {
				l.closedownComplete();
			}
		}
	}
}
