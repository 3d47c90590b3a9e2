/*
 * Callbacks around a sync: one when it starts, and one with the names of the variables it changed.
 */
package ru.quasatec.sync.manager;

import java.util.List;

public interface ISyncManagerListener {
	
	public void onSyncStart(boolean afterUserRegister, boolean join);
	public void onSyncDone(List<String> synchedVars);
}
