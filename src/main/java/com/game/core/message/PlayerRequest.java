package com.game.core.message;

import com.game.message.BaseRequest;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;

/**
 * Requests about the player's own avatar.
 */
public final class PlayerRequest extends BaseRequest
{
	/**
	 * getAvatarInfo for the given avatar (MarriageManager asks for the player's own after leaving an
	 * instance). getAvatarInfo is the client's one avatar-info query (FriendManager.queryAvatarInfo).
	 *
	 * @param gid avatar id
	 */
	public static Packet queryInfo(String gid)
	{
		DataObject data = new DataObject();
		try
		{
			data.put("avatarId", gid);
		}
		catch (DataException e)
		{
			AppLog.logException(e);
		}
		return buildRequest(gid, "getAvatarInfo", data.toString());
	}
}
