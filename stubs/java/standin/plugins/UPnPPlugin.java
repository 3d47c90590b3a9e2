/*
 * Stand-in for the engine's UPnP media server plugin ("upnpmediaserver"): it serves no network; its IPC
 * call getContentURL gives the URL a player opens a download's file by, the file's own file: URL
 * (ASCII whatever the file's name).
 */
package standin.plugins;

import java.net.MalformedURLException;
import java.net.URL;

import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;

public class UPnPPlugin implements Plugin {

	@Override
	public void initialize(PluginInterface pluginInterface) {
	}

	public URL getContentURL(DiskManagerFileInfo file) throws MalformedURLException {
		return file.getFile(true).toURI().toURL();
	}
}
