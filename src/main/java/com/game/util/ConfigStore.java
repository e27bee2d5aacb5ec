/*
 * Reads and writes libGDX named preferences. The static getConfig looks up a store by name, and
 * the instance method setValue writes one typed value through it and flushes the store at once.
 * The single instance is created lazily by getInstance on first use.
 */
package com.game.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

public final class ConfigStore {

	private static ConfigStore instance;

	/**
	 * Returns the libGDX preferences with the given name.
	 * 
	 * @param id preferences name
	 * @return the preferences, or null for an empty name
	 */
	public static Preferences getConfig(String id) {
		Preferences config = null;
		if (Utils.isNullOrEmpty(id) == false) {
			config = Gdx.app.getPreferences(id);
		}
		return config;
	}

	public static ConfigStore getInstance() {
		if (instance == null) {
			instance = new ConfigStore();
		}
		return instance;
	}

	/**
	 * Only String, Integer, Long, Float and Boolean values are written. Any other type writes
	 * nothing, but the store is still flushed. An empty key skips both the write and the flush. An
	 * empty store name only logs an error.
	 */
	public void setValue(String name, String key, Object value) {
		Preferences cache = getConfig(name);
		if (cache == null) {
			AppLog.error(this, "" + name + " key = " + key + " obj " + value);
		} else {
			if (Utils.isNullOrEmpty(key) == false) {
				if (value instanceof String) {
					cache.putString(key, (String)value);
				} else if (value instanceof Integer) {
					cache.putInteger(key, ((Integer)value).intValue());
				}else if (value instanceof Long) {
					cache.putLong(key, ((Long)value).longValue());
				} else if (value instanceof Float) {
					cache.putFloat(key, ((Float)value).floatValue());

				} else if (value instanceof Boolean) {
					cache.putBoolean(key, ((Boolean)value).booleanValue());
				}
				cache.flush();
			}
		}
	}

}
