/*
 * A Map that can also find the key stored for a value.
 */
package ru.normevel.core.map;

import java.util.Map;

public interface ITwoWayMap<K, V> extends Map<K, V> {
	V getValueByKey(K key);
	K getKeyByValue(V value);
}
