/*
 * String-valued variable storage by name, with bulk read, removal by names, and a check of whether
 * the store exists.
 */
package ru.quasatec.sync.manager;

import java.util.List;
import java.util.Map;

public interface IVariableStore {
	public String getVal(String varName);

	public void setVal(String varName, String value);

	public void cleanVariables(List<String> varNames);

	public Map<String, String> getAll();

	public boolean exist();
}
