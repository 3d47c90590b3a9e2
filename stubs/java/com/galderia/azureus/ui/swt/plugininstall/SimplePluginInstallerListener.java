/*
 * Stand-in for the torrent engine's receiver of a plugin install's progress.
 */
package com.galderia.azureus.ui.swt.plugininstall;

public interface SimplePluginInstallerListener {

	void progress(int percent);

	void amount(long size, long downloaded, double speed);

	void finished();

	void failed(Throwable error);
}
