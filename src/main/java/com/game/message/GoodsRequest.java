/*
 * Builds the getOneGoods packet, which sends the goods id and a src value together in one JSON
 * object.
 */
package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;

public final class GoodsRequest extends BaseRequest
{
	/**
	 * getOneGoods
	 * 
	 * @param avatarId
	 * @param goodsId
	 * @param src
	 * @throws DataException 
	 */
	public static final Packet requestOneGoods(String avatarId, String goodsId, String src) throws DataException
	{
		DataObject data = new DataObject();
		data.put("goodsId", goodsId);
		// src is passed through as given, with no check on its value.
		data.put("src", src);
		return buildRequest(avatarId, "getOneGoods", data.toString());
	}
}
