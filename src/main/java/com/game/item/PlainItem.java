/*
 * An inventory item that adds nothing beyond BagItem's parsing.
 */
package com.game.item;

import com.cyvetra.json.DataObject;

/**
 *
 * 一般物品，未分类的
 *
 */
public final class PlainItem extends BagItem
{
	public PlainItem(DataObject item, String ctag) {
		super(item, ctag);
	}
}
