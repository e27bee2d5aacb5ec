/*
 * Callback that ShakeDetector calls on each sample scoring as a shake.
 */
package com.game.util;

/**
 * 晃动事件监听
 */
public abstract interface ShakeListener
{
	public abstract void onShake();
}
