/*
 * A JSON-convertible object with an id and a server id.
 */
package ru.normevel.core.utils;

public interface IdJSONObject extends JSONObject {
	String getId();

	String getServerId();
}
