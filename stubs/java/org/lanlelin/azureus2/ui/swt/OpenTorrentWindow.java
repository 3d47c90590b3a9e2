/*
 * Stand-in for the torrent engine's "open torrent by URL" popup: a dialog with one field for a .torrent
 * URL or file path. OK fetches the torrent into the user folder's "torrents" and adds it to the global
 * manager, saving to "Default save path".
 */
package org.lanlelin.azureus2.ui.swt;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.download.DownloadManagerInitialisationAdapter;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.util.Debug;
import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.quasatec.i18n.MessageText;

public class OpenTorrentWindow {

	public static void invokeURLPopup(Shell parent, final GlobalManager globalManager) {
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setData("class", OpenTorrentWindow.class);
		shell.setText(MessageText.getString("OpenTorrentWindow.title"));
		shell.setLayout(new GridLayout(2, false));
		new Label(shell, SWT.NONE).setText(MessageText.getString("OpenTorrentWindow.url"));
		final Text url = new Text(shell, SWT.BORDER);
		url.setLayoutData(new GridData(400, SWT.DEFAULT));
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(MessageText.getString("Button.ok"));
		ok.addListener(SWT.Selection, e -> {
			final String location = url.getText().trim();
			shell.dispose();
			Thread thread = new Thread(() -> openTorrent(globalManager, location), "OpenTorrent");
			thread.setDaemon(true);
			thread.start();
		});
		shell.setDefaultButton(ok);
		shell.pack();
		shell.open();
	}

	/** The added download, or null when the torrent could not be fetched. */
	public static DownloadManager openTorrent(GlobalManager globalManager, String location) {
		return openTorrent(globalManager, location, null);
	}

	/** The same; the adapter sees the new download before it starts and before the global manager's listeners are told of it. */
	public static DownloadManager openTorrent(GlobalManager globalManager, String location, DownloadManagerInitialisationAdapter adapter) {
		try {
			File dir = FileUtil.getUserFile("torrents");
			FileUtil.mkdirs(dir);
			File torrent = File.createTempFile("open", ".torrent", dir);
			URL url = new File(location).exists() ? new File(location).toURI().toURL() : new URL(location);
			try (InputStream is = url.openStream()) {
				Files.copy(is, torrent.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			String savePath = COConfigurationManager.getStringParameter("Default save path");
			if (savePath == null) {
				savePath = FileUtil.getUserFile("downloads").getAbsolutePath();
			}
			return globalManager.addDownloadManager(torrent.getAbsolutePath(), savePath, adapter);
		} catch (Exception e) {
			Debug.out("can't open torrent " + location, e);
			return null;
		}
	}
}
