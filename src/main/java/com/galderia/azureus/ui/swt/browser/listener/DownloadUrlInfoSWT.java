/*
 * Pairs a download URL with a browser callback name and a hash so that a result can be reported
 * back into the page. The base class is built with a null URL. invoke escapes each argument and
 * runs a script of the form callback('imdb','hash','url') through the stored message context.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.ClientMessageContext;
import com.galderia.azureus.ui.selectedcontent.DownloadUrlInfo;

public class DownloadUrlInfoSWT
    extends DownloadUrlInfo
{
	private final ClientMessageContext context;
	private final String callback;
	private final String hash;

	public DownloadUrlInfoSWT(ClientMessageContext context, String callback, String hash) {
		super(null);
		this.context = context;
		this.callback = callback;
		this.hash = hash;
	}

	public ClientMessageContext getContext() {
		return context;
	}

	public String getCallback() {
		return callback;
	}

	public void invoke( String imdb ){
		context.executeInBrowser(callback+"('"+escapeJs(imdb)+"','"+escapeJs(hash)+"','"+escapeJs(getDownloadURL())+"')");
	}

	// escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs( String value ){
		// String.valueOf turns null into the text "null" instead of throwing. Backslashes are
		// doubled first, so the backslashes added later for quotes and line breaks are not doubled
		// again.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}
}
