/*
 * Drives the page's link forms in the running program, with a desktop handler registered for http,
 * https and ftp links that appends each link it is asked to open to a file. Opened links are
 * checked by polling that file; copies by waiting for the page's showWarning call with the
 * expected notice and then reading the clipboard's text on the UI thread. Share links are rebuilt
 * from the campaign id the platform manager holds once the first share has run, so the share
 * checks follow one fixed order.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.variables.Variable;

/** The page's link forms in the running program, on a desktop whose handler of links writes each to a file. */
class LinkListenerTest {

	private static File opened;

	@BeforeAll
	static void start() throws Exception {
		// ftp is registered too, so an ftp link the program did open would be written to the file
		// like any other.
		opened = ProgramRun.opener("opener", "%u", "x-scheme-handler/http x-scheme-handler/https x-scheme-handler/ftp");
	}

	/** Job 10: openLink opens web links only; copy puts the link on the clipboard and shows the notice. */
	@Test
	void openLinkAndCopy() throws Exception {
		// The ftp link is sent first and checked absent only after both web links sent later
		// appear in the file.
		ProgramRun.send("link.openLink", "url", "ftp://example.invalid/refused");
		ProgramRun.send("link.openLink", "url", "https://example.invalid/film?id=1");
		ProgramRun.send("link.openLink", "url", "http://example.invalid/");
		waitForOpened("https://example.invalid/film?id=1");
		waitForOpened("http://example.invalid/");
		assertFalse(Files.readAllLines(opened.toPath()).contains("ftp://example.invalid/refused"));

		String link = "http://site.example/film/1";
		ProgramRun.send("link.copy", "url", link, "id", "1");
		waitForCopied(link);
	}

	/** Job 10: share for each system, its link from the partner service's campaign id; setEmail updates the partner. */
	@Test
	void shareAndSetEmail() throws Exception {
		ProgramRun.send("link.share", "id", "123", "system", "copy");
		// The campaign id is only available after a share has run, so the test waits for it and
		// builds every later expected link from it.
		ProgramRun.waitFor("a campaign id", () -> PlatformManagerFactory.getPlatformManager().getCampaignId() != null);
		String campaign = PlatformManagerFactory.getPlatformManager().getCampaignId();
		waitForCopied("http://" + Variable.GETZ_TV + "/e/123?p=" + campaign);

		String film = "http://" + Variable.GETZ_TV + "/e/" + MessageText.getCurrentLocale().getLanguage() + "/123";
		String text = MessageText.getString("link.share.movie", new String[] { MessageText.getString("link.share.type.movie"), "Title", "2001" });
		ProgramRun.send("link.share", "id", "123", "system", "vk", "type", "movie", "title", "Title", "year", "2001");
		// For "vk" the film link carries the campaign after '#' and the title is the localized
		// share text built from type, title and year; for "ok" below the campaign goes into a
		// "?p=" query instead.
		waitForOpened("http://vk.com/share.php?url=" + encode(film + "#" + campaign) + "&noparse=false&title=" + encode(text));
		ProgramRun.send("link.share", "id", "123", "system", "ok");
		waitForOpened("http://www.odnoklassniki.ru/dk?st._surl=" + encode(film + "?p=" + campaign) + "&st.cmd=addShare");
		// Without an id, "fb" and "twi" share the site link, whose pid is the campaign id
		// converted by Utils.stridToLong.
		String site = Variable.ZONA_URL + "/?pid=" + Utils.stridToLong(campaign);
		ProgramRun.send("link.share", "system", "fb");
		waitForOpened("https://www.facebook.com/sharer/sharer.php?u=" + encode(site));
		ProgramRun.send("link.share", "system", "twi");
		waitForOpened("https://twitter.com/intent/tweet?url=" + encode(site) + "&via=sharedemo&text=" + encode(MessageText.getString("link.share.zona")));

		ProgramRun.send("link.setEmail", "email", "me@example.org");
		// ProgramRun.call gives the JSON of the last call's arguments, so "[true]" means
		// winnerEmailSet was called with true.
		ProgramRun.waitFor("winnerEmailSet(true)", () -> "[true]".equals(ProgramRun.call("winnerEmailSet")));
	}

	private static void waitForOpened(String link) throws InterruptedException {
		ProgramRun.waitFor(link, () -> {
			try {
				// Before the handler first writes, the file may not exist, and reading may fail
				// while it is written; either case counts as not opened yet.
				return opened.exists() && Files.readAllLines(opened.toPath()).contains(link);
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** The notice of the link copied, and the link on the clipboard. */
	private static void waitForCopied(String link) throws InterruptedException {
		// The expected notice is the JSON of a one-element list, the form ProgramRun.call returns
		// for showWarning's arguments.
		String notice = JSON.toString(List.of(MessageText.getString("Notice.LinkListener.copy", new String[] { link })));
		ProgramRun.waitFor(notice, () -> notice.equals(ProgramRun.call("showWarning")));
		assertEquals(link, ProgramRun.ui(() -> {
			// The clipboard holds a native resource, so it is disposed in finally on the same UI
			// thread that created it.
			Clipboard clipboard = new Clipboard(Display.getCurrent());
			try {
				return clipboard.getContents(TextTransfer.getInstance());
			} finally {
				clipboard.dispose();
			}
		}));
	}

	/**
	 * Encodes with UTF-8 as an HTML form would, matching how the expected share links encode their
	 * parameters.
	 */
	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
