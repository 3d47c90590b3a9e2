/*
 * Keeps a forward key-to-value map and a reverse value-to-key map in step, so lookups work in both
 * directions. Writes go through put, which putAll calls per entry; remove and clear touch both
 * maps. Reads such as get, size and the collection views use only the forward map. When two keys
 * share a value, the reverse map keeps the latest key and a warning is printed.
 */
package ru.normevel.core.map;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TwoWayHashMap<K, V> implements ITwoWayMap<K, V>, Cloneable, Serializable {
	private static final long serialVersionUID = 126344841467473101L;

	private Map<K,V> key2value = new HashMap<>();
	private Map<V,K> value2key = new HashMap<>();

	@Override
	public void clear() {
		key2value.clear();
		value2key.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return key2value.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return value2key.containsKey(value);
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		// The views come from the forward map, so changes made through them do not reach the
		// reverse map.
		return key2value.entrySet();
	}

	@Override
	public V get(Object key) {
		return key2value.get(key);
	}

	@Override
	public boolean isEmpty() {
		return key2value.isEmpty();
	}

	@Override
	public Set<K> keySet() {
		return key2value.keySet();
	}

	@Override
	public V put(K key, V value) {
		V oldValue = key2value.put(key, value);
		// Drops the old value's reverse entry only if it still points at this key. After put(a,1)
		// then put(b,1), value 1 maps back to b, and later writes to a leave that link alone.
		value2key.remove(oldValue, key);
		K oldKey   = value2key.put(value,key);

		if(oldKey!=null && !oldKey.equals(key)) {
			System.err.println("2 or more keys have similar value");
		}

		return oldValue;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		for(Entry<? extends K, ? extends V> entry:map.entrySet()) {
			put(entry.getKey(),entry.getValue());
		}
	}

	@Override
	public V remove(Object key) {
		V oldValue = key2value.remove(key);
		// The reverse entry is keyed by the value that was just removed, if it still points at this key.
		value2key.remove(oldValue, key);
		return oldValue;
	}

	@Override
	public int size() {
		return key2value.size();
	}

	@Override
	public Collection<V> values() {
		return key2value.values();
	}

	@Override
	public V getValueByKey(K key) {
		return key2value.get(key);
	}

	@Override
	public K getKeyByValue(V value) {
		return value2key.get(value);
	}

	@Override
	public TwoWayHashMap<K, V> clone() {
		TwoWayHashMap<K, V> m = new TwoWayHashMap<>();
		m.key2value = new HashMap<>(this.key2value);
		m.value2key = new HashMap<>(this.value2key);
		return m;
	}
	
	@Override
	public String toString () {
		return key2value.toString();
	}
}
