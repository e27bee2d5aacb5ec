/*
 * Holds one quality property's id, worth and value, all set once by the constructor; only id and
 * value have getters.
 */
package com.game.item;

/**
 *
 * 品质属性描述结构
 *
 */
public final class QualityEntry
{
	private int id;				// 品质属性ID
	private int worth;
	private int value;			// 品质属性数值
	
	public QualityEntry(int id, int worth, int value) {
		this.id = id;
		this.worth = worth;
		this.value = value;
		return;
	}
	
	public final int getId()
	{
		return id;
	}
	
	public final int getValue()
	{
		return value;
	}
}
