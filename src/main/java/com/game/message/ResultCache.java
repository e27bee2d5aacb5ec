/*
 * Holds server results in a static Hashtable keyed by a type string, together with a counter of
 * pending requests. incrementPendingCount raises the counter. Each putResult lowers it, never
 * below zero, and stores the result.
 */
package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;

import java.util.Hashtable;

public final class ResultCache
{
	private static int pendingCount;
	private static Hashtable cache;
	
	static
	{
		if (cache == null)
		{
			cache = new Hashtable();
		}
	}
	
	public static int getPendingCount()
	{
		return pendingCount;
	}

	public static DataObject getResult(final String type)
	{
		return (DataObject) cache.get(type);
	}

	public static void putResult(final String type, final DataObject object)
	{
		pendingCount--;
		// The clamp keeps extra results from pushing the count negative: with a count of 1, two
		// puts leave it at 0, not -1.
		if (pendingCount < 0)
		{
			pendingCount = 0;
		}
		cache.put(type, object);
	}

	public static void resetPendingCount()
	{
		pendingCount = 0;
	}

	public static boolean hasResult(final String type)
	{
		return cache.containsKey(type);
	}

	/**
	 * Reads goods.price[0].finalValue of a cached result.
	 */
	public static int getGoodsPrice(String giftId) throws DataException 
	{
		int vendPrice = 0;
		// This needs a cached entry for giftId whose goods hold a non-empty price array; element 0
		// supplies finalValue.
		DataObject dataObject = (DataObject) cache.get(giftId);
		DataObject goods = dataObject.getObject("goods");
		JsonArray price = goods.getArray("price");
		DataObject displayStyle = price.getObject(0);
		vendPrice = displayStyle.getInt("finalValue");
		return vendPrice;
	}
	
	public static Hashtable getCache()
	{
		return cache;
	}
	
	public static void incrementPendingCount()
	{
		pendingCount++;
	}
}
