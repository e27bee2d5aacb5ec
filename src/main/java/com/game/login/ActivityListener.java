package com.game.login;

/**
 * Implemented by the managers that take part in the game screen. Its one table
 * names the parts of the game screen that stay when the map changes
 * (GameUtils.resetGameState); the HUD parts of RiskSceneController, names assumed.
 */
public interface ActivityListener {
	String[] ignoredItems = { "headPanel", "actionBar", "taskPanel", "chatPanel", "messageBar", "noticeBar", "riskButtons" };
}
