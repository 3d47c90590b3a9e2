/*
 * Receives decoding progress as the total uncompressed size and the count decoded so far.
 */
package org.meltefen.decoder;

public interface IDecodeListener  {

	void onDecoded(final long totalUncompressedBytes, final long uncompressedBytesRead);

}
