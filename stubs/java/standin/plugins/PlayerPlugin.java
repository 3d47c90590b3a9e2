/*
 * Stand-in for the "zplayerswt" plugin, the program's media player (a renderer, which isn't rebuilt). Its
 * player is a plain SWT composite that decodes nothing: while it plays it reads the media from its URL
 * (http: through java.net, file:) or file, shows what it plays (title, state, position, bytes read) and
 * keeps a position in seconds that advances with time while playing, stops on pause and ends at the
 * duration when one is set. Playback counts as started once data was read. In stream mode (the download
 * isn't complete) it waits at the end of the data for more; there are no adverts, but it shows what the
 * page told of its adverts (IAdvertListener). As the media engine (IMediaPlayer) it shows the subtitle files
 * it was given; it has no tracks, zoom or screenshots, and tells no listeners. Its close (a button, and
 * Escape) does what the host's player does: the program's VideoPlayer.closePlayer(true).
 */
package standin.plugins;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import ru.quasatec.advert.IAdvert;
import ru.quasatec.advert.IAdvertListener;
import ru.quasatec.player.ActivityListener;
import ru.quasatec.player.IBufferingListener;
import ru.quasatec.player.IMediaPlayer;
import ru.quasatec.player.Language;
import ru.quasatec.player.MediaPlaybackState;
import ru.quasatec.player.MetaDataListener;
import ru.quasatec.player.PositionListener;
import ru.quasatec.player.StartOnlineListener;
import ru.quasatec.player.StateListener;
import ru.quasatec.player.VolumeListener;
import ru.quasatec.player.PlayerOptions;
import ru.quasatec.player.swt.IPlayer;
import ru.quasatec.player.swt.IPlayerCreator;
import ru.quasatec.player.swt.Utils;

public class PlayerPlugin implements Plugin, IPlayerCreator {

	@Override
	public void initialize(PluginInterface pluginInterface) {
	}

	@Override
	public IPlayer createPlayer(Composite parent, PlayerOptions options) {
		return new Player(parent, options);
	}

	static class Player extends Composite implements IPlayer, IAdvertListener, IMediaPlayer {

		private static final int REFRESH_MS = 250;
		/** how far ahead of its position it reads, as players buffer; then it reads at the pace it plays */
		private static final int READ_AHEAD_SECS = 10;

		private final Label info;
		private PlayerOptions options;
		private String url;
		private String description;
		private volatile String state = "ready";
		private volatile String stats = "";
		private volatile String advert = "";
		private volatile String subtitles = "";
		private volatile String originalLanguage;
		private volatile long bytesRead;
		private volatile boolean torrent;
		private volatile boolean mute;
		private boolean started;
		private boolean paused;
		private double duration;
		/** the position when the clock last stopped, and when it last started (-1: stopped) */
		private double positionBase;
		private long playingSince = -1;
		/** a reader reads while its session is the current one */
		private volatile int session;

		Player(Composite parent, PlayerOptions options) {
			super(parent, SWT.NONE);
			this.options = options;
			setLayout(new GridLayout());
			setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
			info = new Label(this, SWT.WRAP);
			info.setBackground(getBackground());
			info.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
			info.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// the player's close (its button, or Escape): the host's player goes back to the page
			Button close = new Button(this, SWT.PUSH);
			close.setText("Close");
			close.addListener(SWT.Selection, e -> ZonaBrowser.getInstance().getVideoPlayer().closePlayer(true));
			close.addListener(SWT.Traverse, e -> {
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					ZonaBrowser.getInstance().getVideoPlayer().closePlayer(true);
				}
			});
			close.setFocus();
			addDisposeListener(e -> stop());
			refresh();
		}

		private void refresh() {
			if (isDisposed()) {
				return;
			}
			double position = getCurrentTimeSecs();
			info.setText((description != null ? description : url != null ? url : "") + "\n"
					+ state + "  " + Utils.getFormatedTime(position, false)
					+ (duration > 0 ? " / " + Utils.getFormatedTime(duration, false) : "") + (mute ? "  (mute)" : "") + "\n"
					+ "read " + bytesRead + " bytes" + (url != null ? " of " + url : "") + "\n"
					+ (torrent ? "torrent, " : "") + (isStreamMode() ? "stream" : "complete")
					+ (originalLanguage != null ? ", original language " + originalLanguage : "") + "\n"
					+ stats + advert + subtitles);
			getDisplay().timerExec(REFRESH_MS, this::refresh);
		}

		@Override
		public void play(String streamUrl, boolean isAdvert, String description) {
			play(streamUrl, isAdvert, description, null, null);
		}

		@Override
		public void play(String streamUrl, boolean isAdvert, String description, File subtitleFile) {
			play(streamUrl, isAdvert, description, subtitleFile, null);
		}

		@Override
		public void play(String streamUrl, boolean isAdvert, String description, Map<String, String> options) {
			play(streamUrl, isAdvert, description, null, options);
		}

		@Override
		public synchronized void play(String streamUrl, boolean isAdvert, String description, File subtitleFile, Map<String, String> options) {
			final int current = ++session;
			url = streamUrl;
			this.description = description;
			bytesRead = 0;
			started = false;
			paused = false;
			positionBase = this.options.getStartPosition();
			playingSince = -1;
			state = "opening";
			Thread reader = new Thread(() -> read(streamUrl, current), "player reader");
			reader.setDaemon(true);
			reader.start();
		}

		private void read(String streamUrl, int current) {
			URLConnection connection = null;
			try (InputStream in = streamUrl.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? (connection = new URL(streamUrl).openConnection()).getInputStream()
					: new FileInputStream(streamUrl)) {
				long length = connection != null ? connection.getContentLengthLong() : new File(streamUrl).length();
				byte[] buffer = new byte[64 * 1024];
				while (current == session) {
					if (isReadAhead(length)) {
						Thread.sleep(REFRESH_MS);
						continue;
					}
					int n = in.read(buffer);
					if (n < 0) {
						if (!isStreamMode()) {
							return;
						}
						Thread.sleep(REFRESH_MS);
						continue;
					}
					synchronized (this) {
						if (current == session && !started) {
							started = true;
							state = paused ? "paused" : "playing";
							playingSince = paused ? -1 : System.nanoTime();
						}
					}
					bytesRead += n;
				}
			} catch (IOException | InterruptedException e) {
				synchronized (this) {
					if (current == session) {
						state = "failed: " + e;
					}
				}
			}
		}

		/** Whether what it read reaches READ_AHEAD_SECS past its position (of a media of known duration and length). */
		private boolean isReadAhead(long length) {
			double position = getCurrentTimeSecs();
			return duration > 0 && length > 0 && bytesRead > (position + READ_AHEAD_SECS) * length / duration;
		}

		@Override
		public synchronized double getCurrentTimeSecs() {
			double position = positionBase + (playingSince < 0 ? 0 : (System.nanoTime() - playingSince) / 1e9);
			if (duration > 0 && position >= duration && playingSince >= 0) {
				session++;
				positionBase = duration;
				playingSince = -1;
				state = "ended";
			}
			return duration > 0 ? Math.min(position, duration) : position;
		}

		@Override
		public synchronized boolean isPlaybackStarted() {
			return started;
		}

		@Override
		public synchronized void pause() {
			positionBase = getCurrentTimeSecs();
			playingSince = -1;
			paused = true;
			if (started && "playing".equals(state)) {
				state = "paused";
			}
		}

		@Override
		public synchronized void resume() {
			paused = false;
			if (started && "paused".equals(state)) {
				playingSince = System.nanoTime();
				state = "playing";
			}
		}

		@Override
		public void pausePlayback() {
			pause();
		}

		@Override
		public void resumePlayback() {
			resume();
		}

		@Override
		public synchronized void stop() {
			session++;
			positionBase = getCurrentTimeSecs();
			playingSince = -1;
			started = false;
			state = "stopped";
		}

		@Override
		public boolean isActive() {
			return !isDisposed();
		}

		@Override
		public synchronized void setDurationInSeconds(double durationInSeconds) {
			duration = durationInSeconds;
		}

		@Override
		public synchronized double getDurationInSeconds() {
			return duration;
		}

		@Override
		public synchronized void seek(float pos) {
			positionBase = pos;
			if (playingSince >= 0) {
				playingSince = System.nanoTime();
			}
		}

		@Override
		public void startSeeking() {
		}

		@Override
		public void buffering(Map<String, Object> selectedFile) {
			stats = "buffering " + selectedFile;
		}

		@Override
		public void playStats(Map<String, Object> data) {
			stats = "" + data;
		}

		@Override
		public void playAdvert(IAdvert advert, boolean isContentSeason, String contentDescription) {
		}

		@Override
		public void addExternalSubtitle(String path) {
			subtitles += "\nsubtitle " + new File(path).getName();
		}

		@Override
		public Language[] getAudioTracks() {
			return new Language[0];
		}

		@Override
		public String getActiveAudioTrackId() {
			return null;
		}

		@Override
		public void setAudioTrack(Language track) {
		}

		@Override
		public Language[] getSubtitles() {
			return new Language[0];
		}

		@Override
		public String getActiveSubtitleId() {
			return null;
		}

		@Override
		public void setSubtitles(Language sub, boolean enabled) {
		}

		@Override
		public void addVolumeListener(VolumeListener l) {
		}

		@Override
		public void addPositionListener(PositionListener l) {
		}

		@Override
		public void addMetaDataListener(MetaDataListener l) {
		}

		@Override
		public void addStateListener(StateListener l) {
		}

		@Override
		public void addActivityListener(ActivityListener l) {
		}

		@Override
		public void addBufferingListener(IBufferingListener l) {
		}

		@Override
		public void addStartOnlineListener(StartOnlineListener l) {
		}

		@Override
		public int getVolume() {
			return options.getVolume();
		}

		@Override
		public void mute(boolean flag) {
			setMute(flag);
		}

		@Override
		public boolean isMute() {
			return mute;
		}

		@Override
		public void setPosition(double pos) {
			seek((float) pos);
		}

		@Override
		public double getPosition() {
			return getCurrentTimeSecs();
		}

		@Override
		public void screenshot() {
		}

		@Override
		public void zoomIn() {
		}

		@Override
		public void zoomOut() {
		}

		@Override
		public void zoomReset() {
		}

		@Override
		public void play(String path, Composite parent, PlayerOptions options) {
			setOptions(options);
			play(path, false, null);
		}

		@Override
		public void restart() {
			play(url, false, description);
		}

		@Override
		public double getDuration() {
			return getDurationInSeconds();
		}

		@Override
		public MediaPlaybackState getCurrentState() {
			return null;
		}

		@Override
		public void adLoaded() {
			advert = "\nadvert loaded";
		}

		@Override
		public void adError(String message) {
			advert = "\nadvert error: " + message;
		}

		@Override
		public void skipAdvert() {
		}

		@Override
		public void prepare() {
		}

		@Override
		public void setTorrent() {
			torrent = true;
		}

		@Override
		public void setOriginalLanguage(String lang) {
			originalLanguage = lang;
		}

		@Override
		public void setMute(boolean value) {
			mute = value;
		}

		@Override
		public void hideControls() {
			info.setVisible(false);
		}

		@Override
		public void showControls() {
			info.setVisible(true);
		}

		@Override
		public boolean isMiniMode() {
			return options.isMiniMode();
		}

		@Override
		public void updateParentShell(Composite parent, boolean miniMode, String subpath) {
			setParent(parent);
			options.setMiniMode(miniMode);
			parent.layout(true);
		}

		@Override
		public boolean isFullscreen() {
			return getShell().getFullScreen();
		}

		@Override
		public boolean getFullscreen() {
			return isFullscreen();
		}

		@Override
		public void setFullscreen(boolean value) {
			getShell().setFullScreen(value);
		}

		@Override
		public void setAutoResize(boolean value) {
			options.setAutoresize(value);
		}

		@Override
		public void setVolume(int value) {
			options.setVolume(value);
		}

		@Override
		public boolean isStreamMode() {
			return options.isStreaming();
		}

		@Override
		public void setOptions(PlayerOptions options) {
			this.options = options;
		}

		@Override
		public PlayerOptions getOptions() {
			return options;
		}

		@Override
		public void changeOption(String name, Object value) {
			options.setOption(name, value);
		}
	}
}
