/*
 * Callback for a removed key and value, flagged when removal was manual.
 */
package ru.normevel.core.map;

public interface ITimingHashMapListener {
	void removed(Object key, Object value, boolean removedManually);
}
