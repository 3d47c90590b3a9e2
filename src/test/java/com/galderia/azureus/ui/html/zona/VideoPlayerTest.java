/*
 * Drives the video player inside the running program's main shell, whose stack layout switches its
 * top control between the page's browser and a player composite. A one-time start-up launches the
 * program, writes a 300 KiB zero-filled file as the film, and caches the layout, browser and
 * player for all tests. Before every test the player is closed and the wait holds until the
 * browser is back on top, so each test begins from the same state. Tests observe the player
 * through the text of the label that is its first child, always read on the UI thread through
 * ProgramRun.ui.
 */
package com.galderia.azureus.ui.html.zona;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.swt.ProgramRun;
import com.galderia.azureus.ui.swt.shells.main.MainWindow;

import ru.quasatec.player.swt.IPlayer;

class VideoPlayerTest {

	static File film;
	static StackLayout stack;
	static Browser browser;
	static VideoPlayer videoPlayer;

	@BeforeAll
	static void start() throws Exception {
		ProgramRun.start();
		// The size matters: the playback test waits for the player's text to report reading
		// exactly film.length() bytes, here 307200.
		film = Files.write(Files.createTempDirectory("done").resolve("film.avi"), new byte[300 * 1024]).toFile();
		Shell shell = ProgramRun.mainShell();
		stack = ProgramRun.ui(() -> (StackLayout) shell.getLayout());
		browser = ZonaBrowser.getInstance().getBrowser();
		videoPlayer = ZonaBrowser.getInstance().getVideoPlayer();
	}

	/** Each test starts with the page on top and no player. */
	@BeforeEach
	void noPlayer() throws Exception {
		videoPlayer.closePlayer(true);
		// Closing may complete later on the UI thread, so the wait polls both that the player is
		// inactive and that the browser is again the stack's top control.
		ProgramRun.waitFor("no player", () -> !videoPlayer.isActive() && ProgramRun.ui(() -> stack.topControl == browser));
	}

	/** Job 5: a finished file plays, in the original language of its entity (100001, English, in the search data). */
	@Test
	void finishedFilePlays() throws Exception {
		// Plays through the main window's entry point with entity id "100001", which the assertion
		// on "original language en" below depends on.
		MainWindow.playVideo(film.getPath(), "100001", "film", true);
		// More than half a second of play time is required, so a player that merely opened the
		// file does not pass.
		ProgramRun.waitFor("playback", () -> videoPlayer.isPlaybackStarted() && videoPlayer.getCurrentTimeSecs() > 0.5);
		IPlayer shown = shownPlayer();
		// A local file must play in file mode, not stream mode.
		assertFalse(ProgramRun.ui(shown::isStreamMode));
		ProgramRun.waitFor("the whole file read", () -> text(shown).contains("read " + film.length() + " bytes"));
		assertTrue(text(shown).startsWith("film.avi\nplaying"), text(shown));
		assertTrue(text(shown).contains("original language en"), text(shown));
		assertTrue(videoPlayer.isActive());
	}

	/** A new player replaces the one before (which is told), starts where it stopped, and closing goes back to the page. */
	@Test
	void replacingAndClosing() throws Exception {
		AtomicInteger firstDestroyed = new AtomicInteger();
		AtomicInteger secondDestroyed = new AtomicInteger();
		videoPlayer.createPlayer(film.getPath(), "e42", true, true, new Listener(firstDestroyed));
		ProgramRun.waitFor("the first player", () -> videoPlayer.getCurrentTimeSecs() > 0.5);
		IPlayer first = shownPlayer();

		// Creating a player while one plays must end the first, whose listener counter then
		// reaches 1, and the new player must take over the first one's position.
		videoPlayer.createPlayer(film.getPath(), "e42", false, new Listener(secondDestroyed));
		ProgramRun.waitFor("the first player's end", () -> firstDestroyed.get() == 1);
		assertFalse(ProgramRun.ui(first::isActive));
		IPlayer second = shownPlayer();
		assertNotSame(first, second);
		// Worked: the first player ran past 0.5 s before being replaced, so the second's start
		// position must also exceed 0.5.
		assertTrue(ProgramRun.ui(() -> second.getOptions().getStartPosition()) > 0.5);
		assertTrue(videoPlayer.isActive());

		videoPlayer.closePlayer(true);
		ProgramRun.waitFor("the second player's end", () -> secondDestroyed.get() == 1);
		assertSame(browser, ProgramRun.ui(() -> stack.topControl));
		assertFalse(videoPlayer.isActive());
		// Closing resets the current time to 0.
		assertEquals(0, videoPlayer.getCurrentTimeSecs());
		// Closing the second player must not notify the first listener a second time.
		assertEquals(1, firstDestroyed.get());
	}

	/**
	 * Counts destroy notifications so tests can wait on them, and opens the video (with a null
	 * argument) as soon as a player is created, before any wait on playback.
	 */
	private static class Listener implements VideoPlayer.IPlayerListener {
		private final AtomicInteger destroyed;

		Listener(AtomicInteger destroyed) {
			this.destroyed = destroyed;
		}

		@Override
		public void playerCreated(VideoPlayer player) {
			player.openVideoFile(null);
		}

		@Override
		public void playerDestroyed() {
			destroyed.incrementAndGet();
		}
	}

	/**
	 * When the browser is not on top, the top control is a composite whose first child is the
	 * player; the assertion fails if the page is still showing.
	 */
	private static IPlayer shownPlayer() {
		return ProgramRun.ui(() -> {
			assertNotSame(browser, stack.topControl);
			return (IPlayer) ((Composite) stack.topControl).getChildren()[0];
		});
	}

	/**
	 * The player's status text is kept in the label that is the player's first child.
	 */
	private static String text(IPlayer player) {
		return ProgramRun.ui(() -> ((Label) ((Composite) player).getChildren()[0]).getText());
	}
}
