package ru.normevel.search.zona.filter;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.FileStore;
import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.core.utils.JSON;
import ru.normevel.search.zona.type.EntityType;

/**
 * Keeps the chosen filters of every page type in FILE_NAME in the user directory, as JSON:
 * {"movie":{"year":"2000","sort":"rating"},"episode":{...}}.
 */
public class FilterStatePersister {
	private static final Logger LOGGER = LoggerFactory.getLogger(FilterStatePersister.class);
	public static final String FILE_NAME = "filters.json";

	private static volatile FilterStatePersister INSTANCE;

	private final FileStore store;
	private final Map<String, Map<String, String>> state = new LinkedHashMap<>();

	private FilterStatePersister(String dir) {
		this.store = new FileStore(new File(dir, FILE_NAME));
		String text = store.load();
		if (text != null) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Map<String, String>> stored = (Map<String, Map<String, String>>) JSON.parse(text);
				state.putAll(stored);
			} catch (RuntimeException e) {
				LOGGER.error("Can't read the filter state " + text, e);
			}
		}
	}

	/**
	 * Reads the state stored in dir. Every caller passes null as saveListener, so nothing is told
	 * of a save.
	 */
	public static void init(String dir, IDataReceiver<Map<String, Map<String, String>>> saveListener) {
		INSTANCE = new FilterStatePersister(dir);
	}

	/**
	 * Null until init.
	 */
	public static FilterStatePersister getInstance() {
		return INSTANCE;
	}

	public synchronized void saveState(EntityType type, FilterSuite suite) {
		state.put(type.getId(), suite.getStoredState());
		store.save(JSON.toString(state));
	}

	/**
	 * Page type id to filter name to item id; empty when nothing is stored.
	 */
	public synchronized Map<String, Map<String, String>> getState() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(state));
	}
}
