package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;

public final class BattleRequest extends BaseRequest
{
	/**
	 * revive
	 */
	public static Packet requestRevive(String avatarId)
	{
		return buildRequest(avatarId, "revive", "{}");
	}

	/**
	 * 使用技能, castSpell
	 * 
	 * @param skillId
	 * @param toId
	 * @param avatarId
	 * @throws DataException 
	 */
	public static Packet requestCastSpell(String skillId, String toId, String avatarId) throws DataException
	{
		DataObject data = new DataObject();
		data.put("spellId", skillId);
		data.put("target", toId);
		return buildRequest(avatarId, "castSpell", data.toString());
	}

	/**
	 * robotConfig
	 */
	public static Packet requestRobotConfig(String avatarId)
	{
		return buildRequest(avatarId, "robotConfig", "{}");
	}

	/**
	 * teleRevive
	 */
	public static Packet requestTeleRevive(String avatarId)
	{
		return buildRequest(avatarId, "teleRevive", "{}");
	}

	/**
	 * die: the avatar reports its own death (the server broadcasts "die" to the others)
	 */
	public static Packet deathConfirm(String avatarId)
	{
		return buildRequest(avatarId, "die", "{}");
	}

	/**
	 * getFreeReviveLeft
	 */
	public static Packet requestFreeReviveLeft(String avatarId)
	{
		return buildRequest(avatarId, "getFreeReviveLeft", "{}");
	}
}
