package com.game.login;

import com.cyvetra.engine.core.ParkerGame;

/**
 * The festival event (act-010001, the HUD event button of type 11): opens its panel "gqhd",
 * whose buttons ActivityPanel handles (daily gift, festival items "gqdg", shop).
 */
public final class SpecialActivity
{
	private static SpecialActivity instance;

	private SpecialActivity()
	{
	}

	public static SpecialActivity getInstance()
	{
		if (instance == null)
		{
			instance = new SpecialActivity();
		}
		return instance;
	}

	/**
	 * 打开节日活动面板（gqhd），已打开时不重复打开
	 */
	public static void open()
	{
		if (ParkerGame.findScene("gqhd") == null)
		{
			ParkerGame.showScreen("gqhd", null);
		}
	}
}
