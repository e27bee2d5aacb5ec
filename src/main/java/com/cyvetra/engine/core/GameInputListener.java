/*
 * Thin GestureDetector subclass that hands its four tuning values and listener to the parent
 * constructor and keeps the game.
 */
package com.cyvetra.engine.core;

final class GameInputListener extends com.badlogic.gdx.input.GestureDetector
{
	final ParkerGame game;
	
	GameInputListener(ParkerGame parkerGame, int baseSpacing, float scaleSmall, float scaleLarge, float scaleStep, com.badlogic.gdx.input.GestureDetector.GestureListener listener)
	{
		super(baseSpacing, scaleSmall, scaleLarge, scaleStep, listener);
		game = parkerGame;
	}
	
}
