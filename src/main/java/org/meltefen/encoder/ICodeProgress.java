/*
 * Callback receiving the input and output byte counts processed so far.
 */
package org.meltefen.encoder;

public interface ICodeProgress
{
	void SetProgress(
			long inSize,
			long outSize
	);
}
