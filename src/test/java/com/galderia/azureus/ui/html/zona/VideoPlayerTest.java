package com.galderia.azureus.ui.html.zona;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galderia.azureus.core.AzureusCoreFactory;

import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.quasatec.player.swt.IPlayer;

class VideoPlayerTest {

	@TempDir
	static Path dir;
	static File film;

	Display display;
	Shell shell;
	StackLayout stack;
	Browser browser;
	VideoPlayer videoPlayer;

	@BeforeAll
	static void core() throws Exception {
		if (!AzureusCoreFactory.isCoreAvailable()) {
			AzureusCoreFactory.create().start();
		}
		film = Files.write(dir.resolve("film.avi"), new byte[300 * 1024]).toFile();
	}

	/** The main shell as the program has it: the page, then a player, on top of a StackLayout. */
	@BeforeEach
	void shell() {
		display = Display.getDefault();
		shell = new Shell(display);
		stack = new StackLayout();
		shell.setLayout(stack);
		browser = new Browser(shell, SWT.NONE);
		stack.topControl = browser;
		shell.setSize(640, 360);
		shell.open();
		videoPlayer = new VideoPlayer(shell, browser);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/** Job 5: a finished file plays as MainWindow.playVideo drives the player. */
	@Test
	void finishedFilePlays() {
		ZonaEntitySearchResult entity = new ZonaEntitySearchResult(Map.of("id", "42", "languages_imdb", "en"));
		AtomicReference<Thread> createdOn = new AtomicReference<>();
		videoPlayer.createPlayer(film.getPath(), "e42", true, true, new VideoPlayer.IPlayerListener() {
			@Override
			public void playerCreated(VideoPlayer player) {
				createdOn.set(Thread.currentThread());
				player.setOriginalLanguage(entity.getLanguages());
				player.openVideoFile(null);
				player.setDownloadComplete(true);
			}

			@Override
			public void playerDestroyed() {
			}
		});
		waitFor(() -> videoPlayer.isPlaybackStarted() && videoPlayer.getCurrentTimeSecs() > 0.5);
		assertNotSame(display.getThread(), createdOn.get());
		IPlayer shown = shownPlayer();
		assertFalse(shown.isStreamMode());
		waitFor(() -> text(shown).contains("read " + film.length() + " bytes"));
		assertTrue(text(shown).startsWith("film.avi\nplaying"), text(shown));
		assertTrue(text(shown).contains("original language en"), text(shown));
		assertTrue(videoPlayer.isActive());
	}

	/** A new player replaces the one before (which is told), starts where it stopped, and closing goes back to the page. */
	@Test
	void replacingAndClosing() {
		AtomicInteger firstDestroyed = new AtomicInteger();
		AtomicInteger secondDestroyed = new AtomicInteger();
		videoPlayer.createPlayer(film.getPath(), "e42", true, true, new Listener(firstDestroyed));
		waitFor(() -> videoPlayer.getCurrentTimeSecs() > 0.5);
		IPlayer first = shownPlayer();

		videoPlayer.createPlayer(film.getPath(), "e42", false, new Listener(secondDestroyed));
		waitFor(() -> firstDestroyed.get() == 1);
		assertFalse(first.isActive());
		IPlayer second = shownPlayer();
		assertNotSame(first, second);
		assertTrue(second.getOptions().getStartPosition() > 0.5);
		assertTrue(videoPlayer.isActive());

		videoPlayer.closePlayer(true);
		waitFor(() -> secondDestroyed.get() == 1);
		assertSame(browser, stack.topControl);
		assertFalse(videoPlayer.isActive());
		assertEquals(0, videoPlayer.getCurrentTimeSecs());
		assertEquals(1, firstDestroyed.get());
	}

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

	private IPlayer shownPlayer() {
		assertNotSame(browser, stack.topControl);
		return (IPlayer) ((Composite) stack.topControl).getChildren()[0];
	}

	private static String text(IPlayer player) {
		return ((Label) ((Composite) player).getChildren()[0]).getText();
	}

	private void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}
}
