/*
 * Callbacks for facts learned about the playing media: video and display sizes, duration, and each
 * audio track and subtitle found. Changes of the active audio track or subtitle come through
 * overloads identifying it by id, by id with its source, or by Language.
 */
package ru.quasatec.player;

import java.util.List;

public interface MetaDataListener {
	
	public void receivedVideoResolution(int w, int h);
	
	public void receivedDisplayResolution(int w, int h);
	
	public void receivedDuration(double time);
	
	public void foundAudioTrack(Language track);
	
	public void foundSubtitle(Language sub);
	
	public void activeAudioTrackChanged(String trackId);
	
	public void activeAudioTrackChanged(String trackId, List<String> enabledParams);
	
	public void activeSubtitleChanged(String subtitleId, LanguageSource source);
	
	public void activeSubtitleChanged(Language subtitle);

	public void activeSubtitleChanged(Language subtitle, List<String> enabledParams);
	
}
