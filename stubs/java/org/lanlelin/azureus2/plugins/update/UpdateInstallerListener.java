/*
 * Stand-in for the torrent engine's install callbacks.
 */
package org.lanlelin.azureus2.plugins.update;

public interface UpdateInstallerListener {

	void reportProgress(String text);

	void complete();

	void failed(UpdateException e);
}
