/*
 * Presents a direct stream, an SMDStreamImpl and its DiskManagerFileInfoStreamDirect, as an entry
 * in the download list, reading rate, size and progress live from the stream file. The rate and
 * percent getters each call setChanged(true) when their value differs from the one they last
 * returned, so polling them is what flags the entry as changed. Deleting stops the player if this
 * stream is playing, cancels the copy and can remove the files from disk.
 */
package com.galderia.azureus.core.download.stream;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;
import com.galderia.azureus.ui.swt.browser.listener.playlistener.PlayListener;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.lanlelin.azureus2.core3.util.AERunnable;
import org.lanlelin.azureus2.ui.swt.Utils;

import ru.normevel.core.tools.FileHelper;
import ru.quasatec.download.AbstractDownload;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.download.FileInfo;

/**
 * Download-list entry for a direct stream. It is always play-only. Its one file is the copy (in done/&lt;id&gt;
 * once complete); a copy runs while it plays, so it has no pause and no queue.
 */
public class SMDStreamDownload extends AbstractDownload {

	private final SMDStreamImpl smdStreamImpl;
	/**
	 * Last values returned by the two getters, kept to detect a change between polls.
	 */
	private long prevDownloadRate = 0;
	private int prevDownloadPercent = 0;

	public SMDStreamDownload(String id, String downloadUrl, SMDStreamImpl smdStreamImpl) {
		super(id, downloadUrl);
		this.smdStreamImpl = smdStreamImpl;
	}

	@Override
	public long getDownloadRate() {
		// The rate is 0 once the copy is complete or cancelled.
		long downloadRate = isDownloading() ? smdStreamImpl.getFile().getDownloadRate() : 0L;
		if (downloadRate != prevDownloadRate) {
			prevDownloadRate = downloadRate;
			setChanged(true);
		}
		return downloadRate;
	}

	@Override
	public double getDownloadPercent() {
		double percents = 0;
		// An existing video file counts as 100% whatever the copy reports, and a cancelled copy
		// counts as 0%. Otherwise, 350,000,000 of 700,000,000 bytes gives 50.
		if (PlayListener.isVideoFileExists(getId()))
			percents = 100;
		else if (smdStreamImpl.getFile().isCancelled())
			percents = 0;
		else
			percents = (double)smdStreamImpl.getFile().getDownloaded() / smdStreamImpl.getFile().getLength() * 100;

		// A change is flagged only when the whole percent moves, so going from 50.2 to 50.9 flags
		// nothing.
		if ((int)percents != prevDownloadPercent) {
			prevDownloadPercent = (int)percents;
			setChanged(true);
		}

		return percents;
	}

	@Override
	public long getSize() {
		return smdStreamImpl.getFile().getLength();
	}

	@Override
	protected void deleteFile(boolean deleteFromDisk) {
		try {
			// The player is closed on the SWT thread only when this stream is the one playing now.
			if (smdStreamImpl.getId().equals(DownloadManager.instance().getCurrentDownloadPlaying())) {
				ZonaBrowser browser = ZonaBrowser.getInstance();
				browser.getContext();
				Utils.execSWTThread(new AERunnable() {
					@Override
					public void runSupport() {
						browser.getVideoPlayer().closePlayer(true);
					}
				});
			}
			OpenMyPageListener.removeResult(getId());
			// The copy is cancelled only if it is not cancelled already.
			if (!smdStreamImpl.getFile().isCancelled()) {
				smdStreamImpl.getFile().cancel();
			}

			// Removes the file being copied and the done/<id> folder under the video download
			// directory.
			if (deleteFromDisk) {
				smdStreamImpl.getFile().getFile().delete();
				File downloadFolder = PlayListener.getDownloadDir("video", true);
				File doneFolder = new File(downloadFolder, "done");
				FileHelper.delete(new File(doneFolder, getId()));
			}
		} catch (Exception ex) {
			// An exception stops the remaining steps and is only printed.
			ex.printStackTrace();
		}
	}

	@Override
	public boolean isDownloading() {
		return !smdStreamImpl.getFile().isComplete() && !smdStreamImpl.getFile().isCancelled();
	}

	@Override
	public boolean isPlayOnly() {
		return true;
	}

	/** The copy: the complete one in done/&lt;id&gt;, else the one being made. */
	public File getFile() {
		File file = smdStreamImpl.getFile().getFile();
		// The finished copy is looked for as done/<id>/<name of the working file>.
		File done = new File(new File(new File(PlayListener.getDownloadDir("video", false), "done"), getId()), file.getName());
		return done.exists() ? done : file;
	}

	@Override
	public List<FileInfo> getFiles() {
		long size = getSize();
		// Downloaded bytes are derived from the percent. For example, 700,000,000 bytes at 50%
		// reports 350,000,000, and an existing video file reports the full size.
		return Collections.singletonList(new FileInfo(getId(), 0, getFile(), size, (long) (size * getDownloadPercent() / 100), false, true));
	}

	/** Its one file goes, so the whole of it goes. */
	@Override
	public void deleteFiles(List<Integer> indexes) {
		delete(true);
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void pauseFiles(Set<Integer> indexes) {
	}

	@Override
	public void resumeFiles(Set<Integer> indexes) {
	}

	@Override
	public void moveUp() {
	}

	@Override
	public void moveDown() {
	}

	@Override
	public void open() {
		// Launches whichever copy getFile picks, the finished one when it exists.
		Utils.launch(getFile().getPath());
	}

	@Override
	public void openFile(int index) {
		// The index is ignored because the entry has one file.
		open();
	}

	@Override
	public boolean isFilePlayable(int index) {
		return true;
	}
}
