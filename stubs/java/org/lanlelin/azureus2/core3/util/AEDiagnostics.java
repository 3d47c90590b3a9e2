/*
 * Stand-in for the torrent engine's diagnostics. This engine writes no diagnostics dump, so an
 * evidence generator is never asked for its evidence.
 */
package org.lanlelin.azureus2.core3.util;

public class AEDiagnostics {

	public static void addEvidenceGenerator(AEDiagnosticsEvidenceGenerator generator) {
	}
}
