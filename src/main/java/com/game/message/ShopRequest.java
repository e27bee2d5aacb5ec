package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;
import com.cyvetra.util.Utils;

public final class ShopRequest extends BaseRequest
{
	/**
	 * buyGoods
	 * 
	 * @param count
	 * @param goodsId
	 * @param target
	 * @param shopId
	 * @param itemId
	 * @param giftId only sent when not empty
	 * @throws DataException 
	 */
	public static Packet requestBuyGoods(int count, String goodsId, String target, String shopId, String itemId, String giftId) throws DataException
	{
		DataObject data = new DataObject();
		data.put("amount", count);
		data.put("goodsId", goodsId);
		data.put("target", target);
		data.put("shopId", shopId);
		data.put("itemId",itemId);

		if (!Utils.isNullOrEmpty(giftId))
		{
			data.put("giftId", giftId);
		}
		return buildSimpleRequest("buyGoods", data.toString());
	}

	/**
	 * shopInfoAll
	 * 
	 * @param avatarId
	 * @param shopId
	 * @param userId
	 * @throws DataException 
	 */
	public static Packet requestShopInfo(String avatarId, String shopId, String userId) throws DataException
	{
		DataObject data = new DataObject();
		data.put("avatarId", avatarId);
		data.put("shopId", shopId);
		data.put("userId", userId);	
		return buildSimpleRequest("shopInfoAll", data.toString());
	}
}
