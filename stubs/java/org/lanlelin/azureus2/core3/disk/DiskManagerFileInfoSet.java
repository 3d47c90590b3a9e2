/*
 * Stand-in for the torrent engine's set of the files of a download.
 */
package org.lanlelin.azureus2.core3.disk;

public interface DiskManagerFileInfoSet {

	DiskManagerFileInfo[] getFiles();
}
