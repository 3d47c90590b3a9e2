package ru.normevel.core.utils;

import java.util.Map;

/** An object that JSON.toString writes as the map it returns. */
public interface JSONObject {
	@SuppressWarnings("rawtypes")
	Map toJSONMap();
}
