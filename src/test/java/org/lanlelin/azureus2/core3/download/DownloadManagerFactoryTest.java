package org.lanlelin.azureus2.core3.download;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.global.impl.GlobalManagerImpl;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.quasatec.download.TorrentDownload;

/** The downloads of the running program made by the factory when added and again when restored. */
class DownloadManagerFactoryTest {

	/**
	 * Job 6: torrents added from the page, one of them suspended, are restored as they were by a global
	 * manager started again on the same user folder.
	 */
	@Test
	void addedAndRestored() throws Exception {
		File downloads = ProgramRun.startSaving(() -> {});
		DownloadManager kept = add("kept"), paused = add("paused");
		ProgramRun.waitFor("both complete", () -> kept.getState() == DownloadManager.STATE_SEEDING && paused.getState() == DownloadManager.STATE_SEEDING);
		ProgramRun.send("downloads.suspend", "id", TorrentDownload.getId(paused));
		ProgramRun.waitFor("suspended", () -> paused.getState() == DownloadManager.STATE_STOPPED);

		GlobalManagerImpl restarted = new GlobalManagerImpl();
		restarted.loadDownloads();
		DownloadManager keptAgain = find(restarted, "kept"), pausedAgain = find(restarted, "paused");
		assertEquals(TorrentDownload.getId(kept), TorrentDownload.getId(keptAgain));
		assertEquals(DownloadManager.STATE_STOPPED, pausedAgain.getState());
		ProgramRun.waitFor("the other one complete", () -> keptAgain.getState() == DownloadManager.STATE_SEEDING);
		restarted.stopGlobalManager();
	}

	private static DownloadManager add(String name) throws Exception {
		ProgramRun.send("downloads.addTorrent", "type", "url", "value", "http://media.site.example/" + name + ".avi.torrent?size=30000");
		return ProgramRun.download(name + ".avi");
	}

	private static DownloadManager find(GlobalManager gm, String name) {
		return gm.getDownloadManagers().stream().filter(dm -> dm.getDisplayName().equals(name + ".avi")).findFirst().orElse(null);
	}
}
