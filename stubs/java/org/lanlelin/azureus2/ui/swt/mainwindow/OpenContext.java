/*
 * Stand-in for the engine UI's open context: how a torrent being opened is to be handled (play it or
 * only download it) and named parameters that go with it.
 */
package org.lanlelin.azureus2.ui.swt.mainwindow;

public class OpenContext {

	public static OpenContext create(boolean play) {
		throw new UnsupportedOperationException("issue 13");
	}

	public void setParam(String name, Object value) {
		throw new UnsupportedOperationException("issue 13");
	}
}
