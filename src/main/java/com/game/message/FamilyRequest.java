/*
 * Builds family packets through buildRequest, each tagged with the caller's avatarId. The info
 * lookup and the application carry a familyId in a JSON object, and the other requests send empty
 * data.
 */
package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;
import com.cyvetra.util.Utils;

public final class FamilyRequest extends BaseRequest
{
	/**
	 * getFamilyApplied
	 */
	public static Packet requestFamilyApplied(String avatarId)
	{
		// No value is needed beyond the avatar, so the data slot gets the literal empty object
		// text.
		return buildRequest(avatarId, "getFamilyApplied", "{}");
	}

	/**
	 * getFamilyInfo
	 * 
	 * @param avatarId
	 * @param familyId
	 * @throws DataException 
	 */
	public static Packet requestFamilyInfo(String avatarId, final String familyId) throws DataException
	{
		DataObject dataObject = new DataObject();
		dataObject.put("familyId", familyId);
		return buildRequest(avatarId, "getFamilyInfo", dataObject.toString());
	}

	/**
	 * levelUpFamily
	 */
	public static Packet requestLevelUp(String avatarId)
	{
		return buildRequest(avatarId, "levelUpFamily", "{}");
	}

	/**
	 * applyFamily
	 * 
	 * @param avatarId
	 * @param familyId
	 * @throws DataException 
	 */
	public static Packet requestApplyFamily(String avatarId, String familyId) throws DataException
	{
		// A DataException from put goes to the caller and is not caught here, so no packet comes
		// back.
		DataObject dataObject = new DataObject();
		dataObject.put("familyId", familyId);
		String messageToFamily = null;
		if(!Utils.isNullOrEmpty(messageToFamily))
		{
			dataObject.put("message", messageToFamily);
		}

		return buildRequest(avatarId, "applyFamily", dataObject.toString());
	}
}
