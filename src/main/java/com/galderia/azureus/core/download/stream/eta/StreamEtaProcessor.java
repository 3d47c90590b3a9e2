/*
 * Holds an ETA set from outside with setEta; reset and dispose do nothing here.
 */
package com.galderia.azureus.core.download.stream.eta;

public class StreamEtaProcessor implements IEtaProcessor {

    int eta;

    @Override
    public int getEta() {
        return eta;
    }

    public void setEta(int eta) {
        this.eta = eta;
    }

    @Override
    public void reset() {
    }

    @Override
    public void dispose() {
    }
}
