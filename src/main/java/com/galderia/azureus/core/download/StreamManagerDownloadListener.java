package com.galderia.azureus.core.download;

/**
 * What a playback session tells while it starts and plays.
 */
public interface StreamManagerDownloadListener {

	void updateActivity(String activity);

	/** Each monitor tick: the seconds until playback can go on, the buffer in seconds and bytes, the look-ahead in seconds. */
	void updateStats(int etaSecs, int bufferSecs, long bufferBytes, int lookAheadSecs);

	/** Playback is about to start. */
	void ready();

	void failed(Throwable error);
}
