package ru.quasatec.sync.manager.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.quasatec.sync.manager.ISyncVariableHandler;

/**
 * A map kept as a JSON object. A command holds the entries that are new or changed and the keys
 * that are gone: {"put":{...},"remove":[...]}. The subclass applies what a sync brings.
 */
public abstract class MapSyncVariableHandler<V> implements ISyncVariableHandler<Map<String, V>> {

	/**
	 * MERGE: the server merges each command's entries into the map it holds.
	 */
	public enum MapSyncType {
		MERGE
	}

	public MapSyncVariableHandler(MapSyncType mapSyncType) {
	}

	@Override
	public String valToString(Map<String, V> val) {
		return JSON.toString(val);
	}

	/**
	 * @return null for no string
	 */
	@Override
	public Map<String, V> valFromString(String value) {
		if (StringHelper.isEmpty(value)) {
			return null;
		}
		return (Map<String, V>) JSON.parse(value);
	}

	/**
	 * With no current value every entry is put.
	 */
	@Override
	public String createUpdateCommand(Map<String, V> curValue, Map<String, V> newValue) {
		Map<String, V> cur = curValue == null ? new HashMap<String, V>() : curValue;
		Map<String, V> put = new HashMap<String, V>();
		List<String> remove = new ArrayList<String>();
		for (Map.Entry<String, V> en : newValue.entrySet()) {
			if (!cur.containsKey(en.getKey()) || !Utils.isEquals(cur.get(en.getKey()), en.getValue())) {
				put.put(en.getKey(), en.getValue());
			}
		}
		for (String key : cur.keySet()) {
			if (!newValue.containsKey(key)) {
				remove.add(key);
			}
		}
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("put", put);
		cmd.put("remove", remove);
		return JSON.toString(cmd);
	}
}
