/*
 * Holds the process's current sync manager. A daemon timer checks every minute, after a one-minute
 * delay, and runs an inline sync when the last one was more than five minutes ago. A lastSyncTime
 * of 0 makes the first check always due.
 */
package ru.quasatec.sync.manager;

import java.util.Timer;
import java.util.TimerTask;

public class SyncManagerProvider {

	private static final int CHECK_PERIOD = 60 * 1000;
	private static final int CHECK_TIMEOUT = 5 * 60 * 1000;
	
	private static final SyncManagerProvider INSTANCE = new SyncManagerProvider();

	private ISyncManager currentSyncManager = null;

	public SyncManagerProvider() {
		new Timer("SyncByTimer", true).schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized(SyncManagerProvider.this) {
					ISyncManager syncManager = SyncManagerProvider.getInstance().getCurrentSyncManager();
					long lastSyncTime = syncManager.getLastSyncTime();
					// The check and sync run under the provider's lock, so setCurrentSyncManager
					// waits during a timer-driven sync. With no selector, an uninitialized manager
					// whose server has data applies nothing.
					if (lastSyncTime + CHECK_TIMEOUT < System.currentTimeMillis()) {
						syncManager.runSync(false, false, false, null);
					}
				}
			}
		}, CHECK_PERIOD, CHECK_PERIOD);
	}
	
	public static SyncManagerProvider getInstance() {
		return INSTANCE;
	}
	
	public void setCurrentSyncManager(ISyncManager currentSyncManager) {
		synchronized (this) {
			this.currentSyncManager = currentSyncManager;
		}
	}

	public ISyncManager getCurrentSyncManager() {
		return currentSyncManager;
	}

}
