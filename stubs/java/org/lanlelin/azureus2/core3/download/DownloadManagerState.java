/*
 * Stand-in for the torrent engine's per-download state: flags, the display name and named numbers.
 */
package org.lanlelin.azureus2.core3.download;

public interface DownloadManagerState {

	/** Raises no alerts and no notices. */
	long FLAG_LOW_NOISE = 0x01;

	String PARAM_DOWNLOAD_COMPLETED_TIME = "stats.download.completed.time";

	boolean getFlag(long flag);

	void setFlag(long flag, boolean set);

	String getDisplayName();

	void setDisplayName(String name);

	long getLongParameter(String name);

	void setLongParameter(String name, long value);
}
