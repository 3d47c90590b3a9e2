/*
 * Collects player launch settings in one string-keyed map, with typed getters and setters over
 * fixed keys and setOption/getOption for any others. Getters supply defaults when a key is unset,
 * and volume falls back to a global configuration parameter. Bulk setters copy a caller's map into
 * the same store, so its keys must match the OPTION_ constants to reach the matching getters.
 */
package ru.quasatec.player;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Point;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;

public class PlayerOptions {

	public static final String OPTION_MINI_MODE = "mini";

	public static final String OPTION_VOLUME = "volume";

	public static final String OPTION_WINDOW_POSITION = "window_pos";

	public static final String OPTION_AUTORESIZE = "autoresize";

	public static final String OPTION_AUDIOTRACK_ID = "audioTrackId";

	public static final String OPTION_AUDIOTRACK_NAME = "audioTrackName";

	public static final String OPTION_AUDIOTRACK_LANG = "audioTrackLanguage";

	// name, id, language
	public static final String OPTION_SUBTITLES_ID = "subtitleId";

	public static final String OPTION_SUBTITLES_NAME = "subtitleName";

	public static final String OPTION_SUBTITLES_LANG = "subtitleLanguage";

	public static final String OPTION_SAME_TORRENT = "sameTorrent";

	public static final String OPTION_START_POSITION = "startPosition";

	public static final String OPTION_STREAM = "stream";

	public static final String OPTION_AUTOSYNC = "autosync";

	public static final String OPTION_EXTRA_ARGS = "extra_args";

	public static final String OPTION_BROADCAST = "broadcast";

	public static final String OPTION_AUDIO = "audio";

	public static final String OPTION_VOLUME_BOOST = "volume_boost";

	/**
	 * Passed as the fallback to the global configuration lookup when this object holds no volume.
	 */
	private static final int DEFAULT_VOLUME = 50;

	private static final double DEFAULT_VOLUME_BOOST = 2.0;
	
	/**
	 * Values are stored boxed under their keys, so every typed getter casts what it reads back.
	 */
	private Map<String, Object> options = new HashMap<String, Object>();
	
	public void setMiniMode(boolean value) {
		options.put(OPTION_MINI_MODE, value);
	}
	
	public boolean isMiniMode() {
		// An unset key gives null, which the null check turns into false instead of an unboxing
		// NullPointerException; the other boolean getters follow the same pattern.
		Boolean value = (Boolean) options.get(OPTION_MINI_MODE);
		return (value != null && value);
	}
	
	public void setVolume(int volume) {
		options.put(OPTION_VOLUME, volume);
	}
	
	public int getVolume() {
		// A volume set on this object wins over the global player volume read from configuration.
		Integer volume = (Integer) options.get(OPTION_VOLUME);
		if (volume != null)
			return volume;
		
		return COConfigurationManager.getIntParameter("Global player volume", DEFAULT_VOLUME);
	}
	
	public void setWindowPosition(Point p) {
		options.put(OPTION_WINDOW_POSITION, p);
	}
	
	public void setAutoresize(boolean value) {
		options.put(OPTION_AUTORESIZE, value);
	}
	
	public boolean getAutoresize() {
		Boolean value = (Boolean) options.get(OPTION_AUTORESIZE);
		return (value != null && value);
	}
	
	public Point getWindowPosition() {
		// Returns null when no window position was set.
		return (Point) options.get(OPTION_WINDOW_POSITION);
	}
	
	public void setStartPosition(double position) {
		options.put(OPTION_START_POSITION, position);
	}
	
	public double getStartPosition() {
		Double pos = (Double) options.get(OPTION_START_POSITION);
		// Falls back to 0 when no start position was set.
		return (pos != null) ? pos.doubleValue() : 0;
	}
	
	public void setInitialAudioTrackParams(Map<String, String> params) {
		// Copies every entry into the shared map, so keys other than the audio-track constants
		// become plain options and existing values under the same keys are overwritten.
		options.putAll(params);
	}
	
	public String getInitialAudioTrackId() {
		return (String) options.get(OPTION_AUDIOTRACK_ID);
	}
	
	public String getInitialAudioTrackName() {
		return (String) options.get(OPTION_AUDIOTRACK_NAME);
	}
	
	public String getInitialAudioTrackLang() {
		return (String) options.get(OPTION_AUDIOTRACK_LANG);
	}
	
	public void setSameTorrent(boolean value) {
		options.put(OPTION_SAME_TORRENT, value);
	}
	
	public boolean isSameTorrent() {
		Boolean value = (Boolean) options.get(OPTION_SAME_TORRENT);
		return (value != null && value);
	}
	
	public void setInitialSubtitlesParams(Map<String, String> params) {
		// Writes to the same store as the audio params, so a key present in both maps keeps the
		// value set last.
		options.putAll(params);
	}
	
	public String getInitialSubtitlesId() {
		return (String) options.get(OPTION_SUBTITLES_ID);
	}
	
	public String getInitialSubtitlesName() {
		return (String) options.get(OPTION_SUBTITLES_NAME);
	}
	
	public String getInitialSubtitlesLang() {
		return (String) options.get(OPTION_SUBTITLES_LANG);
	}

	public boolean isStreaming() {
		Boolean value = (Boolean) options.get(OPTION_STREAM);
		return (value != null && value);
	}
	
	public void setStreaming(boolean value) {
		options.put(OPTION_STREAM, value);
	}
	
	public void setAutosync(boolean value) {
		options.put(OPTION_AUTOSYNC, value);
	}
	
	public boolean getAutosync() {
		Boolean value = (Boolean) options.get(OPTION_AUTOSYNC);
		return (value != null && value);
	}
	
	public void setBroadcast(boolean value) {
		options.put(OPTION_BROADCAST, value);
	}
	
	public boolean isBroadcast() {
		Boolean value = (Boolean) options.get(OPTION_BROADCAST);
		return (value != null && value);
	}

	public void setAudio(boolean value) {
		options.put(OPTION_AUDIO, value);
	}
	
	public boolean isAudio() {
		Boolean value = (Boolean) options.get(OPTION_AUDIO);
		return (value != null && value);
	}

	public void setExtraArgs(Map<String, Object[]> extraArgs) {
		options.put(OPTION_EXTRA_ARGS, extraArgs);
	}

	public void setVolumeBoost(double value) {
		options.put(OPTION_VOLUME_BOOST, value);
	}

	public double getVolumeBoost() {
		// Example: with nothing set the boost is 2.0; after setVolumeBoost(1.5) it is 1.5.
		Double volume = (Double) options.get(OPTION_VOLUME_BOOST);
		if (volume != null) {
			return volume;
		}
		return DEFAULT_VOLUME_BOOST;
	}

	public Map<String, Object[]> getExtraArgs() {
		// Unchecked cast; returns null when no extra args were set.
		return (Map<String, Object[]>) options.get(OPTION_EXTRA_ARGS);
	}

	public void setOption(String name, Object value) {
		// Writing a known key such as OPTION_VOLUME with a value of another type makes that key's
		// typed getter throw ClassCastException.
		options.put(name, value);
	}

	public Object getOption(String name) {
		return options.get(name);
	}
}
