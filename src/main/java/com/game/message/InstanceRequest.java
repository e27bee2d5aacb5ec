/*
 * Builds packets that switch game instance, create teams and instances, and query instance
 * records, counts, mission and final-act info. Most of them put avatarId in the packet's avatar
 * slot. The game-change and create-instance packets leave that slot empty and carry the avatar
 * inside their data. Creating an instance also writes the group into the static
 * MarriageManager.instanceGroupId.
 */
package com.game.message;

import com.game.login.MarriageManager;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.net.Packet;

public final class InstanceRequest extends BaseRequest
{
	public static final Packet requestInstanceChange(int gameId, String avatarId, String userId, String instanceTeamId) throws DataException
	{
		DataObject data = new DataObject();
		data.put("gameId", gameId);
		
		// The avatar and user ids are nested under user, while gameId and instanceId sit at the
		// top level of the data.
		DataObject user = new DataObject();
		user.put("avatarId", avatarId);
		user.put("userId", userId);
		data.put("user", user);
		
		data.put("instanceId", instanceTeamId);
		return buildRequest("", "gameChg", data.toString());
	}

	public static final Packet requestCreateTeam(String avatarId)
	{
		DataObject data = new DataObject();
		return buildRequest(avatarId, "createTeam", data.toString());
	}

	public static final Packet requestInstanceRecord(String avatarId, String instanceId) throws DataException
	{
		DataObject data = new DataObject();
		// The avatarId is sent twice: once in the packet's avatar slot and once as src in the
		// data.
		data.put("src", avatarId);
		data.put("instanceId", instanceId);
		return buildRequest(avatarId, "instanceRecordInfo", data.toString());
	}
	
	/**
	 * createInstance; also remembers the instance group.
	 * 
	 * @param oid
	 * @param instanceId
	 * @param instanceList
	 * @param type
	 * @param avatarId
	 * @throws DataException
	 */
	public static final Packet requestCreateInstance(String oid, String instanceId, String instanceList, String type, String avatarId) throws DataException
	{
		DataObject data = new DataObject();
		data.put("owner", oid);
		data.put("instance", instanceId);
		data.put("group", instanceList);
		data.put("type",type);
		data.put("avatar",avatarId);
		// This is set while the packet is built, before any send, so the stored group changes even
		// if the caller never sends the packet.
		MarriageManager.instanceGroupId = instanceList;
		return buildRequest("", "createInstance", data.toString());
	}

	public static final Packet requestInstanceCount(final String avatarId, final String[] ids) throws DataException
	{

		DataObject searchObject = new DataObject();

		JsonArray idArray = new JsonArray();

		// ids must not be null; an empty array sends an empty instance_groups list.
		for(int i = 0; i < ids.length; i++)
		{
			idArray.add(ids[i]);
		}

		searchObject.put("instance_groups", idArray);
		return buildRequest(avatarId, "getInstanceCount", searchObject.toString());
	}
	
	public static final Packet requestOperate(final String avatarId)
	{
		return buildRequest(avatarId, "operate", "{}");
	}

	/**
	 * getMissionInfo
	 */
	public static final Packet requestMissionInfo(final String avatarId)
	{
		return buildRequest(avatarId, "getMissionInfo", "{}");
	}

	/**
	 * getFinalActInfo
	 */
	public static final Packet requestFinalActInfo(final String avatarId)
	{
		return buildRequest(avatarId, "getFinalActInfo", "{}");
	}
}
