package ru.normevel.core.utils;

/** The length of a track or a video, in whole seconds. */
public class Duration {
	private final int m_seconds;

	public Duration(int seconds) {
		m_seconds = seconds;
	}

	/** "m:ss", e.g. 225 seconds give "3:45". */
	@Override
	public String toString() {
		return (m_seconds / 60) + ":" + String.format("%02d", Integer.valueOf(m_seconds % 60));
	}
}
