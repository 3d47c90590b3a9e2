/*
 * Stand-in for the torrent engine's core factory: create() makes the one core, getSingleton() gives it.
 */
package com.galderia.azureus.core;

import com.galderia.azureus.core.impl.AzureusCoreImpl;

public class AzureusCoreFactory {

	public static AzureusCore create() {
		return AzureusCoreImpl.create();
	}

	public static boolean isCoreAvailable() {
		return AzureusCoreImpl.isCoreAvailable();
	}

	/** @throws IllegalStateException before create() */
	public static AzureusCore getSingleton() {
		return AzureusCoreImpl.getSingleton();
	}
}
