/*
 * Stand-in for the torrent engine's core: one instance, made by create(), which also has magnet: URLs
 * handled (core3.util.protocol). start() restores the global
 * manager's downloads and loads the plugins (PluginInitializer); stop() closes them and stops the global manager's downloads.
 */
package com.galderia.azureus.core.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.global.impl.GlobalManagerImpl;
import org.lanlelin.azureus2.core3.torrent.TOTorrent;
import org.lanlelin.azureus2.core3.tracker.host.TRHost;
import org.lanlelin.azureus2.plugins.PluginManager;
import org.lanlelin.azureus2.pluginsimpl.local.PluginInitializer;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreLifecycleListener;
import com.galderia.azureus.core.IProviderPlugin;

public class AzureusCoreImpl implements AzureusCore {

	private static final String HANDLER_PACKAGES = "java.protocol.handler.pkgs";

	private static AzureusCoreImpl singleton;

	private final GlobalManagerImpl globalManager = new GlobalManagerImpl();
	private final PluginInitializer plugins = new PluginInitializer(this);
	private final List<AzureusCoreLifecycleListener> listeners = new CopyOnWriteArrayList<>();
	private final List<IProviderPlugin> providerPlugins = new CopyOnWriteArrayList<>();
	private volatile boolean started;

	public static synchronized AzureusCore create() {
		if (singleton != null) {
			// A second create() throws IllegalStateException in this stub, while the engine's own
			// core throws its AzureusCoreException.
			throw new IllegalStateException("the core exists already");
		}
		singleton = new AzureusCoreImpl();
		String handlers = System.getProperty(HANDLER_PACKAGES);
		System.setProperty(HANDLER_PACKAGES, (handlers == null ? "" : handlers + "|") + "org.lanlelin.azureus2.core3.util.protocol");
		return singleton;
	}

	public static synchronized boolean isCoreAvailable() {
		return singleton != null;
	}

	public static synchronized AzureusCore getSingleton() {
		if (singleton == null) {
			throw new IllegalStateException("the core has not been created");
		}
		return singleton;
	}

	@Override
	public void start() {
		globalManager.loadDownloads();
		plugins.loadPlugins();
		started = true;
		for (AzureusCoreLifecycleListener l : listeners) {
			l.started(this);
		}
		plugins.initializationComplete();
	}

	@Override
	public void stop() {
		for (AzureusCoreLifecycleListener l : listeners) {
			l.stopping(this);
		}
		plugins.closedown();
		globalManager.stopGlobalManager();
		started = false;
		for (AzureusCoreLifecycleListener l : listeners) {
			l.stopped(this);
		}
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public GlobalManager getGlobalManager() {
		return globalManager;
	}

	@Override
	public PluginManager getPluginManager() {
		return plugins.getPluginManager();
	}

	/** This engine hosts no tracker: the tracker host has no torrents. */
	@Override
	public TRHost getTrackerHost() {
		return () -> new TOTorrent[0];
	}

	@Override
	public void triggerLifeCycleComponentCreated(Object component) {
		for (AzureusCoreLifecycleListener l : listeners) {
			l.componentCreated(this, component);
		}
	}

	@Override
	public void addLifecycleListener(AzureusCoreLifecycleListener listener) {
		listeners.add(listener);
	}

	@Override
	public void registerProviderPlugin(IProviderPlugin plugin) {
		providerPlugins.add(plugin);
	}

	@Override
	public List<IProviderPlugin> getProviderPlugins() {
		return providerPlugins;
	}
}
