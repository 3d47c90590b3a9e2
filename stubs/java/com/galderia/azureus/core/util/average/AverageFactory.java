/*
 * Stand-in for the torrent engine's averages: MovingImmediateAverage(n) is the mean of the last n
 * values given (of fewer until n came).
 */
package com.galderia.azureus.core.util.average;

public class AverageFactory {

	public static Average MovingImmediateAverage(int periods) {
		return new Average() {

			private final long[] values = new long[periods];
			private int count;

			@Override
			public synchronized void update(long value) {
				values[count++ % periods] = value;
			}

			@Override
			public synchronized double getAverage() {
				int n = Math.min(count, periods);
				long sum = 0;
				for (int i = 0; i < n; i++) {
					sum += values[i];
				}
				return n == 0 ? 0 : (double) sum / n;
			}
		};
	}
}
