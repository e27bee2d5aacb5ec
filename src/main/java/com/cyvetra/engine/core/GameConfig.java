/*
 * Mutable static settings shared across the engine: directory paths, gesture detector tuning, font
 * sizes and flags. MainActivity fills in the save and log directories from gameFolder. ParkerGame
 * raises the three working font sizes when the screen is at least 1100 pixels wide, and the four
 * gesture values feed GameInputListener.
 */
package com.cyvetra.engine.core;

public final class GameConfig
{
	public static String atlasFile;
	public static String assetDirectory;
	public static String cacheDirectory;
	public static String saveDirectory = null;
	public static String logDirectory;
	
	public static int baseSpacing = 20;
	
	public static float scaleSmall = 0.4f;
	public static float scaleLarge = 1.5f;
	public static float scaleStep = 0.15f;
	
	
	public static int maxItems = 50;
	
	public static int margin = 20;
		
	public static int fontSizeSmall = 16;
	public static int fontSizeMedium = 18;
	public static int fontSizeLarge = 20;
	public static int fontSizeXLarge = 22;
	public static int fontSizeHuge = 24;
	public static int fontSizeMax = 26;
	
	public static int defaultFontSize = fontSizeSmall;
	public static int mediumFontSize = fontSizeMedium;
	public static int largeFontSize = fontSizeLarge;

	public static int textFontSize = defaultFontSize;
	
	public static boolean showFps = false;
	
	public static String pendingMessage = "";

	//save dir default
	public static String gameFolder= ".xianchendao";
	
    //判断SD卡是否被挂载
	public static boolean sdCardAvailable = true;
}
