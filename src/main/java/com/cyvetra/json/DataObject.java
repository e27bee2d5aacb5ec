package com.cyvetra.json;

import static com.cyvetra.json.DataException.call;

import java.util.Iterator;

import org.json.JSONObject;

/** A JSON object, over org.json.JSONObject. Getters throw DataException when the key is missing or of another type; get(String) answers null instead,
 * and so do getString, getObject and getArray for a missing key (their callers test the answer for null; a record leaves out its empty strings). */
public class DataObject {
	final JSONObject json;

	public DataObject() {
		this(new JSONObject());
	}

	DataObject(JSONObject json) {
		this.json = json;
	}

	public String getString(String key) throws DataException {
		return json.isNull(key) ? null : call(() -> json.getString(key));
	}

	public int getInt(String key) throws DataException {
		return call(() -> json.getInt(key));
	}

	public long getLong(String key) throws DataException {
		return call(() -> json.getLong(key));
	}

	public double getDouble(String key) throws DataException {
		return call(() -> json.getDouble(key));
	}

	public float getFloat(String key) throws DataException {
		return (float) getDouble(key);
	}

	public boolean getBoolean(String key) throws DataException {
		return call(() -> json.getBoolean(key));
	}

	public DataObject getObject(String key) throws DataException {
		return json.isNull(key) ? null : new DataObject(call(() -> json.getJSONObject(key)));
	}

	public JsonArray getArray(String key) throws DataException {
		return json.isNull(key) ? null : new JsonArray(call(() -> json.getJSONArray(key)));
	}

	/** The value (String, Integer, ..., DataObject, JsonArray), or null when missing or JSON null. */
	public Object get(String key) {
		return DataException.wrap(json.opt(key));
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public Iterator<String> keys() {
		return json.keys();
	}

	public int size() {
		return json.length();
	}

	public Object remove(String key) {
		return DataException.wrap(json.remove(key));
	}

	/** Sets a String, number, Boolean, DataObject or JsonArray; null removes the key. */
	public DataObject put(String key, Object value) throws DataException {
		call(() -> json.put(key, DataException.unwrap(value)));
		return this;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
