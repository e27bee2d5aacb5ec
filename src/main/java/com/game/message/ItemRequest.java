/*
 * Builds item packets that list all items of one quality, equip an item, or use one unit of an
 * item on a target.
 */
package com.game.message;

import com.game.core.Strings;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;

public final class ItemRequest extends BaseRequest
{
	/**
	 * getAll
	 * 
	 * @param avatarId
	 * @param quality
	 * @throws DataException 
	 */
	public static Packet requestItemsByQuality(final String avatarId, final int quality) throws DataException
	{
		DataObject data = new DataObject();
		data.put("quality", quality);
		return buildRequest(avatarId, "getAll", data.toString());
	}

	/**
	 * equip
	 * 
	 * @param avatarId
	 * @param itemId
	 * @throws DataException 
	 */
	public static Packet requestEquip(String avatarId, String itemId) throws DataException
	{
		DataObject data = new DataObject();
		data.put("itemId", itemId);
		// Equipping also sets the shared loading flag through Strings before the packet is
		// returned, whether or not the caller sends it.
		Strings.setLoading(true);
		return buildRequest(avatarId, "equip", data.toString());
	}

	/**
	 * useItem
	 * */
	public static Packet requestUseItem(String avatarId, String target, String itemId) throws DataException
	{
		DataObject data = new DataObject();
		data.put("itemId", itemId);
		data.put("target", target);
		// amount is fixed at 1, so each useItem packet asks for a single unit.
		data.put("amount", 1);
		return buildRequest(avatarId, "useItem", data.toString());
	}
}
