/*
 * Checks what the main window does with downloads added to the global manager: a torrent's content
 * Title becomes the display name, content with an expiry is removed quietly once it expires,
 * removing protected content with its data asks first, and error alerts about low-noise or playing
 * downloads do not show. The helpers bencode one-file torrents, open them through
 * OpenTorrentWindow and write their 3 data bytes. Message boxes are found by their messagebox
 * data, and removals that ask run on another thread, since the question blocks until it is
 * answered.
 */
package com.galderia.azureus.ui.swt.shells.main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.download.DownloadManagerState;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.global.GlobalManagerDownloadRemovalVetoException;
import org.lanlelin.azureus2.ui.swt.Alerts;
import org.lanlelin.azureus2.ui.swt.OpenTorrentWindow;

import com.dampcake.bencode.Bencode;
import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.swt.ProgramRun;
import com.galderia.azureus.ui.swt.utils.PlayNowList;

import ru.quasatec.i18n.MessageText;

/** Job 4: what the main window does with the downloads added to the global manager. */
class MainWindowDownloadsTest {

	static GlobalManager gm;
	static File downloads;

	@BeforeAll
	static void start() throws Exception {
		downloads = ProgramRun.startSaving(() -> {});
		gm = AzureusCoreFactory.getSingleton().getGlobalManager();
	}

	/** A one-file torrent; content, when given, is its "content" dictionary. */
	static DownloadManager add(String name, Map<String, Object> content) throws Exception {
		Map<String, Object> info = new LinkedHashMap<>();
		// Length 3 matches the abc written below; one piece of 16384 bytes covers it, and pieces
		// is 20 bytes, the size of one SHA-1 hash.
		info.put("length", 3L);
		info.put("name", name);
		info.put("piece length", 16384L);
		info.put("pieces", "01234567890123456789");
		Map<String, Object> torrent = new LinkedHashMap<>();
		if (content != null) {
			torrent.put("content", content);
		}
		torrent.put("info", info);
		File file = File.createTempFile(name, ".torrent");
		Files.write(file.toPath(), new Bencode().encode(torrent));
		DownloadManager dm = OpenTorrentWindow.openTorrent(gm, file.getPath());
		// Writes the data so that the tests can check whether removal deletes or keeps it.
		Files.writeString(dm.getSaveLocation().toPath(), "abc");
		return dm;
	}

	/**
	 * The tests pass 1 as drm for protected content, and 0 as drm and expiresOn for content that
	 * is neither protected nor expiring.
	 */
	static Map<String, Object> content(String title, long drm, long expiresOn) {
		Map<String, Object> content = new LinkedHashMap<>();
		content.put("Content Hash", title);
		content.put("DRM", drm);
		content.put("Expires On", expiresOn);
		content.put("Title", title);
		return content;
	}

	/** The open message box, once it is there. */
	static Shell messageBox() throws Exception {
		ProgramRun.waitFor("the question", () -> ProgramRun.shell(s -> s.getData("messagebox") != null) != null);
		// waitFor only returns once a box is there, so this second lookup finds it.
		return ProgramRun.shell(s -> s.getData("messagebox") != null);
	}

	/** Presses the button with this text in the open message box. */
	static void answer(String button) throws Exception {
		Shell box = messageBox();
		ProgramRun.ui(() -> {
			for (Control c : box.getChildren()) {
				// Presses the first button with the text; with none, nothing is pressed.
				if (c instanceof Button && ((Button) c).getText().equals(button)) {
					((Button) c).notifyListeners(org.eclipse.swt.SWT.Selection, null);
					break;
				}
			}
			return null;
		});
	}

	/** Removes the download with its data, off the UI thread: the question blocks until answered. */
	static CompletableFuture<Void> removeWithData(DownloadManager dm) {
		return CompletableFuture.runAsync(() -> {
			try {
				gm.removeDownloadManager(dm, true, true);
			} catch (GlobalManagerDownloadRemovalVetoException e) {
				// Wraps the veto, so join throws and the caller sees the removal refused.
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	void contentTitleNamesTheDownloadAndAnExpiredOneGoesQuietly() throws Exception {
		DownloadManager named = add("file-name", content("The title", 0, 0));
		// The display name is set after the add, hence the wait.
		ProgramRun.waitFor("the title", () -> "The title".equals(named.getDownloadState().getDisplayName()));
		DownloadManager plain = add("plain", null);
		assertNull(plain.getDownloadState().getDisplayName());

		// Expires 1.5 s from now: not low-noise before, then removed, flagged low-noise, stopped,
		// and its data and torrent file deleted.
		DownloadManager expiring = add("expiring", content("Soon gone", 0, System.currentTimeMillis() + 1500));
		assertFalse(expiring.getDownloadState().getFlag(DownloadManagerState.FLAG_LOW_NOISE));
		ProgramRun.waitFor("the expiry", () -> !gm.getDownloadManagers().contains(expiring));
		assertTrue(expiring.getDownloadState().getFlag(DownloadManagerState.FLAG_LOW_NOISE));
		assertEquals(DownloadManager.STATE_STOPPED, expiring.getState());
		assertFalse(expiring.getSaveLocation().exists());
		assertFalse(new File(expiring.getTorrentFileName()).exists());
		assertTrue(gm.getDownloadManagers().contains(plain));
	}

	@Test
	void removingProtectedContentWithItsDataAsksFirst() throws Exception {
		DownloadManager drm = add("protected", content("Protected", 1, 0));
		// First the cancel button, then null, which closes the box unanswered; both must veto the
		// removal and keep the data.
		for (String answer : new String[] {"v3.mb.deletePurchased.button.cancel", null}) {
			CompletableFuture<Void> removal = removeWithData(drm);
			if (answer == null) {
				Shell box = messageBox();
				ProgramRun.ui(() -> {
					box.close();
					return null;
				});
			} else {
				answer(MessageText.getString(answer));
			}
			assertThrows(Exception.class, removal::join);
			assertTrue(gm.getDownloadManagers().contains(drm));
			assertTrue(drm.getSaveLocation().exists());
		}
		CompletableFuture<Void> removal = removeWithData(drm);
		answer(MessageText.getString("v3.mb.deletePurchased.button.delete"));
		removal.join();
		assertFalse(gm.getDownloadManagers().contains(drm));
		assertFalse(drm.getSaveLocation().exists());

		DownloadManager open = add("open", null);
		// Without protected content the removal asks nothing, so it can run on the test thread.
		gm.removeDownloadManager(open, false, true);
		assertFalse(gm.getDownloadManagers().contains(open));
	}

	@Test
	void alertsAboutQuietOrPlayingDownloadsDoNotPopUp() throws Exception {
		DownloadManager quiet = add("quiet", null);
		quiet.getDownloadState().setFlag(DownloadManagerState.FLAG_LOW_NOISE, true);
		// A low-noise download, and below a playing one, makes showErrorMessageBox return false; a
		// plain download among other items shows the box.
		assertFalse(Alerts.showErrorMessageBox(new Object[] {quiet}, "quiet"));
		DownloadManager playing = add("playing", null);
		PlayNowList.add(playing.getTorrent().getHashWrapper());
		assertFalse(Alerts.showErrorMessageBox(new Object[] {playing}, "playing"));
		DownloadManager other = add("other", null);
		assertTrue(Alerts.showErrorMessageBox(new Object[] {"unrelated", other}, "other"));
		// Closes the box so that no message box is left open for another test.
		answer(MessageText.getString("Button.ok"));
	}
}
