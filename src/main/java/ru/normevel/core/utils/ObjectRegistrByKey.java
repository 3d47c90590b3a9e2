package ru.normevel.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/** Objects registered by key. Not synchronized: callers lock the instance. */
public class ObjectRegistrByKey<K, V> {
	private final Map<K, V> m_registr = new LinkedHashMap<K, V>();

	public void register(K key, V value) {
		m_registr.put(key, value);
	}

	public V getRegisteredObject(K key) {
		return m_registr.get(key);
	}

	/** Visits every registered object in the order of registration. */
	public void accept(IAcceptor<K, V> acceptor) {
		for(Map.Entry<K, V> entry : m_registr.entrySet()) {
			acceptor.accept(entry.getKey(), entry.getValue());
		}
	}

	public interface IAcceptor<K, V> {
		void accept(K key, V value);
	}
}
