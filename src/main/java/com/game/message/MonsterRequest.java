/*
 * Builds the robotSave packet, which wraps a config object, and the listMonsters packet, which
 * sends an optional name filter with all set to true.
 */
package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;
import com.cyvetra.json.JsonArray;

public final class MonsterRequest extends BaseRequest
{
	/**
	 * robotSave
	 * 
	 * @param authPoint
	 * @param config
	 * @throws DataException 
	 */
	public static Packet requestRobotSave(String authPoint, DataObject config) throws DataException
	{
		DataObject data = new DataObject();
		data.put("config", config);
		// authPoint fills the fifth slot, where the other request builders put an avatarId.
		return buildRequest(authPoint, "robotSave", data.toString());
	}

	/**
	 * listMonsters
	 * 
	 * @param avatarId
	 * @param filer
	 *            查找的名字列表
	 */
	public static Packet requestMonsters(final String avatarId, final String[] filer)
	{

		DataObject monsterObject = new DataObject();
		try
		{
			// A null or empty filer sends filter as empty text. For example, {"a","b"} sends
			// filter as the array ["a","b"].
			if(filer != null && filer.length > 0)
			{
				JsonArray filerArray = new JsonArray();
				for(int i = 0; i < filer.length; i++)
				{
					filerArray.add(filer[i]);
				}
				monsterObject.put("filter", filerArray);
			}
			else
			{
				monsterObject.put("filter", "");
			}

			monsterObject.put("all", true);
		}
		catch(final Exception e)
		{
			// A failing put is only logged, and the packet is still built from whatever keys were
			// already set.
			AppLog.logException("", e);
		}
		return buildRequest(avatarId, "listMonsters", monsterObject.toString());
	}
}
