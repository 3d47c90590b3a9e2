/*
 * These tests feed the update command each handler makes for a change into the server's
 * ChangeCommandHandlerFactory. They apply it to a value that also holds items from elsewhere and
 * check that only the changed items move. They cover three handler kinds: a string set, a merging
 * map and a set of entity/torrent pairs.
 */
package ru.quasatec.sync.manager.support;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.normevel.core.utils.IValueHolder;
import ru.normevel.core.utils.JSON;
import ru.quasatec.sync.manager.VarSyncMethodType;
import ru.quasatec.sync.server.ChangeCommandHandlerFactory;

/** The commands a change makes, as the server applies them beside what other computers sent. */
class SyncVariableHandlersTest {

	@Test
	void aSetChangeAddsAndRemovesItsItemsAndKeepsOthers() {
		StringSetSyncVariableHandler handler = new StringSetSyncVariableHandler() {
			@Override
			public void onSync2(IValueHolder<Set<String>> valueHolder, Set<String> value) {
			}
		};
		String cmd = handler.createUpdateCommand(Set.of("a", "b"), Set.of("b", "c"));
		// From {a,b} to {b,c}, the command removes a and adds c. Applied to [a,b,z], a goes, b and
		// the foreign z stay, and c is appended at the end, giving [b,z,c].
		assertEquals("[\"b\",\"z\",\"c\"]", ChangeCommandHandlerFactory.SET.apply("[\"a\",\"b\",\"z\"]", cmd));
	}

	@Test
	void aMapChangePutsChangedKeysAndRemovesGoneOnes() {
		ChangeCommandHandlerFactory factory = new ChangeCommandHandlerFactory();
		// Registering the program's variables makes getHandler("current-times") resolve below.
		ChangeCommandHandlerFactory.regZonaSyncVars(factory);
		MapSyncVariableHandler<Object> handler = new MapSyncVariableHandler<Object>(MapSyncVariableHandler.MapSyncType.MERGE) {
			@Override
			public void onSync(VarSyncMethodType type, IValueHolder<Map<String, Object>> valueHolder, Map<String, Object> newValue) {
			}
		};
		Map<String, Object> before = new LinkedHashMap<>(Map.of("k1", 1L, "k2", 2L, "same", 5L));
		String cmd = handler.createUpdateCommand(before, Map.of("k2", 3L, "k3", 4L, "same", 5L));
		// Only changed or new keys are put: k2 becomes 3 and k3 is 4, while "same" is left out
		// because its value 5 did not change.
		assertEquals(Map.of("k2", 3L, "k3", 4L), ((Map<?, ?>) JSON.parse(cmd)).get("put"));
		// k1 is in the old map only, so it is the one key removed; JSON arrays parse to Object[]
		// here.
		assertArrayEquals(new Object[] { "k1" }, (Object[]) ((Map<?, ?>) JSON.parse(cmd)).get("remove"));
		// The server's k1 is dropped, k2 and k3 are set, and "same" and the foreign "other":9 stay
		// untouched.
		assertEquals(Map.of("k2", 3L, "k3", 4L, "same", 5L, "other", 9L),
				JSON.parse(factory.getHandler("current-times").apply("{\"k1\":1,\"k2\":2,\"same\":5,\"other\":9}", cmd)));
	}

	@Test
	void pairsWithoutTorrentKeepTheirFormAndEqualPairsChangeNothing() {
		EntityAndTorrentPairSetSyncVariableHandler handler = new EntityAndTorrentPairSetSyncVariableHandler() {
			@Override
			public void onSync2(IValueHolder<Set<EntityAndTorrentPair>> valueHolder, Set<EntityAndTorrentPair> value) {
			}
		};
		// e1 has a null torrent, the case whose string form must still round-trip to an equal
		// pair.
		Set<EntityAndTorrentPair> watched = Set.of(EntityAndTorrentPair.create("e1", null), EntityAndTorrentPair.create("e2", "t2"));
		assertEquals(watched, handler.valFromString(handler.valToString(watched)));
		// The new set holds the same pairs in another order, so both add and remove come out
		// empty.
		Map<?, ?> cmd = (Map<?, ?>) JSON.parse(handler.createUpdateCommand(handler.valFromString(handler.valToString(watched)),
				Set.of(EntityAndTorrentPair.create("e2", "t2"), EntityAndTorrentPair.create("e1", null))));
		assertArrayEquals(new Object[0], (Object[]) cmd.get("add"));
		assertArrayEquals(new Object[0], (Object[]) cmd.get("remove"));
	}
}
