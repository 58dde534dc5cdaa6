/*
 * Wraps an org.json JSONArray. put stores JsonObject and JsonArray values as their inner org.json
 * objects, so get hands back raw org.json values; getJsonObject wraps the element again.
 */
package com.quarera.ezpcc;

import org.json.JSONArray;

/**
 * A JSON array, handing on to org.json.
 */
public class JsonArray {

	private final JSONArray inner;

	public JsonArray() {
		this(new JSONArray());
	}

	JsonArray(JSONArray inner) {
		this.inner = inner;
	}

	public int length() {
		return inner.length();
	}

	public Object get(int index) {
		return inner.get(index);
	}

	public JsonObject getJsonObject(int index) {
		return new JsonObject(inner.getJSONObject(index));
	}

	public JsonArray put(Object value) {
		inner.put(unwrap(value));
		return this;
	}

	/**
	 * Also used by JsonObject.put, so both wrappers keep only org.json types inside.
	 */
	static Object unwrap(Object value) {
		if (value instanceof JsonObject) return ((JsonObject) value).inner;
		if (value instanceof JsonArray) return ((JsonArray) value).inner;
		return value;
	}
}
