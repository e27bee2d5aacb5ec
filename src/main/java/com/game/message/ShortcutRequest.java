/*
 * Builds packets that add or delete a shortcut button. Both set the shared loading flag through
 * Strings before returning the packet.
 */
package com.game.message;

import com.game.core.Strings;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;

public final class ShortcutRequest extends BaseRequest
{
	/**
	 * delShortcut
	 * 
	 * @param avatarId
	 * @param button
	 * @throws DataException 
	 */
	public static Packet requestDelShortcut(String avatarId, String button) throws DataException
	{
		DataObject data = new DataObject();
		data.put("button", button);
		Strings.setLoading(true);
		return buildRequest(avatarId, "delShortcut", data.toString());
	}

	/**
	 * addShortcut
	 * 
	 * @param avatarId
	 * @param targetId
	 * @param type
	 * @param index
	 * @param button
	 * @throws DataException 
	 */
	public static Packet requestAddShortcut(String avatarId, String targetId, String type, int index, String button) throws DataException
	{
		DataObject dataObject = new DataObject();
		dataObject.put("targetId", targetId);
		dataObject.put("type", type);
		// index is sent as a number and the other fields as strings.
		dataObject.put("index", index);
		dataObject.put("button", button);

		// The fields are nested under a shortcut key, unlike delShortcut, which sends button at
		// the top level.
		DataObject cmd = new DataObject();
		cmd.put("shortcut", dataObject);
		Strings.setLoading(true);
		return buildRequest(avatarId, "addShortcut", cmd.toString());
	}
}
