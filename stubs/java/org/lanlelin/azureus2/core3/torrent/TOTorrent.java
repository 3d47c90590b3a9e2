/*
 * Stand-in for the torrent engine's torrent: the decoded .torrent file.
 */
package org.lanlelin.azureus2.core3.torrent;

import java.util.List;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.HashWrapper;

public interface TOTorrent {

	byte[] getName();

	/** The SHA-1 of the bencoded info dictionary. */
	byte[] getHash() throws TOTorrentException;

	HashWrapper getHashWrapper() throws TOTorrentException;

	long getSize();

	/** The paths of its files under the save path (the name alone for a single-file torrent) and their lengths. */
	String[] getFilePaths();

	long[] getFileLengths();

	/** A dictionary of the torrent's top level other than info and announce, or null. */
	Map<String, Object> getAdditionalMapProperty(String name);

	long getPieceLength();

	/** The SHA-1 of each piece. */
	byte[][] getPieces();

	/** The web seeds ("url-list"): where the data can be fetched by URL; empty when it names none. */
	List<String> getURLList();
}
