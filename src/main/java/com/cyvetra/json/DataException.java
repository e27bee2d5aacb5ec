package com.cyvetra.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A missing key, a wrong type or bad JSON text (checked, like org.json's JSONException on Android). */
public class DataException extends Exception {

	public DataException(String message) {
		super(message);
	}

	/** An org.json call that may fail. */
	interface Call<T> {
		T run() throws JSONException;
	}

	/** Runs an org.json call, turning its JSONException into a DataException. */
	static <T> T call(Call<T> call) throws DataException {
		try {
			return call.run();
		} catch (JSONException e) {
			throw new DataException(e.getMessage());
		}
	}

	/** org.json value -> this API's value (JSON null becomes null). */
	static Object wrap(Object value) {
		if (value instanceof JSONObject) {
			return new DataObject((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return new JsonArray((JSONArray) value);
		}
		return value == JSONObject.NULL ? null : value;
	}

	/** This API's value -> org.json value. */
	static Object unwrap(Object value) {
		if (value instanceof DataObject) {
			return ((DataObject) value).json;
		}
		return value instanceof JsonArray ? ((JsonArray) value).json : value;
	}
}
