/*
 * Stand-in for the torrent engine's core lifecycle callbacks.
 */
package com.galderia.azureus.core;

public interface AzureusCoreLifecycleListener {

	void componentCreated(AzureusCore core, Object component);

	void started(AzureusCore core);

	void stopping(AzureusCore core);

	void stopped(AzureusCore core);
}
