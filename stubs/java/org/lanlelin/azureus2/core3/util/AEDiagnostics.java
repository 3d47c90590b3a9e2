/*
 * Stand-in for the torrent engine's diagnostics: it keeps the registered evidence generators.
 */
package org.lanlelin.azureus2.core3.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AEDiagnostics {

	private static final List<AEDiagnosticsEvidenceGenerator> GENERATORS = new CopyOnWriteArrayList<>();

	public static void addEvidenceGenerator(AEDiagnosticsEvidenceGenerator generator) {
		GENERATORS.add(generator);
	}
}
