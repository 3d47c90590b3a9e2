/*
 * Immutable pair of a variable name and a command string, made directly or rebuilt from a map, and
 * turned back into a map under the keys "varName" and "cmd"; toString renders that map as JSON.
 */
package ru.quasatec.sync.command;

import java.util.HashMap;
import java.util.Map;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.JSONObject;

public class ChangeCommand implements JSONObject {
	
	private final static String VAR_NAME = "varName";
	private final static String CMD = "cmd";
	
	public static ChangeCommand create(String varName, String cmd) {
		return new ChangeCommand(varName, cmd);
	}
	
	public static ChangeCommand fromMap(Map<String, String> map) {
		// A key missing from the map leaves that field null; no checks are made.
		return new ChangeCommand(map.get(VAR_NAME), map.get(CMD));
	}
	
	private ChangeCommand(String varName, String cmd) {
		this.varName = varName;
		this.cmd = cmd;
	}
	
	private final String varName;
	private final String cmd;
	
	public String getCmd() {
		return cmd;
	}
	public String getVarName() {
		return varName;
	}
	@Override
	public String toString() {
		return JSON.toString(toJSONMap());
	}
	
	@Override
	public Map toJSONMap() {
		Map map = new HashMap();
		map.put(VAR_NAME, varName);
		map.put(CMD, cmd);
		return map;
	}
}
