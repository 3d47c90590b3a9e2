/*
 * Stand-in for the torrent engine's speed limits: the global download limit is the setting
 * "Max Download Speed KBs" (0, no limit, by default).
 */
package org.lanlelin.azureus2.core3.config.impl;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;

public class TransferSpeedValidator {

	public static int getGlobalDownloadRateLimitBytesPerSecond() {
		return COConfigurationManager.getIntParameter("Max Download Speed KBs", 0) * 1024;
	}
}
