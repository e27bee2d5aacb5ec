package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.net.Packet;

public final class ChatRequest extends BaseRequest
{
	/**
	 * 聊天, msg
	 * The game id is the part of the avatar id after the first "-".
	 * 
	 * @param avatarId
	 * @param msg
	 * @param target
	 * @param type
	 * @param jsonarray
	 * @return the packet, or null if the data could not be built
	 */
	public static Packet sendChatMessage(String avatarId, String msg,final String target,final String type, final JsonArray jsonarray)
	{
		Packet packet = null;
		String gameId = avatarId.split("-")[1];
		try
		{
			DataObject _data = new DataObject();
			
			_data.put("itemList",jsonarray);
			_data.put("gameId", gameId);
			_data.put("target",target);
			_data.put("type",type);
			_data.put("msg",msg);
			
			packet = buildSimpleRequest("msg" , _data.toString());
		}
		catch(DataException e)
		{
			e.printStackTrace();
		}
		
		return packet;
	}
	
	/**
	 * 聊天, msg (to a target on a given server)
	 * 
	 * @param avatarId
	 * @param targetSvrId
	 * @param msg
	 * @param target
	 * @param targetName
	 * @param type
	 * @param jsonarray
	 * @return the packet, or null if the data could not be built
	 */
	public static Packet sendTargetedMessage(String avatarId, String targetSvrId, String msg, String target, String targetName, String type, JsonArray jsonarray)
	{
		Packet packet = null;
		
		String gameId = avatarId.split("-")[1];
		try
		{
			DataObject _data = new DataObject();
			
			_data.put("itemList",jsonarray);
			_data.put("gameId", gameId);
			_data.put("targetName",targetName);
			_data.put("target",target);
			_data.put("type",type);
			_data.put("targetSvrId",targetSvrId);
			_data.put("msg",msg);
			
			packet = buildRequest(avatarId, "msg" , _data.toString());
		}
		catch(DataException e)
		{
			e.printStackTrace();
		}
		
		return packet;
	}

	/**
	 * 聊天, bugleChat
	 * 
	 * @param avatarId
	 * @param level
	 * @param msg
	 * @param jsonarray
	 * @param useHorn adds serviceType "horn" when set
	 * @return the packet, or null if the data could not be built
	 */
	public static Packet sendBugleChat(String avatarId, String level, String msg, JsonArray jsonarray, boolean useHorn)
	{
		Packet packet = null;
		try
		{
			DataObject _data = new DataObject();
			_data.put("itemList", jsonarray);
			_data.put("msg", msg);
			if(useHorn)
			{
				_data.put("serviceType", "horn");
			}
			_data.put("level", level);
			packet = buildRequest(avatarId, "bugleChat", _data.toString());
		}
		catch(DataException e)
		{
			e.printStackTrace();
		}

		return packet;
	}
	
	/**
	 * 聊天, sendNearbyMsg
	 * 
	 * @param msg
	 * @param jsonarray
	 * @return the packet, or null if the data could not be built
	 */
	public static Packet sendNearbyMessage(String msg, JsonArray jsonarray)
	{
		Packet packet = null;
		
		try
		{
			DataObject data = new DataObject();
			data.put("itemList", jsonarray);
			data.put("msg", msg);
			packet = buildSimpleRequest("sendNearbyMsg", data.toString());
		}
		catch (DataException e)
		{
			e.printStackTrace();
		}
		return packet;
	}
}
