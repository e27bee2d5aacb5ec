/*
 * Builds packets for the friend, stranger, hostile, blacklist and blessing queries, plus the
 * add-friend and add-blacklist actions, all through buildRequest. The list queries send the
 * literal empty object text as data. The two add actions wrap the target id in a one-key object,
 * and their put calls can throw DataException to the caller.
 */
package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;

public final class FriendRequest extends BaseRequest
{
	/**
	 * friends
	 */
	public static Packet requestFriends(String avatarId)
	{
		return buildRequest(avatarId, "friends", "{}");
	}

	/**
	 * strangers
	 */
	public static Packet requestStrangers(String avatarId)
	{
		return buildRequest(avatarId, "strangers", "{}");
	}

	/**
	 * addFriend
	 * 
	 * @param avatarId
	 * @param friendId
	 * @throws DataException 
	 */
	public static Packet requestAddFriend(String avatarId, String friendId) throws DataException
	{
		DataObject dataObject = new DataObject();
		// The target id is sent under key friend, not friendId.
		dataObject.put("friend", friendId);
		return buildRequest(avatarId, "addFriend", dataObject.toString());
	}

	/**
	 * 仇家列表, hostiles
	 */
	public static Packet requestHostiles(String avatarId)
	{
		return buildRequest(avatarId, "hostiles", "{}");
	}

	/**
	 * 添加黑名单, addBlack
	 * 
	 * @param avatarId
	 * @param friendId
	 * @throws DataException 
	 */
	public static Packet requestAddBlack(String avatarId, String friendId) throws DataException
	{
		DataObject dataObject = new DataObject();
		// The same friendId parameter goes under key black here, so one id serves both to add a
		// friend and to blacklist.
		dataObject.put("black", friendId);
		return buildRequest(avatarId, "addBlack", dataObject.toString());
	}

	/**
	 * 黑名单, blackList
	 */
	public static Packet requestBlackList(String avatarId)
	{
		return buildRequest(avatarId, "blackList", "{}");
	}

	/**
	 * getBlessInfo
	 */
	public static Packet requestBlessInfo(String avatarId)
	{
		return buildRequest(avatarId, "getBlessInfo", "{}");
	}

	/**
	 * getBlessRewardInfo
	 */
	public static Packet requestBlessRewardInfo(String avatarId)
	{
		return buildRequest(avatarId, "getBlessRewardInfo", "{}");
	}
}
