/*
 * Supplies an ETA in seconds that can be reset and released.
 */
package com.galderia.azureus.core.download.stream.eta;

public interface IEtaProcessor {

    public int getEta();

    public void reset();

    void dispose();
}
