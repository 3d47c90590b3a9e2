/*
 * A task for QueueHandler: the key that getQueueIndex matches, the runner thread name, the
 * Runnable, and a priority (default 0, higher runs first).
 */
package ru.normevel.core.utils;

public class QueueItem {
	String m_key;
	Runnable m_runnable;
	String m_name;
	int m_priority;

	public QueueItem(String key, String name, Runnable runnable) {
		this(key, name, runnable, 0);
	}

	public QueueItem(String key, String name, Runnable runnable, int priority) {
		super();
		m_key = key;
		m_name = name;
		m_runnable = runnable;
		m_priority = priority;
	}
}
