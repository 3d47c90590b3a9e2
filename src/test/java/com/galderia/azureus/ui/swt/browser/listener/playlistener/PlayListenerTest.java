package com.galderia.azureus.ui.swt.browser.listener.playlistener;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;

import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.ProgramRun;

import ru.quasatec.download.AbstractDownload;
import ru.quasatec.download.DownloadManager;

class PlayListenerTest {

	static File downloads;

	@BeforeAll
	static void start() throws Exception {
		downloads = Files.createTempDirectory("downloads").toFile();
		ProgramRun.start(() -> COConfigurationManager.setParameter("Default save path", downloads.getPath()));
	}

	/** Job 1: a torrent played from the page streams to the player. */
	@Test
	void torrentStreamsToThePlayer() throws Exception {
		String hash = "4E7B0C41DCD57EF53ECAD93DBF33D7F635DBF017";
		ProgramRun.send("play.play", "id", hash);
		System.err.println("USER " + System.getProperty("app.user.path"));
		VideoPlayer player = ZonaBrowser.getInstance().getVideoPlayer();
		long end = System.currentTimeMillis() + 40000;
		String last = "";
		while (System.currentTimeMillis() < end) {
			String text = player.isActive() ? playerText() : "none";
			if (!text.equals(last)) {
				System.err.println(System.currentTimeMillis() % 100000 + " TEXT " + text.replace('\n', '|'));
				last = text;
			}
			Thread.sleep(200);
		}
		System.err.println("CALL " + ProgramRun.call("setPlayerDownloadProgress"));
	}

	/** Job 2: a URL played from the page is copied to a file while it plays; the download list holds the copy. */
	@Test
	void urlStreamsToThePlayer() throws Exception {
		String url = "http://media.site.example/clip.avi?seconds=60&size=3000000&rate=600000";
		ProgramRun.send("play.play", "id", url);
		VideoPlayer player = ZonaBrowser.getInstance().getVideoPlayer();
		ProgramRun.waitFor("playback", player::isPlaybackStarted);
		System.err.println("TEXT " + playerText());
		AbstractDownload download = (AbstractDownload) DownloadManager.instance().getDownload(url);
		assertEquals(3000000, download.getSize());
		assertTrue(download.isPlayOnly());
		ProgramRun.waitFor("the whole copy", () -> PlayListener.isVideoFileExists(url));
		System.err.println("TEXT " + playerText());
		System.err.println("CALL " + ProgramRun.call("setPlayerDownloadProgress"));
	}

	private static String playerText() {
		return ProgramRun.ui(() -> {
			Composite player = (Composite) ((Composite) ((StackLayout) ProgramRun.mainShell().getLayout()).topControl).getChildren()[0];
			return ((Label) player.getChildren()[0]).getText();
		});
	}
}
