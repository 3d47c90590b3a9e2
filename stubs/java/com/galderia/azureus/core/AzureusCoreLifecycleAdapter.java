/*
 * Stand-in for the torrent engine's lifecycle adapter: every callback does nothing until overridden.
 */
package com.galderia.azureus.core;

public class AzureusCoreLifecycleAdapter implements AzureusCoreLifecycleListener {

	@Override
	public void componentCreated(AzureusCore core, Object component) {
	}

	@Override
	public void started(AzureusCore core) {
	}

	@Override
	public void stopping(AzureusCore core) {
	}

	@Override
	public void stopped(AzureusCore core) {
	}
}
