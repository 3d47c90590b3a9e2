/*
 * Holds the two sync choices handed over by the sync manager and runs one when the browser
 * answers. It notifies the browser when a choice is awaited and when it is done, and reads and
 * writes both fields under its own lock.
 */
package com.galderia.azureus.ui.swt.browser.listener.user;

import ru.quasatec.sync.manager.ISyncMethodSelector;
import ru.quasatec.sync.manager.VarSyncMethodType;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class SyncMethodSelector implements ISyncMethodSelector {

    private Runnable useMerge;
    private Runnable useRemote;

    @Override
    public void select(Runnable useMerge, Runnable useRemote) {
        synchronized (this) {
            this.useMerge = useMerge;
            this.useRemote = useRemote;
        }
        BrowserFunctionInvoker.setUserSyncAvailable();
    }

    public void onSelect(VarSyncMethodType method) {
        synchronized (this) {
            if (VarSyncMethodType.MERGE == method) {
                useMerge.run();
            } else if (VarSyncMethodType.REPLACE_LOCAL == method) {
                useRemote.run();
            }
            // Both choices are dropped after any answer, and a method other than MERGE or
            // REPLACE_LOCAL runs neither.
            useRemote = null;
            useMerge = null;
        }
        BrowserFunctionInvoker.setUserSyncDone();
    }
}
