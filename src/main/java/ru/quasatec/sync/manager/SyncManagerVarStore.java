package ru.quasatec.sync.manager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.FileStore;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;

/**
 * The last value string sent or received per variable, kept as a JSON object in a file of the
 * profile folder and saved on every change.
 */
public class SyncManagerVarStore implements IVariableStore {

	private static final Logger LOGGER = LoggerFactory.getLogger(SyncManagerVarStore.class);
	private static final String STORE_FILE = "syncVarStore.json";

	private final File file;
	private final FileStore store;
	private final Map<String, String> vars = new HashMap<String, String>();

	public SyncManagerVarStore(File baseDir) {
		this(baseDir, STORE_FILE);
	}

	/**
	 * A file that is not a JSON object is logged, and the store starts empty.
	 */
	public SyncManagerVarStore(File baseDir, String fileName) {
		file = new File(baseDir, fileName);
		store = new FileStore(file);
		String json = store.load();
		try {
			if (StringHelper.isNotEmpty(json)) {
				for (Map.Entry<?, ?> en : ((Map<?, ?>) JSON.parse(json)).entrySet()) {
					vars.put((String) en.getKey(), (String) en.getValue());
				}
			}
		} catch (Exception e) {
			LOGGER.error("Can't load " + file, e);
		}
	}

	@Override
	public synchronized String getVal(String varName) {
		return vars.get(varName);
	}

	@Override
	public synchronized void setVal(String varName, String value) {
		vars.put(varName, value);
		store.save(JSON.toString(vars));
	}

	@Override
	public synchronized void cleanVariables(List<String> varNames) {
		vars.keySet().removeAll(varNames);
		store.save(JSON.toString(vars));
	}

	@Override
	public synchronized Map<String, String> getAll() {
		return new HashMap<String, String>(vars);
	}

	/**
	 * True once a value was stored: the profile has been synced.
	 */
	@Override
	public boolean exist() {
		return file.exists();
	}
}
