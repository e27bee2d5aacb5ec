package com.cyvetra.json;

import static com.cyvetra.json.DataException.call;

import org.json.JSONTokener;

/** Reads JSON text, over org.json.JSONTokener. */
public class JsonParser {
	private final JSONTokener tokener;

	public JsonParser(String text) {
		tokener = text == null ? null : new JSONTokener(text);
	}

	/** The next value: a DataObject, JsonArray, String, number or Boolean. */
	public Object nextValue() throws DataException {
		if (tokener == null) {
			throw new DataException("no JSON text");
		}
		return DataException.wrap(call(tokener::nextValue));
	}
}
