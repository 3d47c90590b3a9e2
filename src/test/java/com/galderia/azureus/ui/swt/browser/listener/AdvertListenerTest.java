/*
 * Plays a 1 KiB zero-filled file through the main window, then sends the page's ad.flashEvent form
 * twice and waits for the player's label to show each event. The label is found as the first child
 * of the player, which is the first child of the composite on top of the main shell's stack
 * layout.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.ProgramRun;
import com.galderia.azureus.ui.swt.shells.main.MainWindow;

class AdvertListenerTest {

	/** Job 4: the page's ad events (the form ad.flashEvent) reach the player that plays. */
	@Test
	void flashEventsOfThePageReachThePlayer() throws Exception {
		ProgramRun.start();
		File film = Files.write(Files.createTempDirectory("done").resolve("film.avi"), new byte[1024]).toFile();
		// Playback must have started before any event is sent, so that a player is there to
		// receive it.
		MainWindow.playVideo(film.getPath(), "100001", "film", true);
		ProgramRun.waitFor("the player", () -> ZonaBrowser.getInstance().getVideoPlayer().isPlaybackStarted());
		ProgramRun.send("ad.flashEvent", "event", "adLoaded");
		ProgramRun.waitFor("advert loaded", () -> playerText().contains("advert loaded"));
		// The form's "message" field appears in the player's text after "advert error: ".
		ProgramRun.send("ad.flashEvent", "event", "adError", "message", "no flash");
		ProgramRun.waitFor("advert error", () -> playerText().contains("advert error: no flash"));
	}

	private static String playerText() {
		return ProgramRun.ui(() -> {
			// The stack's top control holds the player as its first child; the player's first
			// child is its status label.
			Composite player = (Composite) ((Composite) ((StackLayout) ProgramRun.mainShell().getLayout()).topControl).getChildren()[0];
			return ((Label) player.getChildren()[0]).getText();
		});
	}
}
