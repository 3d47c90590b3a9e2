package ru.quasatec.sync.manager.support;

/**
 * A set of ids, kept as a JSON array of strings.
 */
public abstract class StringSetSyncVariableHandler extends SetSyncVariableHandler<String> {

	@Override
	protected Object itemToJSON(String item) {
		return item;
	}

	@Override
	protected String itemFromJSON(Object json) {
		return (String) json;
	}
}
