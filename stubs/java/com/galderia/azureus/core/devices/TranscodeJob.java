/*
 * Stand-in for the torrent engine's media job over one file: the "ztranscode" plugin makes one with
 * its IPC call "createJob" (a DiskManagerFileInfo), and analyseNow reads the file's header, through the
 * file's channel or, forced to or when the file has none, from the file on disk.
 */
package com.galderia.azureus.core.devices;

import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;

public interface TranscodeJob {

	String getName();

	DiskManagerFileInfo getFile();

	/** Analyses on a thread of its own and tells the listener the outcome. */
	void analyseNow(TranscodeAnalysisListener listener) throws TranscodeException;

	void setForceUsingFile(boolean force);

	/** Ends the job, an analysis in progress with it. */
	void removeForce();
}
