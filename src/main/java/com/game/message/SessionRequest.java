/*
 * Builds the game-change and logout packets, both of which nest a user object in their data.
 */
package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;

public final class SessionRequest extends BaseRequest
{
	/**
	 * gameChg
	 * 
	 * @param gameId
	 * @param userId
	 * @param avatarId
	 * @throws DataException 
	 */
	public static Packet requestGameChange(int gameId, String userId, String avatarId) throws DataException
	{
		DataObject user = new DataObject();
		user.put("userId", userId);
		user.put("avatarId", avatarId);
		
		DataObject _data = new DataObject();
		_data.put("user", user);
		_data.put("gameId", gameId);
		
		// buildSimpleRequest leaves the avatar slot empty, so avatarId travels only inside the
		// user object.
		return buildSimpleRequest("gameChg", _data.toString());
	}

	/**
	 * logout
	 * 
	 * @param userId
	 * @param avatarId
	 * @throws DataException
	 */
	public static Packet requestLogout(String userId, String avatarId) throws DataException
	{
		DataObject user = new DataObject();
		user.put("userId", userId);
		
		DataObject _data = new DataObject();
		_data.put("user", user);

		// For logout, avatarId goes only in the avatar slot, and the user object carries just
		// userId.
		return buildRequest(avatarId, "logout", _data.toString());
	}
}
