package com.cyvetra.engine.core;

final class GameInputListener extends com.badlogic.gdx.d.a_2
{
	final ParkerGame game;
	
	GameInputListener(ParkerGame parkerGame, int baseSpacing, float scaleSmall, float scaleLarge, float scaleStep, com.badlogic.gdx.d.b listener)
	{
		super(baseSpacing, scaleSmall, scaleLarge, scaleStep, listener);
		game = parkerGame;
	}
	
}
