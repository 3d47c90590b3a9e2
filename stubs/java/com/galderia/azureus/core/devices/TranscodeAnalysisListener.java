/*
 * Stand-in for the torrent engine's receiver of a media analysis' outcome.
 */
package com.galderia.azureus.core.devices;

public interface TranscodeAnalysisListener {

	void analysisComplete(TranscodeJob job, TranscodeProviderAnalysis analysis);

	void analysisFailed(TranscodeJob job, TranscodeException error);
}
