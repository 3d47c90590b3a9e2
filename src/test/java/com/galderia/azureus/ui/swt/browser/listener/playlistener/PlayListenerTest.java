package com.galderia.azureus.ui.swt.browser.listener.playlistener;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.download.DownloadManager;

import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.ProgramRun;

import ru.quasatec.download.AbstractDownload;

class PlayListenerTest {

	static File downloads;
	/** the texts the player showed, in order, each once */
	final List<String> shown = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		downloads = ProgramRun.startSaving(() -> {});
	}

	/**
	 * Jobs 1 and 3: a torrent played from the page buffers until its ETA is 0, plays while it downloads,
	 * pauses when its buffer runs short and goes on, with the subtitles beside it; the page gets its
	 * progress. The player's close goes back to the page and stops the play-only torrent; played again, the
	 * complete file plays at once.
	 */
	@Test
	void torrentStreamsToThePlayer() throws Exception {
		String hash = "4E7B0C41DCD57EF53ECAD93DBF33D7F635DBF017";
		Files.write(new File(downloads, "redfox.en.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nhi\n".getBytes());
		ProgramRun.send("play.play", "id", hash);
		waitForShown("playback of the whole file", t -> t.contains("playing") && t.contains("complete"));
		int buffering = indexOf(t -> t.contains("ready") && t.contains("state=2"));
		int playingStream = indexOf(t -> t.contains("playing") && t.contains("torrent, stream"));
		int paused = indexOf(t -> t.contains("\npaused ")); // the player's state, not the buffering's paused_msg
		assertTrue(buffering >= 0 && buffering < playingStream && playingStream < paused, String.join("\n\n", shown));
		waitForShown("the subtitle", t -> t.contains("subtitle redfox.en.srt") && t.contains("eta=0, downloadedPercent=100.0"));
		assertEquals("[\"" + hash + "\",100]", ProgramRun.call("setPlayerDownloadProgress"));
		try (InputStream sent = new URL("http://site.example/fileinfo?hash=" + hash).openStream()) {
			assertTrue(new String(sent.readAllBytes(), "UTF-8").contains("2500 frames of 40000 us, 640x360"));
		}

		DownloadManager dm = AzureusCoreImpl.getSingleton().getGlobalManager().getDownloadManagers().stream()
				.filter(d -> d.getSaveLocation().getName().equals("redfox.avi")).findFirst().get();
		ProgramRun.ui(() -> { // the player's close
			player().getChildren()[1].notifyListeners(SWT.Selection, new Event());
			return null;
		});
		ProgramRun.waitFor("the play-only torrent stopped", () -> dm.getState() == DownloadManager.STATE_STOPPED);
		assertTrue(ProgramRun.ui(() -> ((StackLayout) ProgramRun.mainShell().getLayout()).topControl instanceof Browser), "the page back");

		shown.clear();
		ProgramRun.send("play.play", "id", hash);
		waitForShown("the complete file from disk", t -> t.startsWith("redfox.avi\nplaying") && t.contains("of " + new File(downloads, "redfox.avi").getPath()));
	}

	/** Job 1: a film that the page shows plays by its id: its best torrent. */
	@Test
	void filmPlaysItsBestTorrent() throws Exception {
		ProgramRun.send("top.open", "type", "movie", "step", "0");
		ProgramRun.waitFor("the top", () -> ProgramRun.call("openTopPage") != null);
		ProgramRun.send("play.play", "id", "e100002");
		waitForShown("the best torrent playing", t -> t.startsWith("Ice.Lighthouse.1962.720p.mkv\nplaying"));
	}

	/** Job 2: a URL played from the page is copied to a file while it plays; the download list holds the copy. */
	@Test
	void urlStreamsToThePlayer() throws Exception {
		String url = "http://media.site.example/clip.avi?seconds=120&size=3000000&rate=500000";
		ProgramRun.send("play.play", "id", url);
		waitForShown("playback", t -> t.contains("playing") && t.contains("plain_stream=true"));
		AbstractDownload download = (AbstractDownload) ru.quasatec.download.DownloadManager.instance().getDownload(url);
		assertTrue(download.isPlayOnly());
		assertEquals(3000000, download.getSize());
		assertTrue(download.isDownloading() && download.getDownloadPercent() < 100);
		long rate = download.getDownloadRate();
		assertTrue(rate > 0 && rate < 1000000, "rate " + rate);
		ProgramRun.waitFor("the whole copy", () -> download.getDownloadPercent() == 100);
		ProgramRun.waitFor("the page's progress", () -> ("[\"" + url + "\",100]").equals(ProgramRun.call("setPlayerDownloadProgress")));
		File done = new File(downloads, "video/done/" + url + "/clip.avi");
		ProgramRun.waitFor("the copy kept in done", () -> done.length() == 3000000);

		download.delete(true);
		assertFalse(done.exists());
		assertNull(ru.quasatec.download.DownloadManager.instance().getDownload(url));
		ProgramRun.waitFor("the player closed", () -> !ZonaBrowser.getInstance().getVideoPlayer().isActive());
	}

	/** Job 3: a torrent whose file has no picture fails: the player and the page are told why. */
	@Test
	void failureReachesThePlayerAndThePage() throws Exception {
		ProgramRun.send("play.play", "id", "54DC949EDF8743F6CE6C90C803560828D0392FA4");
		waitForShown("the failure", t -> t.contains("state=3"));
		ProgramRun.waitFor("the page's error", () -> ProgramRun.call("showError") != null);
		String message = ProgramRun.call("showError");
		assertTrue(shown.get(shown.size() - 1).contains(message.substring(2, message.length() - 2)), message);
	}

	/** The player that the main window shows (in the place of the page), null for none; on the UI thread. */
	private static Composite player() {
		Control top = ((StackLayout) ProgramRun.mainShell().getLayout()).topControl;
		return top instanceof Composite && !(top instanceof Browser) ? (Composite) ((Composite) top).getChildren()[0] : null;
	}

	private int indexOf(java.util.function.Predicate<String> match) {
		for (int i = 0; i < shown.size(); i++) {
			if (match.test(shown.get(i))) {
				return i;
			}
		}
		return -1;
	}

	private void waitForShown(String what, java.util.function.Predicate<String> match) throws Exception {
		ProgramRun.waitFor(what, () -> {
			String text = ProgramRun.ui(() -> player() != null ? ((Label) player().getChildren()[0]).getText() : "");
			if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) {
				shown.add(text);
			}
			return match.test(text);
		});
	}
}
