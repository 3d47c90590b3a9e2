package ru.quasatec.sync.manager.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.normevel.core.utils.IValueHolder;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.quasatec.sync.manager.ISyncVariableHandler;
import ru.quasatec.sync.manager.VarSyncMethodType;

/**
 * A set kept as a JSON array. A command names the items to add and to remove:
 * {"add":[...],"remove":[...]}. What a sync brings is handed to onSync2 as the set the local one
 * must become.
 */
public abstract class SetSyncVariableHandler<E> implements ISyncVariableHandler<Set<E>> {

	/**
	 * MERGE: the local items together with the server's; REPLACE_LOCAL: the server's alone.
	 */
	@Override
	public void onSync(VarSyncMethodType type, IValueHolder<Set<E>> valueHolder, Set<E> newValue) {
		Set<E> value = newValue == null ? new LinkedHashSet<E>() : newValue;
		if (type == VarSyncMethodType.MERGE) {
			value = new LinkedHashSet<E>(valueHolder.getValue());
			if (newValue != null) {
				value.addAll(newValue);
			}
		}
		onSync2(valueHolder, value);
	}

	/**
	 * Brings the holder's items to value: adds what it lacks, removes what value lacks.
	 */
	public abstract void onSync2(IValueHolder<Set<E>> valueHolder, Set<E> value);

	protected abstract Object itemToJSON(E item);

	protected abstract E itemFromJSON(Object json);

	@Override
	public String valToString(Set<E> val) {
		List<Object> items = new ArrayList<Object>();
		for (E item : val) {
			items.add(itemToJSON(item));
		}
		return JSON.toString(items);
	}

	/**
	 * @return null for no string
	 */
	@Override
	public Set<E> valFromString(String value) {
		if (StringHelper.isEmpty(value)) {
			return null;
		}
		Set<E> set = new LinkedHashSet<E>();
		for (Object item : (Object[]) JSON.parse(value)) {
			set.add(itemFromJSON(item));
		}
		return set;
	}

	/**
	 * With no current value every item is added.
	 */
	@Override
	public String createUpdateCommand(Set<E> curValue, Set<E> newValue) {
		Set<E> cur = curValue == null ? new LinkedHashSet<E>() : curValue;
		List<Object> add = new ArrayList<Object>();
		List<Object> remove = new ArrayList<Object>();
		for (E item : newValue) {
			if (!cur.contains(item)) {
				add.add(itemToJSON(item));
			}
		}
		for (E item : cur) {
			if (!newValue.contains(item)) {
				remove.add(itemToJSON(item));
			}
		}
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("add", add);
		cmd.put("remove", remove);
		return JSON.toString(cmd);
	}
}
