/*
 * Stand-in for the torrent engine's offered update: what it is, its new version, its download and
 * whether it was installed.
 */
package org.lanlelin.azureus2.plugins.update;

import java.io.InputStream;

public interface Update {

	int RESTART_REQUIRED_YES = 2;

	void setUpdateId(String id);

	String getUpdateId();

	String getNewVersion();

	/** @param success whether the update's data was installed (or staged for the restart) */
	void complete(boolean success);

	/**
	 * The data, checked against what its host vouched for.
	 * @param force fail when the host vouched for nothing (the program always forces)
	 * @throws UpdateException when the check fails
	 */
	InputStream verifyData(InputStream data, boolean force) throws UpdateException;
}
