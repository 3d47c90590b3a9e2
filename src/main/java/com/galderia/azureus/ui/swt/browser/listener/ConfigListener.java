package com.galderia.azureus.ui.swt.browser.listener;

import java.util.Timer;
import java.util.TimerTask;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.global.GlobalManagerStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galderia.azureus.core.AzureusCoreFactory;

import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * The transfer speeds shown on the page, and the engine's speed limit (which the engine reads from the
 * settings itself) logged.
 */
public class ConfigListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigListener.class);

	/** The engine's download limit in KB/s, 0 for none, as the settings keep it. */
	private static final String MAX_DOWNLOAD_SPEED = "Max Download Speed KBs";
	private static final long SPEED_PERIOD_MS = 1000;

	private Timer speedTimer;

	/**
	 * Every second the page gets the download and upload speeds of all transfers (bytes/s); a second
	 * call leaves the running timer alone.
	 */
	public synchronized void startSpeedTimer() {
		if (speedTimer != null) {
			return;
		}
		speedTimer = new Timer("speed-timer", true);
		speedTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				GlobalManagerStats stats = AzureusCoreFactory.getSingleton().getGlobalManager().getStats();
				BrowserFunctionInvoker.setSpeed(stats.getDataReceiveRate(), stats.getDataSendRate());
			}
		}, 0, SPEED_PERIOD_MS);
	}

	/**
	 * The engine reads the limit from the settings itself, for the transfers of all downloads: the limit in
	 * force is logged.
	 */
	public void setCurrentSpeedLimit() {
		LOGGER.info("download speed limit: {} KB/s", COConfigurationManager.getIntParameter(MAX_DOWNLOAD_SPEED, 0));
	}
}
