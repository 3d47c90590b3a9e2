/*
 * Stand-in for the torrent engine's alert listener type, which Logger takes and ignores.
 */
package org.lanlelin.azureus2.core3.logging;

public interface ILogAlertListener {
}
