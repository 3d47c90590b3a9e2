/*
 * Runs the page's game forms in the running program. Start-up registers a desktop handler for http
 * and https links that appends each opened link to a file, and writes the favourites file "fgame"
 * holding ids 1 and 3 into the new user folder before the program reads it. Tests send forms and
 * then poll for the outcome in the favourites file, the handler's file, the page's recorded calls
 * or what the program prints.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.swt.browser.listener.user.UserPage.quietly;
import static com.galderia.azureus.ui.swt.browser.listener.user.UserPage.waitForCall;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.core.utils.JSON;
import ru.quasatec.platform.PlatformManagerFactory;

/** The page's game forms in the running program, against the stand-in game server, with favourites 1 and 3 kept. */
class GameListenerTest {

	/**
	 * The file the link handler appends to; reading it shows which links the program opened.
	 */
	private static File opened;
	private static File favourites;

	@BeforeAll
	static void start() throws Exception {
		opened = ProgramRun.opener("opener", "%u", "x-scheme-handler/http x-scheme-handler/https");
		ProgramRun.start(() -> {
			// app.user.path is set only inside ProgramRun.start, just before this hook runs, so
			// the file has to be written here.
			favourites = new File(System.getProperty("app.user.path"), "fgame");
			Files.writeString(favourites.toPath(), "1 3");
		});
	}

	/** Issue 18, job 2: like adds to and takes from the kept favourites; openPage gives the page the game, marked favourite. */
	@Test
	void likeAndOpenPage() throws Exception {
		like(2, true);
		// Worked: the kept "1 3" plus a like of 2 must read "1 2 3", and unliking 1 then leaves "2
		// 3".
		ProgramRun.waitFor("the favourite 2", () -> read(favourites).equals("1 2 3"));
		like(1, false);
		ProgramRun.waitFor("the favourite 1 gone", () -> read(favourites).equals("2 3"));

		ProgramRun.send("game.openPage", "id", "2");
		// openGamePage's first argument is itself a JSON string describing the game, so it is
		// parsed a second time to reach id, name and favorite.
		Map<?, ?> game = (Map<?, ?>) JSON.parse((String) ((Object[]) JSON.parse(waitForCall("openGamePage", "[")))[0]);
		assertEquals(Map.of("id", 2L, "name", "Гонки по крышам", "favorite", true), Map.of("id", game.get("id"), "name", game.get("name"), "favorite", game.get("favorite")));
	}

	/** Issue 18, job 2: open shows the game's page in the desktop's browser; adShowed reports the advert under user_d. */
	@Test
	void openAndAdShowed() throws Exception {
		String guid = PlatformManagerFactory.getPlatformManager().getGUID();
		ProgramRun.send("game.open", "id", "3", "url", "http://site.example/games?from=page");
		// The opened link carries the game id, the platform GUID as userId, and the page's url
		// form-encoded in UTF-8.
		String page = "http://dev.site.example/zona/game/page?gameId=3&userId=" + guid + "&url="
				+ URLEncoder.encode("http://site.example/games?from=page", StandardCharsets.UTF_8);
		ProgramRun.waitFor(page, () -> read(opened).contains(page));

		ProgramRun.send("game.adShowed", "id", "7");
		// The report is printed as JSON with the advert id as a string, the GUID as user and shown
		// set to 1.
		ProgramRun.waitFor("the advert's report", () -> ProgramRun.printed().contains("{\"adId\":\"7\",\"user\":\"" + guid + "\",\"shown\":1}"));
	}

	/**
	 * The checkbox is set through checked, since ProgramRun.send only assigns field values.
	 */
	private static void like(int id, boolean favorite) throws Exception {
		var browser = ProgramRun.page("game.like");
		ProgramRun.ui(() -> browser.execute("var f = document.getElementById('game.like'); f.reset(); f.elements.id.value = '" + id
				+ "'; f.elements.favorite.checked = " + favorite + "; f.querySelector('button').click();"));
	}

	private static String read(File file) {
		// String.valueOf turns a null from quietly into the text "null", which matches none of the
		// expected values, so the wait keeps polling.
		return String.valueOf(quietly(() -> Files.readString(file.toPath())));
	}
}
