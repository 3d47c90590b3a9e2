/*
 * Stand-in for the torrent engine's core: it owns the global manager and the plugin manager, starts
 * and stops them, and tells its lifecycle listeners. The program's provider plugins register with it.
 */
package com.galderia.azureus.core;

import java.util.List;

import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.tracker.host.TRHost;
import org.lanlelin.azureus2.plugins.PluginManager;

public interface AzureusCore {

	/** Loads the plugins, then tells the listeners that the core started. */
	void start();

	/** Tells the listeners that the core stops, closes the plugins and the global manager. */
	void stop();

	boolean isStarted();

	GlobalManager getGlobalManager();

	PluginManager getPluginManager();

	TRHost getTrackerHost();

	void triggerLifeCycleComponentCreated(Object component);

	void addLifecycleListener(AzureusCoreLifecycleListener listener);

	void registerProviderPlugin(IProviderPlugin plugin);

	List<IProviderPlugin> getProviderPlugins();
}
