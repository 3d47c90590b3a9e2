package ru.quasatec.sync.manager;

import ru.normevel.core.utils.IValueHolder;

/**
 * A registered variable: its name, the holder of its local value, the handler that turns it into
 * strings and commands, and what a change of it touches. Setting it through this wrapper reports the
 * change to the current sync manager.
 */
public class SyncableVariable<T> implements IValueHolder<T> {

	/**
	 * What a synced change of the variable affects: the page's preferences, or nothing shown.
	 */
	public enum ChangeScopeType {
		CHANGES_UI, NONE
	}

	private final String varName;
	private final IValueHolder<T> valueHolder;
	private final ISyncVariableHandler<T> handler;
	private final ChangeScopeType changeScope;

	SyncableVariable(String varName, IValueHolder<T> valueHolder, ISyncVariableHandler<T> handler, ChangeScopeType changeScope) {
		this.varName = varName;
		this.valueHolder = valueHolder;
		this.handler = handler;
		this.changeScope = changeScope;
	}

	public String getVarName() {
		return varName;
	}

	public ISyncVariableHandler<T> getSyncVariableHandler() {
		return handler;
	}

	public ChangeScopeType getChangeScope() {
		return changeScope;
	}

	@Override
	public T getValue() {
		return valueHolder.getValue();
	}

	/**
	 * The current manager (none before the first one starts) queues the change, then the holder
	 * takes the value.
	 */
	@Override
	public void setValue(T value) {
		ISyncManager syncManager = SyncManagerProvider.getInstance().getCurrentSyncManager();
		if (syncManager != null) {
			syncManager.onValueChanged(this, value);
		}
		valueHolder.setValue(value);
	}

	public String getAsString() {
		return handler.valToString(valueHolder.getValue());
	}

	/**
	 * The command that gives the server the whole current value.
	 */
	public String createFirstInitValue() {
		return handler.createUpdateCommand(null, valueHolder.getValue());
	}

	/**
	 * Applies a value string from the server to the holder, as the handler does for this type.
	 */
	public void onSync(VarSyncMethodType type, String value) {
		handler.onSync(type, valueHolder, handler.valFromString(value));
	}

	@Override
	public String toString() {
		return varName + "=" + getAsString();
	}
}
