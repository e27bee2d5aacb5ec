/*
 * Builds packets for the daily sign-in info, a gift charge lookup keyed by giftId, and the gift
 * charge consumption info; only the charge lookup carries data.
 */
package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;

public final class GiftRequest extends BaseRequest
{
	/**
	 * getSignInfo,获得每日签到信息
	 */
	public static Packet requestSignInfo(String avatarId)
	{
		return buildRequest(avatarId, "getSignInfo", "{}");
	}

	/**
	 * getGiftCharge
	 * 
	 * @param avatarId
	 * @param giftId
	 * @throws DataException 
	 */
	public static Packet requestGiftCharge(String avatarId, String giftId) throws DataException
	{
		DataObject data = new DataObject();

		// A DataException from put reaches the caller, and then no packet is built.
		data.put("giftId", giftId);
		return buildRequest(avatarId, "getGiftCharge", data.toString());
	}

	/**
	 * giftChargeConsumeInfo
	 */
	public static Packet requestGiftChargeConsume(String avatarId)
	{
		return buildRequest(avatarId, "giftChargeConsumeInfo", "{}");
	}
}
