package com.galderia.azureus.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.plugins.PluginInterface;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

class IProviderPluginTest {

	private static PluginInterface pi;
	private static IProviderPlugin plugin;

	@BeforeAll
	static void loadPlugins() {
		if (!AzureusCoreFactory.isCoreAvailable()) {
			AzureusCoreFactory.create().start();
		}
		pi = AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID("provider");
		plugin = (IProviderPlugin) pi.getPlugin();
	}

	@Test
	void initializeRegistersAndCopiesThePageOrDeletesIt() throws Exception {
		File html = ZonaBrowser.getHtmlDir();
		try {
			ZonaBrowser.NO_COVER.setValue(null);
			plugin.initialize(pi);
			assertFalse(html.exists());
		} finally {
			ZonaBrowser.NO_COVER.setValue(Boolean.TRUE);
		}

		int registered = Collections.frequency(AzureusCoreFactory.getSingleton().getProviderPlugins(), plugin);
		plugin.initialize(pi);

		assertEquals(registered + 1, Collections.frequency(AzureusCoreFactory.getSingleton().getProviderPlugins(), plugin));
		for (String linked : new String[] {"index.html", "page.css", "page.js"}) {
			assertTrue(new File(html, linked).isFile(), linked);
		}
	}

	@Test
	void skinsComeInSkinOrder() {
		assertEquals(Arrays.asList("dark", "light"), new ArrayList<>(plugin.getSkins(Locale.ENGLISH).keySet()));
	}
}
