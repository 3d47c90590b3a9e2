/*
 * Contract for a sync manager: configured by start, stopped by shutdown, driven by runSync and
 * onValueChanged, and queried for last sync time, stored values and whether local state exists.
 */
package ru.quasatec.sync.manager;

import java.util.List;

public interface ISyncManager {
	public void start(ISyncManagerConfig config);
	public void shutdown();
	public void setSleep(boolean sleep);
	
	public void runSync(boolean afterRegister, boolean changeProfile, boolean runInSeparatedThread, ISyncMethodSelector selector);
	
	public long getLastSyncTime();
	
	public <T> void onValueChanged(SyncableVariable<T> var, T val);
	public String getLastValue(String varName);
	
	public void cleanVariables(List<String> names);
	
	public boolean isInitialized();
}
