/*
 * Callback interface receiving a single double value reported during buffering.
 */
package ru.quasatec.player;

public interface IBufferingListener {
	public void buffering(double value);
}
