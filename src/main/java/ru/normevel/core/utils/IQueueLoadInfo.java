package ru.normevel.core.utils;

public interface IQueueLoadInfo {
	/** the load to report, or null when unknown */
	Integer getLoad();
}
