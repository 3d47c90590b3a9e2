/*
 * Stand-in for the engine UI's open context: how a torrent being opened is to be handled (play it or
 * only download it) and named parameters that go with it. TorrentOpener keeps it on the download as
 * user data under OpenContext.class.
 */
package org.lanlelin.azureus2.ui.swt.mainwindow;

import java.util.HashMap;
import java.util.Map;

public class OpenContext {

	private final boolean play;
	private final Map<String, Object> params = new HashMap<>();

	private OpenContext(boolean play) {
		this.play = play;
	}

	public static OpenContext create(boolean play) {
		return new OpenContext(play);
	}

	public boolean isPlay() {
		return play;
	}

	public void setParam(String name, Object value) {
		params.put(name, value);
	}

	public Object getParam(String name) {
		return params.get(name);
	}
}
