/*
 * Stand-in for the torrent engine's sharing failure.
 */
package org.lanlelin.azureus2.plugins.sharing;

public class ShareException extends Exception {
}
