/*
 * Contract for a media player that plays a path inside an SWT Composite under a PlayerOptions set.
 * It offers playback control (position, volume, mute, zoom, screenshot) and audio track and
 * subtitle selection. It also registers listeners for volume, position, metadata, state, activity,
 * buffering and online-start events.
 */
package ru.quasatec.player;

import org.eclipse.swt.widgets.Composite;

/**
 * Base media player functionality
 * 
 * 
 */
public interface IMediaPlayer {

	public Language[] getAudioTracks();

	/**
	 * The active audio track and subtitle are reported as string ids, while the setters take
	 * Language objects.
	 */
	public String getActiveAudioTrackId();

	public void setAudioTrack(Language track);

	public void addExternalSubtitle(String path);

	public Language[] getSubtitles();

	public String getActiveSubtitleId();

	public void setSubtitles(Language sub, boolean enabled);

	public void addVolumeListener(VolumeListener l);

	public void addPositionListener(PositionListener l);

	public void addMetaDataListener(MetaDataListener l);

	public void addStateListener(StateListener l);

	public void addActivityListener(ActivityListener l);

	public void addBufferingListener(IBufferingListener l);
	
	public void addStartOnlineListener(StartOnlineListener l);
	
	public void setVolume(int vol);

	public int getVolume();

	public void mute(boolean flag);

	public boolean isMute();

	public void setPosition(double pos);

	public double getPosition();

	public void screenshot();

	public void zoomIn();

	public void zoomOut();

	public void zoomReset();

	public void play(String path, Composite parent, PlayerOptions options);

	public void restart();

	public void stop();

	public void pause();

	public void resume();

	public double getDuration();

	public MediaPlaybackState getCurrentState();
}
