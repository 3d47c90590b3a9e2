/*
 * Stand-in for the torrent engine's plugin install: making one installs the plugin of that id on a
 * thread of its own (the plugin manager loads the stand-in that plugins/plugins.properties names for
 * it), reports progress, finished or failed to the listener, then Boolean.TRUE or the error to the
 * action listener.
 */
package com.galderia.azureus.ui.swt.plugininstall;

import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.pluginsimpl.local.PluginInitializer;

import com.galderia.azureus.ui.UIFunctions;

public class SimplePluginInstaller {

	public SimplePluginInstaller(String pluginId, String resourcePrefix, UIFunctions.actionListener actionListener,
			SimplePluginInstallerListener listener) {
		new AEThread2("SimplePluginInstaller:" + pluginId) {
			@Override
			public void run() {
				Object result;
				try {
					listener.progress(0);
					PluginInitializer.installPlugin(pluginId);
					listener.progress(100);
					listener.finished();
					result = Boolean.TRUE;
				} catch (Throwable e) {
					listener.failed(e);
					result = e;
				}
				actionListener.actionComplete(result);
			}
		}.start();
	}
}
