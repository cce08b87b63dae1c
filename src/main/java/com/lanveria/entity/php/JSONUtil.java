package com.lanveria.entity.php;

import org.json.JSONObject;

/**
 * Reads the backend's JSON answers. Each getter takes a null object and returns its default (or
 * null) for it or for a missing key.
 */
public class JSONUtil {

	/** The object, or null when the text is not a JSON object. */
	public static JSONObject parse(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return null;
		}
	}

	public static int getInt(JSONObject obj, String key, int def) {
		return obj == null ? def : obj.optInt(key, def);
	}

	public static long getLong(JSONObject obj, String key, long def) {
		return obj == null ? def : obj.optLong(key, def);
	}

	public static String getString(JSONObject obj, String key, String def) {
		return obj == null ? def : obj.optString(key, def);
	}

	public static JSONObject getJSONObject(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONObject(key);
	}
}
