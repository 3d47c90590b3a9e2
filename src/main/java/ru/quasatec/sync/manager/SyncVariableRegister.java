package ru.quasatec.sync.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.core.utils.IValueHolder;

/**
 * The synced variables by name, in the order they were registered, and the one listener told when
 * a sync starts and ends.
 */
public class SyncVariableRegister {

	private static final SyncVariableRegister INSTANCE = new SyncVariableRegister();

	public static SyncVariableRegister getInstance() {
		return INSTANCE;
	}

	private final Map<String, SyncableVariable<?>> variables = new LinkedHashMap<String, SyncableVariable<?>>();
	private volatile ISyncManagerListener syncManagerListener;

	/**
	 * @return the wrapper to set the value through, so that changes are synced
	 */
	public <T> SyncableVariable<T> registerVariable(String varName, IValueHolder<T> valueHolder, ISyncVariableHandler<T> handler,
			SyncableVariable.ChangeScopeType changeScope) {
		SyncableVariable<T> var = new SyncableVariable<T>(varName, valueHolder, handler, changeScope);
		synchronized (variables) {
			variables.put(varName, var);
		}
		return var;
	}

	public Collection<String> getVariableNames() {
		synchronized (variables) {
			return new ArrayList<String>(variables.keySet());
		}
	}

	/**
	 * @return null for a name never registered
	 */
	public SyncableVariable<?> getVariable(String varName) {
		synchronized (variables) {
			return variables.get(varName);
		}
	}

	public void setSyncManagerListener(ISyncManagerListener syncManagerListener) {
		this.syncManagerListener = syncManagerListener;
	}

	public void onSyncStart(boolean afterUserRegister, boolean join) {
		ISyncManagerListener listener = syncManagerListener;
		if (listener != null) {
			listener.onSyncStart(afterUserRegister, join);
		}
	}

	public void onSyncDone(List<String> synchedVars) {
		ISyncManagerListener listener = syncManagerListener;
		if (listener != null) {
			listener.onSyncDone(synchedVars);
		}
	}
}
