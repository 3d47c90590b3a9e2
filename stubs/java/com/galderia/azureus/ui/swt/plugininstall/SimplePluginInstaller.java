/*
 * Stand-in for the torrent engine's plugin install: making one downloads the package of that plugin id
 * (PluginInitializer.getPackageUrl, with the program's FileDownload) into the user folder on a thread of its
 * own, reporting the amount (size and bytes so far in bytes, speed in bytes per second), then loads the
 * plugin and reports finished, or failed, to the listener, then Boolean.TRUE or the error to the action
 * listener. cancel() stops the download, with no report.
 */
package com.galderia.azureus.ui.swt.plugininstall;

import java.io.File;

import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.pluginsimpl.local.PluginInitializer;

import com.galderia.azureus.ui.UIFunctions;

import ru.normevel.core.download.CancelDownloadException;
import ru.normevel.core.download.CancelType;
import ru.normevel.core.download.FileDownload;
import ru.normevel.core.hash.CancelableProgressListener;

public class SimplePluginInstaller {

	private volatile boolean cancelled;

	public SimplePluginInstaller(String pluginId, String resourcePrefix, UIFunctions.actionListener actionListener,
			SimplePluginInstallerListener listener) {
		new AEThread2("SimplePluginInstaller:" + pluginId) {
			@Override
			public void run() {
				Object result;
				try {
					listener.progress(0);
					if (!download(pluginId, listener)) {
						return;
					}
					PluginInitializer.installPlugin(pluginId);
					listener.progress(100);
					listener.finished();
					result = Boolean.TRUE;
				} catch (Throwable e) {
					listener.failed(e);
					result = e;
				}
				actionListener.actionComplete(result);
			}
		}.start();
	}

	/** False when cancelled; the package is kept only once whole. */
	private boolean download(String pluginId, SimplePluginInstallerListener listener) throws Exception {
		File file = PluginInitializer.getPackageFile(pluginId);
		File part = new File(file.getPath() + ".part");
		file.getParentFile().mkdirs();
		long started = System.currentTimeMillis();
		try {
			FileDownload.download(PluginInitializer.getPackageUrl(pluginId), part, new CancelableProgressListener() {
				private long reported;

				@Override
				public void update(long downloaded, long size, int step) {
					long now = System.currentTimeMillis();
					if (now - reported >= 500 || downloaded == size) {
						reported = now;
						listener.amount(size, downloaded, downloaded * 1000.0 / Math.max(1, now - started));
					}
				}

				@Override
				public CancelType getCanceled() {
					return cancelled ? CancelType.CANCEL : null;
				}
			}, null, -1);
		} catch (CancelDownloadException e) {
			// cancelled: the part is dropped below
		}
		if (cancelled || !part.renameTo(file)) {
			part.delete();
			if (!cancelled) {
				throw new Exception("can't keep " + file);
			}
			return false;
		}
		return true;
	}

	public void cancel() {
		cancelled = true;
	}
}
