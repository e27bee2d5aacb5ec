/*
 * Represents a message built from a server object. create2 runs the shared init to fill the bag,
 * then also keeps the raw "objectList" array as a separate bundle. getObjectList returns the
 * converted ArrayList from the bag, while getObjectBundle returns the unconverted JsonArray. The
 * acknowledged flag lives only in a field, outside the bag.
 */
package com.game.base;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;

import java.util.ArrayList;

public final class MessageEntity extends GameEntity {
	private JsonArray objectBundle;
	private boolean acknowledged;

	/**
	 * If "objectList" cannot be read, the DataException is printed, the bundle stays null, and the
	 * entity is still returned.
	 */
	public static final MessageEntity create2(DataObject data, String groupKey) {
		MessageEntity entity = new MessageEntity();
		entity.init(data, groupKey);
		try {
			JsonArray objectBundle = data.getArray("objectList");
			entity.objectBundle = objectBundle;
		} catch (DataException e) {
			e.printStackTrace();
		}
		return entity;
	}

	@Override
	public final int getLevel() {
		return data.getInt("level");
	}

	public final void setAcknowledged(boolean acknowledged) {
		this.acknowledged = acknowledged;
	}

	@Override
	public final String getName() {
		return data.getString("name");
	}

	/**
	 * Writes to the bag directly instead of through setProperty, so no change notification fires;
	 * setType and setSource do the same.
	 */
	public final void setMessage(String msg) {
		data.setString("msg", msg);
	}

	public final String getMessage() {
		return data.getString("msg");
	}

	public final String getSource() {
		return data.getString("src");
	}

	public final String getGameId() {
		return data.getString("gameId");
	}

	public final ArrayList getObjectList() {
		return (ArrayList) data.get("objectList");
	}

	public final JsonArray getObjectBundle() {
		return objectBundle;
	}

	public final boolean isAcknowledged() {
		return acknowledged;
	}

	@Override
	public final String getType() {
		return data.getString("type");
	}

	public final void setType(String type) {
		data.setString("type", type);
	}

	public final void setSource(String src) {
		data.setString("src", src);
	}
}
