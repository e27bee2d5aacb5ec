/*
 * Static helpers for the game client: geometry and random numbers, calendar arithmetic, money,
 * quality and level text built from localized strings, widget setters, dialogs, device id lookup
 * and session teardown. Many helpers read shared static state: the main player in
 * PlayerUnit.mainPlayer, the map scene in MapScene.instance, and the lookup arrays in
 * PacketHandler. The goods price helpers answer from ResultCache when it has an entry; otherwise
 * they send a request packet and return 0 for that call. logout runs resetGameState before
 * clearing MapScene.instance and the main player, then resets the managers and closes the
 * connection.
 */
package com.game.util;

import android.content.Context;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.login.ActivityListener;
import com.game.login.ActivityPanel;
import com.game.login.CooldownArc;
import com.game.login.FamilyManager;
import com.game.login.FriendManager;
import com.game.login.LoginController;
import com.game.login.MailManager;
import com.game.login.MarriageManager;
import com.game.login.Navigator;
import com.game.login.RiskSceneController;
import com.game.login.SpellBar;
import com.game.login.TaskManager;
import com.game.actor.ActorManager;
import com.game.actor.BaseUnit;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.actor.Actor;
import com.game.config.GearManager;
import com.game.data.DataRegistry;
import com.game.message.GoodsRequest;
import com.game.message.NpcRequest;
import com.game.message.ResultCache;
import com.game.message.SessionRequest;
import com.game.message.TeleportRequest;
import com.game.music.BgmPlayer;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.net.Packet;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.TemplateCatalog;
import com.cyvetra.engine.scene.SceneMap;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.Screen;
import com.cyvetra.engine.widget.TextElement;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;
import com.cyvetra.text.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public final class GameUtils {
	
	/**
	 * Shared generator behind randomInt.
	 */
	private static Random random = new Random();
	
	public static double distance(float x0 ,  float y0, float x1, float y1) {
		float x = x1- x0;
		float y = y1 - y0;
		return Math.sqrt(x*x+y*y);
	}
	
	/**
	 * Returns a value in [min, max), so min 3 and max 7 gives 3 to 6. max must exceed min, since
	 * nextInt throws for a bound that is not positive.
	 */
	public static int randomInt(int min , int max) {
		return random.nextInt(max -min) + min;
	}
	
	public static int getFirstWeekday(Calendar c) {
		// This moves the caller's calendar to day 1 of its month. The result runs from
		// Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.get(Calendar.DAY_OF_WEEK);
	}
	
	public static int getLastWeekOfMonth(int year, int month) {
		Calendar localCalendar = Calendar.getInstance();
		// Fields 1, 5, 2 and 4 are Calendar.YEAR, DAY_OF_MONTH, MONTH and WEEK_OF_MONTH. month is
		// 0-based. The result is the week-of-month of the month's last day.
		localCalendar.set(1, year);
		localCalendar.set(5, 1); // from the 1st: a later day would roll past a shorter month
		localCalendar.set(2, month);
		// This is the number of days in the chosen month, for example 29 for month 1 of a leap
		// year.
		int i = localCalendar.getActualMaximum(5);
		localCalendar.set(5, i);
		return localCalendar.get(4);
	}
	
	// 0: not enough money, 1: enough normal money, 2: enough bound money
	public static int getMoneyLevel(boolean bound, int needMoney) {
		int r = 0;
		if (PlayerUnit.mainPlayer != null) {
			int copper = PlayerUnit.mainPlayer.getMoney();
			int bcopper = PlayerUnit.mainPlayer.getBoundMoney();
			// With bound true, normal money is checked first. So 2 is returned only when normal
			// money is short but bound money covers the cost. Without a main player the result
			// stays 0.
			if (bound) {
				if (copper >= needMoney) {
					r = 1;
				} else if (bcopper >= needMoney) {
					r = 2;
				}
			} else {
				if (copper >= needMoney) {
					r = 1;
				}
			}
		}
		return r;
	}
	
	public static int checkMoneyAndNotify(boolean paybind, int needMoney, String targetTag){
		// Level 0 opens the no-money dialog. Levels 1 and 2 set CooldownArc.alertMode to 1 and
		// open a confirm dialog. The amount and targetTag are filled into STR_BOUND_NOTICE for
		// level 1 and into STR_UNBOUND_NOTICE for level 2. The buttons map by position to the
		// action keys "qrzf" and "cancel". The level is returned so the caller can act on it.
		int res = getMoneyLevel(paybind, needMoney);
		switch (res) {
		case 0:
			showNoMoneyDialog();
			break;
		case 1:{
			CooldownArc.alertMode = 1;
			String tmpBoundMess = Strings.get("STR_BOUND_NOTICE");
			tmpBoundMess = String.format(tmpBoundMess, Integer.toString(needMoney), targetTag);
			Strings.showDialog(Strings.get(""), 
					tmpBoundMess, 
					new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") }, 
					new String[] { "qrzf", "cancel"});
			break;
		}
		case 2:{
			CooldownArc.alertMode = 1;
			String tmpNormalMess = Strings.get("STR_UNBOUND_NOTICE");
			tmpNormalMess = String.format(tmpNormalMess, Integer.toString(needMoney), targetTag);
			Strings.showDialog(Strings.get(""), 
					tmpNormalMess, 
					new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") }, 
					new String[] { "qrzf", "cancel"});
			break;
		}
		}
		return res;
	}
	
	public static Point projectPoint(int currentX, int currentY, int targetX, int targetY, int rangeX, int rangeY){
        // Extends the ray from current through target to the edge x = 0 or x = rangeX, or to y = 0
        // or y = rangeY when the move is vertical. It returns null when both points are equal. The
        // projected y is not clamped to [0, rangeY].
        Point tmpRet = null;
        float w = targetX - currentX;
        float h = targetY - currentY;
        int curX = currentX;
        int curY = currentY;
        if (w != 0 || h != 0) {
            if (w == 0){
                if (h > 0){
                    tmpRet = new Point(curX, rangeY);
                }else{
                    tmpRet = new Point(curX, 0);
                }
            }else if (w > 0){
                // For example, current (10,10), target (20,15) and rangeX 100 give w = 10 and h =
                // 5. Then y = 5 * 90 / 10 + 10 = 55, which is rounded by the +0.5, giving
                // (100,55).
                tmpRet = new Point(rangeX, (int)(0.5f + (h * ((float) rangeX - currentX) / w + curY)));
            }else{
                tmpRet = new Point(0, (int)(0.5f + (h * (0f - currentX) / w + curY)));
            }
        }
        return tmpRet;
    }
	
	public static SceneMap getCurrentScene() {
		// Null while no map scene exists.
		return MapScene.instance == null ? null : MapScene.instance.getBoard();
	}
	
	public static String formatMoney(int money) {
		StringBuffer sb = new StringBuffer();
		if (money <= 0) {
			sb.append(new StringBuilder(String.valueOf(0)).append(Strings.get("STR_COPPER")));
		} else {
            // Here 100 copper make a silver and 10000 make a gold. For example, 1234567 gives 123
            // gold, 45 silver and 67 copper. A zero part is left out, so 20000 prints only "2"
            // with the gold label.
            int n = ((int) money) % 100;
            int n2 = ((int) money) / 100 % 100;
            int n3 = ((int) money) / 10000;
            if (n3 > 0) {
            	sb.append(new StringBuilder(String.valueOf(n3)).append(Strings.get("STR_GOLD")));
            }
            if (n2 > 0) {
            	sb.append(new StringBuilder(String.valueOf(n2)).append(Strings.get("STR_SILVER")));
            }
            if (n > 0 || (n == 0 && n3 == 0 && n2 == 0)) {
            	sb.append(new StringBuilder(String.valueOf(n)).append(Strings.get("STR_COPPER")));
            }
		}
        return sb.toString();
	}
	
	public static final String pickTextByValue(int value, int max, String tag1, String tag2) {
		// tag1 and tag2 are format strings. A value equal to max still uses tag1.
		if (value > max) {
			return formatString(tag2, Integer.toString(value));
		} else {
			return formatString(tag1, Integer.toString(value));
		}
	}
	
	public static final String formatCoinText(final int coinvalue, boolean needSubTag){
		final StringBuffer stringBuffer = new StringBuffer();
	    // For example, 12345 gives "1", "23" and "45". Each part is always written, even when
	    // zero, and is followed by an img tag that names its coin image and a file under the cache
	    // directory.
	    final String tmpGoldNumber = Integer.toString(coinvalue / 10000);
	    final String tmpSilverNumber = Integer.toString(coinvalue / 100 % 100);
	    final String tmpCopperNumber = Integer.toString(coinvalue % 100);
	    final String goldTag = needSubTag 
	    		? formatString("%s", tmpGoldNumber) 
	    		: formatString("%s", tmpGoldNumber);
	    stringBuffer.append(goldTag.concat("<img src=\"" + "ui_coin_0," + GameConfig.cacheDirectory.concat(PacketHandler.gamePageNames[1]) + "\"/>"));
	    final String silverTag = needSubTag 
	    		? formatString("%s", tmpSilverNumber) 
	    		: formatString("%s", tmpSilverNumber);
	    stringBuffer.append(silverTag.concat("<img src=\"" + "ui_coin_1," + GameConfig.cacheDirectory.concat(PacketHandler.gamePageNames[1]) + "\"/>"));
	    final String copperTag = needSubTag 
	    		? formatString("%s", tmpCopperNumber) 
	    		: formatString("%s", tmpCopperNumber);
	    stringBuffer.append(copperTag.concat("<img src=\"" + "ui_coin_2," + GameConfig.cacheDirectory.concat(PacketHandler.gamePageNames[1]) + "\"/>"));
	    return stringBuffer.toString();
	}
	
	public static String formatDate(long time) {
		// Uses the default time zone.
		java.text.DateFormat format1 = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(time);
		return format1.format(date);
	}
	
	public static String getQualityChar(int quality) {
		String qc = null;
		// Quality 2 maps to the first "|"-separated entry of STR_COMMON_QUALITY, and quality 3 to
		// the second. Out of range, the error is logged and "" is returned.
		int index = quality - 2;
		String[] qualityChars = getQualitySymbols();
		if (index < 0 || index >= qualityChars.length) {
			AppLog.error("GameUtils", "");
			qc = "";
		} else {
			qc = qualityChars[index];
		}
		return qc;
	}
	
	public static String getLevelName(int quality) {
		String ln = null;
		// The same index also selects PacketHandler.levelTags, so that array must be at least as
		// long as the symbol list.
		int index = quality - 2;
		String[] qualityChars = getQualitySymbols();
		if (index < 0 || index >= qualityChars.length) {
			AppLog.error("GameUtils", "");
			ln = "";
		} else {
			ln = buildXmlTag(qualityChars[index], PacketHandler.levelTags[index]);
		}
		return ln;
	}
	
	private static String[] getQualitySymbols() {
		// The localized string is split again on every call.
		return Strings.get("STR_COMMON_QUALITY").split("\\|");
	}
	
	public static String formatDateTime(long time) {
		java.text.DateFormat format1 = new java.text.SimpleDateFormat("");
		Date date = new Date(time);
		return format1.format(date);
	}
	
	// Device id, falling back to the WLAN MAC address and then to a stored random UUID
	public static String getDeviceId(Context ctx) {
		String uuid = null;
		TelephonyManager phoneInfo = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony device id comes first. Next is the WLAN MAC address with its colons
		// removed. Last is a UUID kept under "uuid" in DefaultConfig.
		uuid = phoneInfo.getDeviceId();
		if (!TextUtils.isEmpty(uuid)) {
			return uuid;
		}
		if (TextUtils.isEmpty(uuid)) {
			final WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			if (wifiMgr != null) {
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
					uuid = wifiInfo.getMacAddress().replaceAll(":", "");
					return uuid;
				}
			}
		}
		if (TextUtils.isEmpty(uuid)) {
			ConfigStore.getInstance();
			Preferences c = ConfigStore.getConfig("DefaultConfig");
			if (c != null) {
				uuid = c.getString("uuid", "");
				if (Utils.isNullOrEmpty(uuid) == false) {
					return uuid;
				}
			}
			// The new UUID has its dashes removed and is stored, so later calls return the same
			// value from the preferences.
			uuid = UUID.randomUUID().toString().replaceAll("-", "");
			ConfigStore.getInstance().setValue("DefaultConfig", "uuid", uuid);
		}
		return uuid;
	}
	
	public static final String formatString(String src, String text){
	    // src must hold exactly one specifier that takes a string. A second specifier makes
	    // String.format throw MissingFormatArgumentException.
	    return String.format(src, text);
	}
	
	public static final String buildXmlTag(String text, String tag) {
		// Returns "" when text or tag is empty. Otherwise StringUtils.buildXmlElement gets the
		// text, the element name "sp" and the pair "ct" and tag.
		return !Utils.isNullOrEmpty(text) && !Utils.isNullOrEmpty(tag) ? StringUtils.buildXmlElement(text, "sp", new String[] { "ct", tag }) : "";
	}
	
	public static String clampNumber(String label, String digit, int minValue, int maxValue) {
		// Appends a typed digit to the current number and clamps the result into [minValue,
		// maxValue]. For example, label "12", digit "5" and max 100 give "125", which is clamped
		// to "100". With an empty label, digit "0" returns null, so no leading zero starts the
		// number. Non-numeric text, or a number past the int range, makes parseInt throw
		// NumberFormatException.
		String tmpResult = null;
		final int intDigit = Integer.parseInt(digit);
		if (isEmptyString(label)) {
			if (intDigit == 0) {
				return tmpResult;
			} else {
				tmpResult = Integer.toString(intDigit);
			}
		} else {
			tmpResult = label.concat(digit);
		}
		if (tmpResult != null) {
			int tmpDesValue = Integer.parseInt(tmpResult);
			if (tmpDesValue > maxValue) {
				tmpDesValue = maxValue;
			}
			tmpDesValue = (tmpDesValue < minValue) ? minValue : tmpDesValue;
			tmpResult = Integer.toString(tmpDesValue);
		}
		return tmpResult;
	}
	
	public static boolean isEmptyString(String s) {
		return (s == null || s.length() == 0);
	}
	
	public static String getClassShortName(String value, boolean twoChars){
        // True only for the first class key, where it selects characters 2 and 3 instead of 0 and
        // 1.
        boolean namePart = false;
        
        String shortName = "";
        // An empty value gives STR_BX, and an unknown key gives "". With twoChars true, the full
        // localized name is kept. Otherwise a name shorter than two characters becomes "", and the
        // first class's name must then have at least four characters.
        if(isEmptyString(value)){
        	shortName = Strings.get("STR_BX");
        }else{
            if(value.equals(PacketHandler.classKeys[0])){
                shortName = Strings.get("STR_TIANLONG");
                namePart = true;
            }else if(value.equals(PacketHandler.classKeys[1])){
                shortName = Strings.get("STR_JIUZHOU");
                namePart = false;
            }else if(value.equals(PacketHandler.classKeys[2])){
                shortName = Strings.get("STR_YAOCHI");
                namePart = false;
            }else{
                shortName = "";
                namePart = false;
            }
            if(!twoChars){
            	if(shortName.length()>=2){
	                if(namePart){
	                	shortName = shortName.substring(2, 4);
	                }else{
	                	shortName = shortName.substring(0, 2);
	                }
            	}else{
            		shortName = "";
            	}
            }
        }
        return shortName;
    }
	
	// Splits the way from pt1 to pt2 into steps of length 10; the last step holds the remainder
	public static List buildPointPath(Point pt1, Point pt2) {
		List pt_list = new ArrayList();
		// The distance is truncated to an int, and the step count is len / 10 rounded up. The list
		// holds relative offsets, not positions. For example, (0,0) to (25,0) gives len 25, mod 5
		// and three steps: (10,0), (10,0) and (5,0).
		int len = (int) distance(pt2.x, pt2.y, pt1.x, pt1.y);
		if (len == 0) {
			return pt_list; // no way to go
		}
		int mod = len % 10;
		int lt = 0;
		if (mod == 0) {
			lt = len / 10;
		} else {
			lt = len / 10 + 1;
		}
		
		// Integer division truncates each full step toward zero. So on a diagonal the steps can
		// add up to less than the whole way.
		int x_l = 10 * (pt2.x - pt1.x) / len;
		int y_l = 10 * (pt2.y - pt1.y) / len;
		for (int i = 0; i < lt; i++) {
			if (mod == 0) {
				pt_list.add(new Point(x_l, y_l));
			} else {
				if (i < lt - 1) {
					pt_list.add(new Point(x_l, y_l));
				} else {
					pt_list.add(new Point((pt2.x - pt1.x) * mod / len, (pt2.y - pt1.y) * mod / len));
				}
			}
		}
		
		return pt_list;
	}
	
	public static final short calcAngle(long angle, long limit, long max)
	  {
	    // Maps angle linearly from [limit, max] onto 0 to 360. For example, limit 0, max 200 and
	    // angle 50 give 90. When max is not above limit, the result is 0. The result is cast to
	    // short.
	    return (short)(max - limit > 0L ? (int)((angle - limit) * 360L / (max - limit)) : 0);
	  }
	
	public static String formatLevelText(String label, int value){
	    // Level value 2 uses levelTags[0]. Any value out of range falls back to that same tag.
	    int index = value - 2;
	    String levelTag = "";
	    if(index >= 0 && index < PacketHandler.levelTags.length){
	        levelTag = buildXmlTag(label, PacketHandler.levelTags[index]);
	    }else{
	    	levelTag = buildXmlTag(label, PacketHandler.levelTags[0]);
	    }
	    return levelTag;
	}
	
	public static void appendText(String word, StringBuffer sbuff){
	    sbuff.append(word).append("").toString();
	}
	
	public static void showErrorCode(int code, String module){
	    if (code != 0){
	        // Server codes are negated before the lookup, so code -5 looks up message 5. Code 0
	        // shows nothing. module becomes the dialog title.
	        String sError = GearManager.getInstance().getErrorMessage(-code, (DataObject)null);
	        showAdfError(module, sError);
	    }
	  }
	
	public static final void setLabelInt(Widget cur, String s, int value){
	    // Sets the color, not the text, of the named label. cur must not be null.
	    TextLabel txtLbl = (TextLabel)cur.findByName(s);
	    if (txtLbl != null) {
	      txtLbl.setColor(value);
	    }
	  }
	
	public static final void setLabelText(Widget cur, String s, String text){
	    // Any null argument skips the update.
	    if ((cur != null) && (s != null) && (text != null))
	    {
	      TextLabel txtLbl = (TextLabel)cur.findByName(s);
	      if (txtLbl != null) {
	        txtLbl.setText(text);
	      }
	    }
	  }
	
	public static void setWidgetVisible(Widget widget, boolean visible) {
		if(widget !=null){
	        widget.setVisible(visible);
	    }
	}
	
	public static void logout(boolean bLogout, boolean login, int stage) {
		// Last info is sent first, while the connection is still open.
		LoginController.getInstance().sendLastInfo();
		Screen currScreen = UiLoader.getCurrentScreen();
		// The logout packet is sent only from a screen named "risk" or named as the empty string,
		// with bLogout set and a main player present. A DataException while building it is
		// ignored.
		boolean riskStage = currScreen != null
				&& ("".equals(currScreen.name) || "risk"
						.equals(currScreen.name));
		if (bLogout && PlayerUnit.mainPlayer != null && riskStage) {
			try {
				ConnectionManager.getInstance().sendPacket(
						SessionRequest.requestLogout(PlayerUnit.mainPlayer.getText("userId"),
								PlayerUnit.mainPlayer.getGId()));
			} catch (DataException e1) {
			}
		}
		SpellBar.getInstance().reset();
		// With login set, the login pages are loaded, but only when leaving the risk stage, and
		// the main menu is entered. Otherwise the controller only gets the stage change.
		if (login) {
			if (riskStage) {
				LoginController.getInstance();
				LoginController.loadPage(PacketHandler.pageNames[0],
						PacketHandler.pageNames[1]);
				LoginController.getInstance().startQueueTask();
			}
			LoginController.getInstance().enterMainMenu(null);
		} else {
			LoginController.getInstance().onStageChanged(stage);
		}
		// The scene is destroyed here while MapScene.instance is still set. This call does nothing
		// once the field has been set to null below.
		resetGameState(true);
		if (MapScene.instance != null) {
			MapScene.instance.releaseEffects();
			MapScene.instance = null;
		}
		if (PlayerUnit.mainPlayer != null) {
			PlayerUnit.mainPlayer.dispose();
			PlayerUnit.mainPlayer = null;
		}
		ParkerGame.getInstance().getStage().clearStack();
		RiskSceneController.getInstance().clearRiskState();
		FriendManager.getInstance().reset();
		TaskManager.getInstance().clearAll();
		DataRegistry.getInstance().clearAll();
		ActivityPanel.getInstance().reset();
		FamilyManager.getInstance().clearFamilyData();
		MailManager.getInstance().unregisterTimer();
		Navigator.getInstance().clearHistory();
		// Managers are reset before the disconnect.
		ConnectionManager.getInstance().disconnect();
		BgmPlayer.getInstance().stop();
		RiskSceneController.getInstance().refreshAkAnim();
		Navigator.getInstance().clearRecentMessages();
		MarriageManager.getInstance().resetEvilDoor();
	}
	
	public static void resetGameState(boolean closen){
	    // Does nothing without a map scene. The destroy call holds the scene's lock. The ignored
	    // items are removed from the risk main view, and with closen a further removeItems call
	    // passes null. Garbage collection is then requested.
	    if (MapScene.instance != null){
	      synchronized (MapScene.instance){
	        MapScene.instance.destroy();
	      }
	      Screen riskScreen = RiskSceneController.getInstance().getMainView();
	      if (riskScreen != null){
	    	  riskScreen.removeItems(ActivityListener.ignoredItems, false);
	      }
	      if ((closen) && (riskScreen != null)){
	    	  riskScreen.removeItems(null, false);
	      }
	      System.gc();
	    } 
	}
	
	public static boolean removeActorById(String id) {
		boolean res = false;
		if (!Utils.isNullOrEmpty(id)) {
			// The scene board and MapScene.instance must both exist once an actor is found.
			// getCurrentScene returns null otherwise. Removing a player unit also refreshes the
			// nearby groups. The result is true only when an actor was removed.
			Actor tmpActor = ActorManager.getInstance().findById(id);
			if (tmpActor != null) {
				if (tmpActor instanceof BaseUnit) {
					((BaseUnit) tmpActor).clearCaches();
				}
				getCurrentScene().removeActor(
						tmpActor.getNode());
				MapScene.instance.removeActor(tmpActor);
				if (tmpActor instanceof PlayerUnit){
					TaskManager.getInstance().refreshNearbyGroups(true);
				}
				res = true;
			}
		}
		return res;
	}
	
	public static boolean containsString(String value, String[] array){
		boolean res = false;
		// Linear search with equals. A null value or a null array gives false.
		if(value != null && array != null){
			for(int i = 0; i < array.length; i++){
				if(value.equals(array[i])){
					res = true;
					break;
				}
			}
		}
		return res;
	}
	
	public static float angleDegrees(float x1, float y1, float x2, float y2) {
		// Returns the angle of (x1,y1) seen from (x2,y2), in degrees and with its sign flipped.
		// For example, (0,1) from (0,0) gives atan2 = 90 and a result of -90.
		return -MathUtils.atan2(y1 - y2, x1 - x2) * 180.0F / 3.1415927F;
	}
	
	public static final int getLevelColorValue(int value){
	    int colorValue = 0;
	    int index = value - 2;
	    // Values below 2 clamp to index 0. There is no upper clamp, so value must stay below
	    // levelColors.length + 2.
	    colorValue = PacketHandler.levelColors[(index < 0 ? 0 : index)];
	    return colorValue;
	}
	
	public static String formatTime(long time) {
		java.text.DateFormat format1 = new java.text.SimpleDateFormat("HH:mm");
		Date date = new Date(time);
		return format1.format(date);
	}
	
	 public static final Color getLevelColor(int value){
		 	value = value - 2;
		    // Takes color as 0xRRGGBB with alpha set to 1. Red is shifted without a mask, so the
		    // top byte must be zero. For example, 0xFF8000 becomes (1, about 0.502, 0).
		    int color = PacketHandler.levelColors[(value < 0 ? 0 : value)];
		    return new Color((color >> 16) / 255F, (color >> 8 &  0xff) / 255F, (color & 0xff) / 255F, 1f);
	  }
	
	public static final String formatDuration(int value){
	    // Seconds become [h:]mm:ss, with hours unpadded and negatives treated as 0. For example,
	    // 3725 gives "1:02:05" and 65 gives "01:05".
	    if (value < 0) {
	        value = 0;
	    }
	    int h = value / 3600;
	    int m = value / 60;
	    m %= 60;
	    int s = value % 60;
	    StringBuffer tmp = new StringBuffer();
	    if (h > 0){
	    	tmp.append(h);
	    	tmp.append(':');
	    }
	    if (m < 10){
	    	tmp.append(0);
	    }
	    tmp.append(m);
	    tmp.append(':');
	    if (s < 10){
	    	tmp.append(0);
	    }
	    tmp.append(s);
	    return tmp.toString();
	}
	
	public static String getFamilyTitle(int officialRank){
	    String familyRank = null;
	    // Ranks are 1-based into the "|"-separated STR_FAMILY_TITLE. A rank of zero or below gives
	    // "". A rank above the number of titles gives null.
	    if(officialRank <= 0){
	        familyRank = "";
	    }else{
	        String tmpRanks = Strings.get("STR_FAMILY_TITLE");
	        String[] familyRanks = tmpRanks.split("\\|");
	        if(officialRank > familyRanks.length){
	            familyRank = null;
	        }else{
	        	familyRank = familyRanks[officialRank-1];
	        }
	    }
	    return familyRank;
	}
	
	public static String toAnimFileName(String fileName) {
	    String name = null;
	    // A null or empty name gives null. Otherwise ".anmt" is added unless the name already ends
	    // with it.
	    if (Utils.isNullOrEmpty(fileName)) {
	    	name = null;
	    } else {
	      if (!fileName.endsWith(".anmt")) {
	          name = new StringBuilder(String.valueOf(fileName)).append(".anmt").toString();
	      }
	      else {
	    	  name = fileName;
	      }
	    }
	    return name;
	}
	
	 public static void showNoticeDialog() {
		Strings.showDialog(Strings.get("STR_NOTICE"), Strings.get(""),
				new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") },
				new String[] { "", "cancel" });
	}

	public static void showAdfError(String title, String text) {
		// A single OK button with the action key "adferr".
		Strings.showDialog(title, text, new String[] { Strings.get("STR_OK") },
				new String[] { "adferr" });
	}
	
	public static final int calcLevelExp(int level){
	    // Computes floor(0.55 * level^1.3 + 23.5). For example, level 10 gives 0.55 * 19.95 +
	    // 23.5, about 34.47, so 34. Level 0 gives 23.
	    int value = (int)Math.floor(1F * (0.55f * Math.pow(level, 1.3f) + 23.5f));
	    return value;
	  }
	
	public static void showError(String errorText) {
		showAdfError(Strings.get("STR_ERROR"), errorText);
	}
	
	public static final int parseServerId(String obj){
	    // Parses the number between the first and second '-'. For example, "s-12-abc" gives 12. It
	    // returns -1 when the first '-' is missing or at index 0, or when there is no second '-'.
	    // Non-numeric text there throws NumberFormatException.
	    int value = -1;
	    if(!Utils.isNullOrEmpty(obj)){
	        int startIndex = obj.indexOf("-");
	        if(startIndex > 0){
	            int endIndex = obj.indexOf("-", startIndex + 1);
	            if(endIndex > 0){
	                value = Integer.parseInt(obj.substring(startIndex + 1, endIndex));
	            }
	        }
	    }
	    return value;
	}
	
	public static String buildServerPrefix(String om, String oc){
	    // For example, om "s-12-x" and oc "hi" give "[12" plus STR_UTIL_SERVER plus "hi". An empty
	    // oc gives "". Unlike parseServerId, a leading '-' is accepted, and om without two dashes
	    // leaves oc unchanged.
	    String content = oc;
	    if(isEmptyString(om)){
	        if(isEmptyString(content)){
	            content = "";
	        }
	    }else{
	    	if(isEmptyString(content)){
	            content = "";
	        } else {
	        	int startIndex = om.indexOf("-");
	        	if(startIndex >= 0){
	        		int endIndex = om.indexOf("-", startIndex + 1);
	                if(endIndex >= 0){
	                	String serverName = om.substring(startIndex+1, endIndex);
	                	String servertag = "[" + serverName + Strings.get("STR_UTIL_SERVER");
	                    content = servertag.concat(content);
	                }
	        	}
	        }
	    }
	    return content;
	}
	
	public static int calcCostForLevel(int level) {
        // Computes floor((7 * level + 64) * 6.6). For example, level 1 gives 71 * 6.6 = 468.6, so
        // 468.
        int f = 7 * level + 64;
        return (int) Math.floor(f * 6.6f);
    }
	
	 public static void sendSuperMoneyRequest() {
		// Sends nothing without a main player. Failures are printed and logged.
		try {
			if (PlayerUnit.mainPlayer != null) {
				String userId = PlayerUnit.mainPlayer
						.getText("userId");
				ConnectionManager.getInstance().sendPacket(
						TeleportRequest.requestSuperMoney(userId));
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException("", e);
		}
	}
	
	 public static int countUnboundGoods(String id) {
			// Reads unboundGoodsId from the service record. It returns the cached price, or
			// requests that goods and returns 0. The request path needs a main player; without
			// one, the exception is logged and 0 is returned.
			int tmpMoney = 0;
			if (!Utils.isNullOrEmpty(id))
			{
				try {
					DataObject tmpObj = GearManager.getInstance().getService(id);
					if (tmpObj != null) {
						String uid = tmpObj.getString("unboundGoodsId");
						if (ResultCache.hasResult(uid)) {
							tmpMoney = ResultCache.getGoodsPrice(uid);
						} else {
							String uid2 = PlayerUnit.mainPlayer.getGId();
							Packet tmpPack = GoodsRequest.requestOneGoods(uid2, uid, uid2);
							ConnectionManager.getInstance().sendPacket(tmpPack);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.logException("", e);
				}
			}
			return tmpMoney;
		}
	 
	 public static String getUnboundGoodsId(String srvid) {
			String res = null;
			try {
				// A DataException is printed and null is returned.
				DataObject obj = GearManager.getInstance().getServiceTable().getRecord(srvid);
				String uid = obj.getString("unboundGoodsId");
				res = uid;
			} catch (DataException e) {
				e.printStackTrace();
			}
			return res;
		}
	 
	 public static int countGoodsItem(String id) {
			// Works like countUnboundGoods, but id is the goods id itself.
			int tmpMoney = 0;
			if (!Utils.isNullOrEmpty(id)) {
				try {
					if (ResultCache.hasResult(id)) {
						tmpMoney = ResultCache.getGoodsPrice(id);
					} else {
						String uid = PlayerUnit.mainPlayer.getGId();
						Packet tmpPack = GoodsRequest.requestOneGoods(uid, id, uid);
						ConnectionManager.getInstance().sendPacket(tmpPack);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.logException("", e);
				}
			}
			return tmpMoney;
		}
	 
	public static boolean hasBoundGoods(String id) {
		boolean has = false;
		String name = null;
		try {
			// True only when the service record has a non-empty boundGoodsId. Any exception gives
			// false.
			DataObject e = GearManager.getInstance().getServiceTable()
					.getRecord(id);
			name = e.getString("boundGoodsId");
			if (isEmptyString(name) == false) {
				has = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return has;
	}
	
	 public static void requestObjectOrTeleport(String objectId, boolean telport) {
			try {
				// Teleport goes through TaskManager. Otherwise a path request for the object is
				// sent for the current player.
				if (telport) {
					TaskManager.getInstance().startTeleport(null, objectId);
				} else {
					ConnectionManager
							.getInstance()
							.sendPacket(
									NpcRequest.requestObjectPath(
											RiskSceneController.getInstance()
													.getPlayerId(), objectId));
				}
			
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
	 
	 public static void showItemDescription(String item, String taskId) {
			// taskId keys the head table, and item is used as the title. The "dsui" group is
			// loaded into the ViewNode and filled with title and desc. It is then released by the
			// same call pair.
			if (taskId != null && item != null) {
				TemplateCatalog tmpData = GearManager.getInstance()
						.getHeadTable();
				if (tmpData != null) {
					DataObject obj = tmpData.getRecord(taskId);
					if (obj != null) {
						try {
							String desc = obj.getString("desc");
							if (desc != null) {
								ViewNode dialog = new ViewNode();
								Scene root = ParkerGame.loadGroup(
										"dsui",
										dialog);
								dialog.setValue("title", item);
								dialog.setValue("desc", desc);
								ParkerGame.releaseGroup(root);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	  
	  public static void setTextValue(Widget parent, String path,
				String text) {
			// Like setLabelText, but the found widget is cast to TextElement.
			if (parent != null && path != null && text != null) {
				TextElement tmpLabel = (TextElement) parent.findByName(path);
				if (tmpLabel != null) {
					tmpLabel.setText(text);
				}
			}
		}
	  
	  public static int getMonthMaxDay(int monthInx) {
		  Calendar tmpCal = Calendar.getInstance();
		  // Uses the current year. Day 1 is set before the month so that today's day cannot roll
		  // into the next month. For example, index 1 in a leap year gives 29.
		  tmpCal.set(Calendar.DATE, 1);
		  tmpCal.set(Calendar.MONTH, monthInx);
		  return tmpCal.getActualMaximum(Calendar.DATE);
	  }
	  
	  public static void loadAutoGoods() {
			// Each id is run through countUnboundGoods, which requests any price not yet cached.
			// The returned prices are discarded.
			for (int i = 0; i < PacketHandler.autoLoadGoodsIds.length; i++) {
				countUnboundGoods(PacketHandler.autoLoadGoodsIds[i]);
			}
		}
	  
	  public static String getRoleImagePath(String roleClass, String gender) {
			String path = null;
			if (Utils.isNullOrEmpty(roleClass) == false && Utils.isNullOrEmpty(gender) == false) {
				// Starts at -2. "yaochi" gives 0 and "jiuzhou" gives 2, and "female" adds 1. For
				// example, jiuzhou female gives index 3. Other classes stay negative, so the
				// result is null.
				int index = -2;
				if (roleClass.equals("yaochi")) {
					index += 2;
				} else if (roleClass.equals("jiuzhou")) {
					index += 4;
				}
				if (gender.equals("female")) {
					index++;
				}
				if (index < 0 || index >= PacketHandler.roleFolders.length) {
					path = null;
				} else {
					path = "role/" + PacketHandler.roleFolders[index];
				}
			}
			return path;
		}
	  
	  public static void showNoMoneyDialog() {
			// The pay and cancel buttons map by position to the action key array.
			Strings.showDialog(Strings.get(""),
					Strings.get("STR_NO_ENOUGH_MONEY"), new String[] {
							Strings.get("STR_TO_PAY"), Strings.get("STR_CANCEL") },
					new String[] { "", "cancel" });
		}
	  
	  public static boolean isNormalMode(String mode) {
			// A null mode throws NullPointerException.
			return mode.equals("normal");
		}
	  
	  public static String lookupTypeValue(String type) {
			// typeKeys is searched before subtypeKeys, so a key found in both maps to its
			// typeValues entry. Each key array runs parallel to its value array. No match gives
			// null.
			for (int i = 0; i < PacketHandler.typeKeys.length; i++) {
				if (PacketHandler.typeKeys[i].equals(type)) {
					return PacketHandler.typeValues[i];
				}
			}
			for (int i = 0; i < PacketHandler.subtypeKeys.length; i++) {
				if (PacketHandler.subtypeKeys[i].equals(type)) {
					return PacketHandler.subtypeValues[i];
				}
			}
			return null;
		}
	
}
