/*
 * Stand-in for the torrent engine's base of resource download listeners; its one subclass in the
 * program gives both callbacks.
 */
package org.lanlelin.azureus2.plugins.utils.resourcedownloader;

public abstract class ResourceDownloaderAdapter implements ResourceDownloaderListener {
}
