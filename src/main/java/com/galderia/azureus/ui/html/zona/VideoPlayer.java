package com.galderia.azureus.ui.html.zona;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.ui.swt.Utils;

import com.galderia.azureus.core.AzureusCoreFactory;

import ru.quasatec.advert.IAdvertListener;
import ru.quasatec.player.IMediaPlayer;
import ru.quasatec.player.PlayerOptions;
import ru.quasatec.player.swt.IPlayer;
import ru.quasatec.player.swt.IPlayerCreator;

/**
 * The controller of the one player in the main window. createPlayer closes the player before it and
 * shows the "zplayerswt" plugin's player in place of the page (the top control of the shell's
 * StackLayout); closePlayer goes back to the page. Commands reach the player on the UI thread, and only
 * while it is still the current one.
 */
public class VideoPlayer {

	/**
	 * playerCreated comes off the UI thread, since listeners wait there for the media analysis;
	 * playerDestroyed comes when the player is closed or replaced.
	 */
	public interface IPlayerListener {

		void playerCreated(VideoPlayer player);

		void playerDestroyed();
	}

	private final Shell shell;
	private final Browser browser;
	/** the positions where players that save on stop were closed, by id */
	private final Map<String, Double> stopPositions = new HashMap<String, Double>();
	private volatile IPlayer player;
	private Composite area;
	private IPlayerListener listener;
	private String url;
	private boolean saveOnStop;
	private String currentId;
	private String currentTitle;

	public VideoPlayer(Shell shell, Browser browser) {
		this.shell = shell;
		this.browser = browser;
	}

	public void createPlayer(String path, String id, boolean torrent, IPlayerListener listener) {
		createPlayer(path, id, torrent, true, listener);
	}

	/**
	 * @param url the path or URL that openVideoFile plays
	 * @param torrent whether the media comes from a torrent
	 * @param saveOnStop whether the next player of this id starts where this one is closed
	 */
	public void createPlayer(final String url, final String id, final boolean torrent, final boolean saveOnStop, final IPlayerListener listener) {
		final IPlayerCreator creator = (IPlayerCreator) AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID("zplayerswt", true).getPlugin();
		Utils.execSWTThread(new Runnable() {
			@Override
			public void run() {
				closePlayer(false);
				PlayerOptions options = new PlayerOptions();
				options.setStreaming(true);
				if (stopPositions.containsKey(id)) {
					options.setStartPosition(stopPositions.get(id));
				}
				area = new Composite(shell, SWT.NONE);
				area.setLayout(new FillLayout());
				IPlayer created = creator.createPlayer(area, options);
				if (torrent) {
					created.setTorrent();
				}
				show(area);
				VideoPlayer.this.url = url;
				VideoPlayer.this.saveOnStop = saveOnStop;
				VideoPlayer.this.listener = listener;
				currentId = id;
				currentTitle = new File(url).getName();
				player = created;
				// the page's ad events go to the player that plays
				ZonaBrowser.getInstance().getAdvertListener().setPlayerAdvertListener(created instanceof IAdvertListener ? (IAdvertListener) created : null);
				new AEThread2("playerCreated") {
					@Override
					public void run() {
						listener.playerCreated(VideoPlayer.this);
					}
				}.start();
			}
		});
	}

	/**
	 * @param showPage false when another player takes this one's place
	 */
	public void closePlayer(final boolean showPage) {
		Utils.execSWTThread(new Runnable() {
			@Override
			public void run() {
				IPlayer closed = player;
				if (closed == null) {
					return;
				}
				// a player that played to its end starts from the beginning next time
				double position = closed.getCurrentTimeSecs();
				double duration = closed.getDurationInSeconds();
				if (saveOnStop && currentId != null && closed.isPlaybackStarted() && (duration == 0 || position < duration)) {
					stopPositions.put(currentId, position);
				}
				player = null;
				closed.stop();
				area.dispose();
				area = null;
				if (showPage) {
					show(browser);
				}
				listener.playerDestroyed();
			}
		});
	}

	private void show(Control control) {
		((StackLayout) shell.getLayout()).topControl = control;
		shell.layout();
	}

	/** Runs the action on the UI thread if the player is then still the current one. */
	private void withPlayer(final Consumer<IPlayer> action) {
		final IPlayer current = player;
		if (current != null) {
			Utils.execSWTThread(new Runnable() {
				@Override
				public void run() {
					if (current == player) {
						action.accept(current);
					}
				}
			});
		}
	}

	/** The id and title of what plays; a null id keeps no position when the player closes. */
	public void setCurrentPlaying(final String id, final String title) {
		Utils.execSWTThread(new Runnable() {
			@Override
			public void run() {
				currentId = id;
				currentTitle = title;
			}
		});
	}

	public void setOriginalLanguage(final String language) {
		withPlayer(p -> p.setOriginalLanguage(language));
	}

	/** Plays the file or URL that the player was created for. */
	public void openVideoFile(File downloadRoot) {
		withPlayer(p -> p.play(url, false, currentTitle));
	}

	/** A player streams until its download is complete. */
	public void setDownloadComplete(final boolean complete) {
		withPlayer(p -> p.changeOption(PlayerOptions.OPTION_STREAM, !complete));
	}

	/** @param metaData "duration" in ms, "width" and "height" */
	public void setMetaData(final Map<String, Object> metaData) {
		withPlayer(p -> p.setDurationInSeconds(((Number) metaData.get("duration")).doubleValue() / 1000));
	}

	public void playStats(final Map<String, Object> stats) {
		withPlayer(p -> p.playStats(stats));
	}

	public void bufferingPlayback(final Map<String, Object> stats) {
		withPlayer(p -> p.buffering(stats));
	}

	public void startPlayback(final URL url, File downloadRoot) {
		withPlayer(p -> p.play(url.toExternalForm(), false, currentTitle));
	}

	/** The window has the one player plugin: the named player engine plays in it. */
	public void startPlayback(URL url, String playerName) {
		startPlayback(url, (File) null);
	}

	public void pausePlayback() {
		withPlayer(IPlayer::pausePlayback);
	}

	public void resumePlayback() {
		withPlayer(IPlayer::resumePlayback);
	}

	public void stop() {
		withPlayer(IPlayer::stop);
	}

	public boolean isActive() {
		IPlayer current = player;
		return current != null && current.isActive();
	}

	public boolean isPlaybackStarted() {
		IPlayer current = player;
		return current != null && current.isPlaybackStarted();
	}

	/** The media engine of the player, null when it has none. */
	public IMediaPlayer getMediaPlayer() {
		IPlayer current = player;
		return current instanceof IMediaPlayer ? (IMediaPlayer) current : null;
	}

	public double getCurrentTimeSecs() {
		IPlayer current = player;
		return current == null ? 0 : current.getCurrentTimeSecs();
	}
}
