/*
 * Builds the getSuperMoney, openPvP, teleporter and sceneObj packets. getSuperMoney goes through
 * buildSimpleRequest with the user id inside its data. The others carry avatarId in the avatar
 * slot.
 */
package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.net.Packet;

public final class TeleportRequest extends BaseRequest
{
	/**
	 * getSuperMoney
	 * 
	 * @param userId
	 * @throws DataException 
	 */
	public static Packet requestSuperMoney(String userId) throws DataException
	{
		DataObject data = new DataObject();
		data.put("userId", userId);

		return buildSimpleRequest("getSuperMoney", data.toString());
	}

	/**
	 * openPvP
	 * 
	 * @param avatarId
	 * @param flag
	 * @throws DataException 
	 */
	public static Packet requestOpenPvP(String avatarId, int flag) throws DataException
	{
		DataObject dataObject = new DataObject();
		// flag is sent as given under pvpStatus, and its value is not checked here.
		dataObject.put("pvpStatus", flag);
		return buildRequest(avatarId, "openPvP", dataObject.toString());
	}

	/**
	 * teleporter
	 * 
	 * @param avatarId
	 * @param wpId
	 * @param sys
	 * @param npcId
	 * @param teleporterId
	 * @throws DataException 
	 */
	public static Packet requestTeleport(String avatarId, String wpId, boolean sys, String npcId, String teleporterId) throws DataException
	{
		DataObject data = new DataObject();
		data.put("wpId", wpId);
		// sys goes out as a JSON boolean and the ids as strings.
		data.put("sys", sys);
		data.put("npcId", npcId);
		data.put("teleporterId", teleporterId);
		return buildRequest(avatarId, "teleporter", data.toString());
	}

	public static Packet buildSceneObjectRequest(String avatarId)
	{
		// This fills the same seven slots that buildRequest(avatarId, "sceneObj", "{}") would, so
		// the resulting body is identical.
		JsonArray _array = new JsonArray();
		_array.add("sceneObj");
		_array.add("");
		_array.add("");
		_array.add("");
		_array.add(avatarId);
		_array.add(0);
		_array.add("{}");
		Packet packet = new Packet();
		packet.setBody(_array.toString());
		return packet;
	}
}
