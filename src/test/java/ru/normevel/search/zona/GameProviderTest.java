/*
 * Checks that GameProvider.getGameList fetches the game list, marks the favourite read from the
 * fgame file in the given folder, and writes the reply to game.json. When the server host cannot
 * be reached, it answers from that file instead.
 */
package ru.normevel.search.zona;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galderia.azureus.ui.swt.ProgramRun;
import com.galderia.azureus.ui.swt.browser.listener.user.UserPage;

import ru.normevel.core.utils.JSON;
import ru.quasatec.variables.VariableProvider;

class GameProviderTest {

	@TempDir
	Path dir;

	/** The game list, asked with the kept favourites, is kept in game.json and read from there while the server is down. */
	@Test
	void gameListKept() throws Exception {
		ProgramRun.standIn();
		// The fgame file names the favourite; of the three games, only the second comes back with
		// favorite set.
		Files.writeString(dir.resolve("fgame"), "2");
		String list = GameProvider.getGameList("u1", dir.toString(), "1.0");
		Object[] games = (Object[]) JSON.parse(list);
		assertEquals(3, games.length);
		assertEquals(true, ((Map<?, ?>) games[1]).get("favorite"));
		assertNull(((Map<?, ?>) games[0]).get("favorite"));
		// game.json is written after the call returns, so the test polls until the file's content
		// equals the reply.
		ProgramRun.waitFor("game.json", () -> list.equals(UserPage.quietly(() -> Files.readString(dir.resolve("game.json")))));

		// Overriding ZONA_RU makes the server unreachable. initTemp reloads the variables so the
		// override takes effect, and the finally block reloads them again so later tests see the
		// default.
		System.setProperty("variable.ZONA_RU", "down.example");
		VariableProvider.initTemp();
		try {
			assertEquals(list, GameProvider.getGameList("u1", dir.toString(), "1.0"));
		} finally {
			System.clearProperty("variable.ZONA_RU");
			VariableProvider.initTemp();
		}
	}
}
