/*
 * Wraps an org.json JSONObject and forwards every call to it. The typed getters and the String
 * constructor let org.json's unchecked JSONException through on a missing key, wrong type or bad
 * text, which is why callers such as SessionManager.post catch Exception. get returns the raw
 * org.json value, not a wrapper.
 */
package com.quarera.ezpcc;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * A JSON object, handing on to org.json; JsonObject and JsonArray values are put unwrapped.
 */
public class JsonObject {

	/**
	 * Package-private so that JsonArray.unwrap can reach it when a JsonObject is put into an array
	 * or object.
	 */
	final JSONObject inner;

	public JsonObject() {
		this(new JSONObject());
	}

	public JsonObject(String text) {
		this(new JSONObject(text));
	}

	JsonObject(JSONObject inner) {
		this.inner = inner;
	}

	public Object get(String key) {
		return inner.get(key);
	}

	public String getString(String key) {
		return inner.getString(key);
	}

	public int getInt(String key) {
		return inner.getInt(key);
	}

	public long getLong(String key) {
		return inner.getLong(key);
	}

	public double getDouble(String key) {
		return inner.getDouble(key);
	}

	public JsonArray getJsonArray(String key) {
		return new JsonArray(inner.getJSONArray(key));
	}

	public JsonObject put(String key, Object value) {
		inner.put(key, JsonArray.unwrap(value));
		return this;
	}

	public Iterator<String> keys() {
		return inner.keys();
	}

	@Override
	public String toString() {
		return inner.toString();
	}
}
