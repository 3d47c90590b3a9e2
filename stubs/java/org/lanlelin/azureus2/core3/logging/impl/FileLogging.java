/*
 * Stand-in for the torrent engine's file logging type; Logger hands out no instance (log4j writes
 * the files).
 */
package org.lanlelin.azureus2.core3.logging.impl;

public class FileLogging {
}
