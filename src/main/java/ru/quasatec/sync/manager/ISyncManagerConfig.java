/*
 * Settings read by sync managers: username, guid, the base directory for local files, and the host
 * that service paths are appended to.
 */
package ru.quasatec.sync.manager;

import java.io.File;

public interface ISyncManagerConfig {
	public String getUsername();
	public String getGuid();
	public File getBaseDir();
	public String getSyncHost();
	

}
