/*
 * Stand-in for the torrent engine's result of a media analysis: getLongProperty(PT_*), and getResult()
 * with "duration_millis", "video_width", "video_height" (Long) and "raw_info" (String, what was read).
 */
package com.galderia.azureus.core.devices;

import java.util.Map;

public interface TranscodeProviderAnalysis {

	int PT_DURATION_MILLIS = 2;
	int PT_VIDEO_WIDTH = 3;
	int PT_VIDEO_HEIGHT = 4;

	/** 0 when not known. */
	long getLongProperty(int property);

	Map<String, Object> getResult();
}
