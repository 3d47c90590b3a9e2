/*
 * Starts the core and takes the plugin registered under the id "provider". It then runs initialize
 * twice. With ZonaBrowser.NO_COVER cleared, the html directory must be absent afterward. With
 * NO_COVER restored, the plugin must appear one more time in the core's provider list, and the
 * page's three files must exist.
 */
package com.galderia.azureus.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.plugins.PluginInterface;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

class IProviderPluginTest {

	@Test
	void initializeRegistersAndCopiesThePageOrDeletesIt() throws Exception {
		AzureusCoreFactory.create().start();
		PluginInterface pi = AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID("provider");
		IProviderPlugin plugin = (IProviderPlugin) pi.getPlugin();
		File html = ZonaBrowser.getHtmlDir();
		try {
			ZonaBrowser.NO_COVER.setValue(null);
			plugin.initialize(pi);
			assertFalse(html.exists());
		} finally {
			// Restoring in finally keeps a failed assertion from leaving NO_COVER null for the
			// second half of the test.
			ZonaBrowser.NO_COVER.setValue(Boolean.TRUE);
		}

		int registered = Collections.frequency(AzureusCoreFactory.getSingleton().getProviderPlugins(), plugin);
		plugin.initialize(pi);

		assertEquals(registered + 1, Collections.frequency(AzureusCoreFactory.getSingleton().getProviderPlugins(), plugin));
		for (String linked : new String[] {"index.html", "page.css", "page.js"}) {
			assertTrue(new File(html, linked).isFile(), linked);
		}
	}
}
