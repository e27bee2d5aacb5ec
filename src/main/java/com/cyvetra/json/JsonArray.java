package com.cyvetra.json;

import static com.cyvetra.json.DataException.call;

import org.json.JSONArray;

/** A JSON array, over org.json.JSONArray. Getters throw DataException when the index is out of range or of another type. */
public class JsonArray {
	final JSONArray json;

	public JsonArray() {
		this(new JSONArray());
	}

	JsonArray(JSONArray json) {
		this.json = json;
	}

	public int size() {
		return json.length();
	}

	/** The value (String, Integer, ..., DataObject, JsonArray). */
	public Object get(int index) throws DataException {
		return DataException.wrap(call(() -> json.get(index)));
	}

	public DataObject getObject(int index) throws DataException {
		return new DataObject(call(() -> json.getJSONObject(index)));
	}

	public String getString(int index) throws DataException {
		return call(() -> json.getString(index));
	}

	public int getInt(int index) throws DataException {
		return call(() -> json.getInt(index));
	}

	public double getDouble(int index) throws DataException {
		return call(() -> json.getDouble(index));
	}

	public boolean isNull(int index) {
		return json.isNull(index);
	}

	/** Appends a String, number, Boolean, DataObject or JsonArray. */
	public JsonArray add(Object value) {
		json.put(DataException.unwrap(value));
		return this;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
