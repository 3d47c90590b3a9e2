/*
 * Per-type handling of synced values: string conversion both ways, building an update command from
 * old and new values, and applying a server value under a sync method.
 */
package ru.quasatec.sync.manager;

import ru.normevel.core.utils.IValueHolder;

public interface ISyncVariableHandler<T> {

	public void onSync(VarSyncMethodType type, IValueHolder<T> valueHolder, T newValue);

	public String valToString(T val);

	public T valFromString(String value);

	public String createUpdateCommand(T curValue, T newValue);
}
