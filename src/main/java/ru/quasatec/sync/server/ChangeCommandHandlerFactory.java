package ru.quasatec.sync.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;

/**
 * The server side of the sync commands: per variable name, the handler that applies a command
 * string to the value string the server holds.
 */
public class ChangeCommandHandlerFactory {

	public interface IChangeCommandHandler {
		/**
		 * @param value the held value, null when there is none yet
		 * @return the new value
		 */
		String apply(String value, String cmd);
	}

	/**
	 * A JSON object: the command's "put" entries are merged in, its "remove" keys taken out.
	 */
	public static final IChangeCommandHandler MAP_MERGE = new IChangeCommandHandler() {
		@Override
		public String apply(String value, String cmd) {
			Map<String, Object> map = StringHelper.isEmpty(value) ? new LinkedHashMap<String, Object>() : (Map<String, Object>) JSON.parse(value);
			Map<String, Object> command = (Map<String, Object>) JSON.parse(cmd);
			map.putAll((Map<String, Object>) command.get("put"));
			for (Object key : (Object[]) command.get("remove")) {
				map.remove(key);
			}
			return JSON.toString(map);
		}
	};

	/**
	 * A JSON array of distinct items: the command's "add" items not there yet are appended, its
	 * "remove" items taken out. Items are compared by their JSON text.
	 */
	public static final IChangeCommandHandler SET = new IChangeCommandHandler() {
		@Override
		public String apply(String value, String cmd) {
			Map<String, Object> items = new LinkedHashMap<String, Object>();
			if (StringHelper.isNotEmpty(value)) {
				for (Object item : (Object[]) JSON.parse(value)) {
					items.put(JSON.toString(item), item);
				}
			}
			Map<String, Object> command = (Map<String, Object>) JSON.parse(cmd);
			for (Object item : (Object[]) command.get("add")) {
				items.put(JSON.toString(item), item);
			}
			for (Object item : (Object[]) command.get("remove")) {
				items.remove(JSON.toString(item));
			}
			return JSON.toString(items.values());
		}
	};

	private final Map<String, IChangeCommandHandler> handlers = new ConcurrentHashMap<String, IChangeCommandHandler>();

	public void register(String varName, IChangeCommandHandler handler) {
		handlers.put(varName, handler);
	}

	/**
	 * @return null for a name never registered
	 */
	public IChangeCommandHandler getHandler(String varName) {
		return handlers.get(varName);
	}

	/**
	 * The program's synced variables: the playback positions per series (CurrentTimeSync); the favorite and
	 * followed films and series, and the watched (entity, torrent) pairs (OpenMyPageListener).
	 */
	public static void regZonaSyncVars(ChangeCommandHandlerFactory factory) {
		factory.register("current-times", MAP_MERGE);
		for (String name : new String[] { "favorite-movie", "favorite-episode", "follow-movie", "follow-episode", "watched" }) {
			factory.register(name, SET);
		}
	}
}
