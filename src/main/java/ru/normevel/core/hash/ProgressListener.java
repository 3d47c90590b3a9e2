/*
 * Callback for the progress of a job: processed of total, with a step.
 */
package ru.normevel.core.hash;

public interface ProgressListener {
	void update(long processed, long total, int step);
}
