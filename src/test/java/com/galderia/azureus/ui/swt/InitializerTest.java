package com.galderia.azureus.ui.swt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.util.Arrays;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MainShell;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import ru.quasatec.i18n.MessageText;

class InitializerTest {

	/** Job 1: the splash with the provider's logo, the hidden main window with the page, the page's log. */
	@Test
	void startShowsTheSplashAndLoadsThePageInTheHiddenMainWindow() throws Exception {
		ProgramRun.start();
		ImageData logo = new ImageData(AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID("provider")
				.getPluginClassLoader().getResourceAsStream("images/logoSplash.png"));
		Shell splash = ProgramRun.shell(s -> Arrays.stream(s.getChildren())
				.anyMatch(c -> c instanceof Label && MessageText.getString("Splash.opening").equals(((Label) c).getText())));
		assertNotNull(splash);
		assertTrue(ProgramRun.ui(() -> splash.isVisible() && Arrays.stream(splash.getChildren()).filter(c -> c instanceof Label
				&& ((Label) c).getImage() != null && ((Label) c).getImage().getBounds().width == logo.width).count() == 1));

		Shell main = ProgramRun.mainShell();
		assertTrue(main instanceof MainShell);
		assertFalse(ProgramRun.ui(main::isVisible));
		assertEquals(new Point(1024, 600), ProgramRun.ui(main::getMinimumSize));
		assertEquals(ProgramRun.ui(() -> ((Shell) splash.getParent()).getText()), ProgramRun.ui(main::getText));
		Control page = ProgramRun.ui(() -> main.getChildren()[0]);
		assertSame(ZonaBrowser.getInstance().getBrowser(), page);
		assertEquals(new File(ZonaBrowser.getHtmlDir(), "index.html").toURI(), ProgramRun.ui(() -> new URI(ZonaBrowser.getInstance().getBrowser().getUrl())));
		ProgramRun.waitFor("the page's log message", () -> ProgramRun.printed().contains(" page loaded"));
		assertTrue(ProgramRun.printed().matches("(?s).*JS LOG: \\w{3} \\w{3} \\d+ [\\d:]+ \\w+ \\d{4} page loaded.*"));
	}
}
