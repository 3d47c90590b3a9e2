/*
 * Blocks the calling thread until the free space reaches PageListenerStateDownloadZSolr's
 * threshold, showing a space error every five seconds. Then it clears that error, if it was shown,
 * and starts loading the Solr plugin. cancel(), called from another thread, ends the wait early.
 */
package com.galderia.azureus.ui.swt.browser.listener.pagelistener;

import ru.normevel.search.zona.searchsource.SearchSourceRouter;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class StartRecoveryLauncher {

	private static final long SLEEP_TIME = 5000;
	
	/**
	 * Volatile so a cancel from another thread is seen by the loop in run.
	 */
	private volatile boolean canceled = false;
	
	
	public void run() {
		long freeSpace = 0;
		boolean errorShown = false;
		while(!PageListenerStateDownloadZSolr.isEnoughSpace() && !canceled) {
			errorShown = true;
			freeSpace = PageListenerStateDownloadZSolr.getFreeSpace();
			BrowserFunctionInvoker.recoveryPageError(true, PageListenerStateDownloadZSolr.getFormatedFreeSpace(freeSpace));
			// Interrupts are ignored, so only cancel or enough free space ends the loop.
			try{Thread.sleep(SLEEP_TIME);} catch(InterruptedException ex) {}
		}
		// Checked again so a cancelled wait skips the plugin load unless space became sufficient
		// in the meantime.
		if(PageListenerStateDownloadZSolr.isEnoughSpace()){
			if(errorShown) {
				BrowserFunctionInvoker.recoveryPageError(false, PageListenerStateDownloadZSolr.getFormatedFreeSpace(freeSpace));
			}
			SearchSourceRouter.getInstance().loadSolrPlugin();
		}
		
		
	}

	public void cancel() {
		canceled = true;
	}
}
