package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;
import com.cyvetra.util.Utils;

public final class NpcRequest extends BaseRequest
{
	/**
	 * NPC信息, objectPath
	 * 
	 * @param avatarId
	 * @param npcId
	 * @throws DataException 
	 */
	public static Packet requestObjectPath(String avatarId, String npcId) throws DataException
	{
		DataObject data = new DataObject();
		data.put("destObj", npcId);
		data.put("srcObj", avatarId);
		return buildRequest("", "objectPath", data.toString());
	}

	/**
	 * conversation; sends "{}" unless both talkId and answerId are set.
	 * 
	 * @param avatarId
	 * @param talkId
	 * @param answerId
	 * @throws DataException 
	 */
	public static Packet requestConversation(String avatarId, String talkId, String answerId) throws DataException
	{
		Packet packet = null;
		if (Utils.isNullOrEmpty(talkId) || Utils.isNullOrEmpty(answerId))
		{
			packet = buildRequest(avatarId, "conversation", "{}");
		}
		else
		{
			DataObject data = new DataObject();
			data.put("dialogueNo", talkId);
			data.put("optionNo", answerId);
			packet = buildRequest(avatarId, "conversation", data.toString());
		}
		return packet;
	}
}
