/*
 * Holds a video's title and duration; isNull is true only when neither is set.
 */
package ru.normevel.vkontakte;

import ru.normevel.core.utils.Duration;

public class VideoInfo {

	public String title;
	public Duration duration;

	public boolean isNull() {
		return title == null && duration == null;
	}

	@Override
	public String toString() {
		return duration + " " + title;
	}
}
