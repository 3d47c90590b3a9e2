/*
 * Builds DownloadManagerImpl objects through two static overloads, each filling in the constructor
 * arguments its caller does not pass.
 */
package org.lanlelin.azureus2.core3.download;

import java.util.List;

import org.lanlelin.azureus2.core3.download.impl.DownloadManagerImpl;
import org.lanlelin.azureus2.core3.global.GlobalManager;

public class DownloadManagerFactory {

	public static DownloadManager create(GlobalManager globalManager, byte[] hash,
			String torrent_name, String savePath, String filter,
			int numPieces, boolean persistent, boolean _forSeeding,
			List _trackers,
			DownloadManagerInitialisationAdapter _initialisation_adapter, boolean toRun) {
		// The eighth and tenth arguments, which the other overload fills from its
		// recovered-torrent and notquick parameters, are false here; the seeding flag goes ninth.
		return new DownloadManagerImpl(globalManager, hash, torrent_name,
				savePath, filter, numPieces, persistent, false,
				_forSeeding, false, _trackers,
				_initialisation_adapter, toRun);
	}
	

	public static DownloadManager create(GlobalManager globalManager, byte[] hash,
			String torrent_name, String savePath, String filter,
			int numPieces, boolean persistent, boolean _recoveredTorrent,
			boolean  notquick, List _trackers) {
		// Here the ninth argument and toRun are false, and no initialisation adapter is passed.
		return new DownloadManagerImpl(globalManager, hash, torrent_name,
				savePath, filter, numPieces, persistent, _recoveredTorrent,
				false, notquick, _trackers,
				null, false);
	}



}
