/*
 * Stand-in for the torrent engine's receiver of a plugin install's progress.
 */
package com.galderia.azureus.ui.swt.plugininstall;

public interface SimplePluginInstallerListener {

	void progress(int percent);

	void amount(long kb, long seconds, double averageKb);

	void finished();

	void failed(Throwable error);
}
