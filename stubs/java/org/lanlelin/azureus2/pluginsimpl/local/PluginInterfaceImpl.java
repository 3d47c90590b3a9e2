/*
 * Stand-in for the torrent engine's view of one plugin: its resources are the folder plugins/<id>/ on
 * the class path (plugin.properties among them), its own folder is plugins/<id> in the user folder.
 */
package org.lanlelin.azureus2.pluginsimpl.local;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.PluginListener;
import org.lanlelin.azureus2.plugins.PluginManager;
import org.lanlelin.azureus2.plugins.PluginState;
import org.lanlelin.azureus2.plugins.ipc.IPCException;
import org.lanlelin.azureus2.plugins.ipc.IPCInterface;
import org.lanlelin.azureus2.plugins.sharing.ShareManager;
import org.lanlelin.azureus2.plugins.sharing.ShareResource;
import org.lanlelin.azureus2.plugins.update.UpdateManager;
import org.lanlelin.azureus2.plugins.utils.Utilities;
import org.lanlelin.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;
import org.lanlelin.azureus2.pluginsimpl.local.update.UpdateManagerImpl;

/**
 * Holds one plugin's id, instance, class loader, properties and manager, and answers the plugin
 * interface from them. PluginInitializer sets the operational flag and reads the listeners. getIPC
 * finds a public method of the plugin by name and argument count, and skips any candidate that
 * rejects the arguments.
 */
public class PluginInterfaceImpl implements PluginInterface {

	private final String id;
	private final Plugin plugin;
	private final ClassLoader classLoader;
	private final Properties properties;
	private final PluginManager manager;
	private final List<PluginListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean operational;

	PluginInterfaceImpl(String id, Plugin plugin, ClassLoader classLoader, Properties properties, PluginManager manager) {
		this.id = id;
		this.plugin = plugin;
		this.classLoader = classLoader;
		this.properties = properties;
		this.manager = manager;
	}

	@Override
	public String getPluginVersion() {
		return properties.getProperty("plugin.version");
	}

	@Override
	public Properties getPluginProperties() {
		return properties;
	}

	@Override
	public ClassLoader getPluginClassLoader() {
		return classLoader;
	}

	@Override
	public String getPluginDirectoryName() {
		return FileUtil.getUserFile("plugins/" + id).getAbsolutePath();
	}

	@Override
	public Plugin getPlugin() {
		return plugin;
	}

	@Override
	public PluginState getPluginState() {
		return () -> operational;
	}

	void setOperational(boolean operational) {
		this.operational = operational;
	}

	@Override
	public PluginManager getPluginManager() {
		return manager;
	}

	@Override
	public void addListener(PluginListener listener) {
		listeners.add(listener);
	}

	List<PluginListener> getListeners() {
		return listeners;
	}

	/** This engine shares no files by hosting. */
	@Override
	public ShareManager getShareManager() {
		return () -> new ShareResource[0];
	}

	@Override
	public UpdateManager getUpdateManager() {
		return UpdateManagerImpl.getSingleton();
	}

	@Override
	public Utilities getUtilities() {
		return () -> ResourceDownloader::new;
	}

	/** The plugin's public method of that name whose parameters take the arguments. */
	@Override
	public IPCInterface getIPC() {
		return (name, params) -> {
			for (Method m : plugin.getClass().getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == params.length) {
					try {
						return m.invoke(plugin, params);
					} catch (IllegalArgumentException e) {
						continue;
					} catch (InvocationTargetException e) {
						throw new IPCException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new IPCException(e);
					}
				}
			}
			throw new IPCException("plugin " + id + " has no method " + name + " for " + params.length + " arguments");
		};
	}
}
