/*
 * Stand-in for the torrent engine's running average of a series of values.
 */
package com.galderia.azureus.core.util.average;

public interface Average {

	void update(long value);

	double getAverage();
}
