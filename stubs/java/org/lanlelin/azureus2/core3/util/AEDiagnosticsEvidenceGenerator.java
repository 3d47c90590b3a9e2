/*
 * Stand-in for the torrent engine's diagnostics contributor.
 */
package org.lanlelin.azureus2.core3.util;

public interface AEDiagnosticsEvidenceGenerator {

	void generate(IndentWriter writer);
}
