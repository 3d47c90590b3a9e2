/*
 * Callback told that a queue has ended.
 */
package ru.normevel.core.utils;

public interface IQueueEndListener {
	void queueEnded();
}
