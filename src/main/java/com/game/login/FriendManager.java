/*
 * Keeps the player's social lists (friends, hostiles, blacklist, strangers and search results) as
 * hashtables keyed by game id, fills them from server data, and redraws the friend panel, search
 * panel and flower (bless) dialogs from them. Widget events arrive through invoke, which tries
 * panel branches and helper handlers in a fixed order; most actions end in a FriendRequest packet
 * sent through ConnectionManager. Server data comes back through loadFriendList,
 * updateFeelingFromData, routeRewardRecord and addPendingBlessing. Reward progress compares the
 * main player's counters with reward tiers read from the "bless-1001" buff, and the tier lookups
 * set the four *Done flags as a side effect. A single lazily created instance holds all of this
 * state, and reset clears most of it.
 */
package com.game.login;

import com.badlogic.gdx.Preferences;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.base.GameEntity;
import com.game.base.TeamEntity;
import com.game.config.GearManager;
import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.message.FriendRequest;
import com.game.message.GiftRequest;
import com.game.util.ConfigStore;
import com.game.util.GameUtils;
import com.game.util.ShakeDetector;
import com.cyvetra.collect.EntryList;
import com.cyvetra.collect.ListNode;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.EditField;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.Option;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.SelectionGroup;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reached through getInstance only, since the constructor is private. As an Invoker it receives
 * every named widget event of the friend screens through invoke and reports whether one of its
 * branches consumed it.
 */
public final class FriendManager implements PacketHandler, ActivityListener, Invoker {
	/**
	 * List codes used by onFriendItemClick, updateFlowerState and refreshFriendByType; the
	 * strangers list uses the literal 4, and loadFriendList uses 5 for the search results.
	 */
	private final int typeFriend = 1;
	private final int typeHostile = 2;
	private final int typeBlack = 3;
	/**
	 * Filled by loadFriendList through putFriendByName, so keys are game ids and units without one
	 * are never stored.
	 */
	private Hashtable friendsByName = new Hashtable();
	private Hashtable hostileByName = new Hashtable();
	private Hashtable blackByName = new Hashtable();
	private Hashtable strangersByName = new Hashtable();
	/**
	 * Search and shake results, filled by loadFriendList with type 5 and drawn by
	 * refreshFindResults.
	 */
	private Hashtable findResults = new Hashtable();
	/**
	 * Together with lastSearchKey, this lets handleFindAction drop a repeated identical search.
	 */
	private long lastSearchTime = 0L;
	/**
	 * Reset to the current time after each syncFriendLists run.
	 */
	private long lastPollTime = System.currentTimeMillis();
	/**
	 * Set when refreshShakeFriend sends its query and cleared only by clearSendFlag, so at most
	 * one shake query is outstanding.
	 */
	private boolean findRequested = false;
	/**
	 * haveGuideFriend and haveGuideBless are stored per player in ConfigStore and read back by
	 * loadGuideState; the two *GuideActive flags live only in memory.
	 */
	private boolean haveGuideFriend = false;
	private boolean shakeGuideActive = false;
	private boolean haveGuideBless = false;
	private boolean flowerGuideActive = false;
	/**
	 * Read from the "haveSendBless" preference and set by markSentBlessToday; while true,
	 * checkFlowerGuide shows nothing.
	 */
	private boolean sentBlessToday = false;
	/**
	 * Property written on a row's unit so that handleFriendButton knows which list its menu was
	 * opened from.
	 */
	private final String clickTypeKey = "currClickType";
	/**
	 * Index into PROVINCES and into the rows of CITIES; stays -1 until a province is picked or
	 * matched, and while it is -1 the city list stays empty.
	 */
	private int provinceIndex = -1;
	/**
	 * Queue of received blessings; showNextPendingBless always takes element 0, so they are shown
	 * oldest first.
	 */
	private ArrayList pendingBlessings = new ArrayList();
	/**
	 * Last claimed reward record per track, keyed "dailySendNum", "dailyReceiveNum",
	 * "weeklySendNum" or "weeklyReceiveNum" by routeRewardRecord.
	 */
	private Hashtable rewardRecords = new Hashtable();
	/**
	 * Index 0 to 2 into blessAmounts, set by the one, ten and ninety-nine buttons and reset to 0
	 * by a free blessing.
	 */
	private int payIndex = 0;
	private boolean isAnonymous = false;
	/**
	 * Flowers sent per pay option. showPayFlower shows the amount times 99 as the feeling gain,
	 * e.g. option 1 gives 10 * 99 = 990.
	 */
	private int blessAmounts[] = new int[] { 1, 10, 99 };
	/**
	 * Each done flag is set by its find*Reward method once the record points at the last tier, and
	 * is cleared again when the record points at an earlier one.
	 */
	private boolean dailySendDone = false;
	private boolean dailyReceiveDone = false;
	private boolean weeklySendDone = false;
	private boolean weeklyReceiveDone = false;
	/**
	 * Shake detector from Strings; the "shakefrd" event starts it, and its listener calls back
	 * into this instance.
	 */
	ShakeDetector eventListener = null;
	/**
	 * Time the shake screen was opened while the shake guide was active; checkFriendGuide
	 * refreshes the results once 10 seconds have passed.
	 */
	private long shakeStartTime = 0L;
	private boolean guideLoaded = false;
	/**
	 * Time of the last shake query; cached results newer than 10 seconds are shown again instead
	 * of sending a new query.
	 */
	private long lastFindTime = System.currentTimeMillis();
	/**
	 * 0 until checkDailyLogin first sees a day change; until then the player's "lastLoginTime" is
	 * compared instead.
	 */
	private long lastLoginDay = 0L;
	/**
	 * Throttle for checkDailyLogin, which runs its check at most once every 120000 ms.
	 */
	private long lastSyncTime = System.currentTimeMillis();
	/**
	 * Id of the avatar whose info was last requested, returned by getAvatarId.
	 */
	private String avatarId;
	private static FriendManager instance;
	private String lastSearchKey;

	/**
	 * Registers a FriendEventListener bound to this instance on the shared shake detector, so
	 * shake callbacks reach this manager.
	 */
	private FriendManager() {
		this.eventListener = Strings.getShakeDetector();
		this.eventListener.setListener(new FriendEventListener(this, (byte) 0));
	}

	/**
	 * Selects the current daily-receive tier from "drRewardData" using the stored
	 * "dailyReceiveNum" record. With tiers A, B and C: no record gives A; record A gives B with
	 * the flag cleared; record C gives C with dailyReceiveDone set. A record whose id is not in
	 * the list gives A and leaves the flag as it was. Any failure while reading the buff or list
	 * is logged and null is returned.
	 */
	private DataObject findDailyReceiveReward() {
		DataObject rl = null;
		DataObject buff = GearManager.getInstance().getBuff("bless-1001");
		try {
			JsonArray list = buff.getArray("drRewardData");
			DataObject obj = (DataObject) this.rewardRecords.get("dailyReceiveNum");
			String currId = null;
			if (obj != null) {
				currId = obj.getString("rewardId");
			}

			// the reward after the last claimed one; the last one stays selected once it was claimed
			int index = 0;
			if (!Utils.isNullOrEmpty(currId)) {
				for (int i = 0; i < list.size(); i++) {
					if (!currId.equals(list.getObject(i).getString("rewardId"))) {
						continue;
					}

					if (i + 1 == list.size()) {
						index = i;
						this.dailyReceiveDone = true;
					} else {
						index = i + 1;
						this.dailyReceiveDone = false;
					}
					break;
				}
			}
			rl = list.getObject(index);
		} catch (Exception exc) {
			exc.printStackTrace();
			AppLog.logException(this, exc);
		}
		return rl;
	}

	/**
	 * needNum of the tier chosen by findDailyReceiveReward, so calling it also refreshes
	 * dailyReceiveDone. A negative value becomes 0, and a missing tier or unreadable number gives
	 * 0, which any counter of 0 or more then reaches.
	 */
	private int getDailyReceiveNeed() {
		int need = 0;
		DataObject rl = this.findDailyReceiveReward();
		if (rl != null) {
			try {
				need = rl.getInt("needNum");
				if (need < 0) {
					need = 0;
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				AppLog.logException(this, exc);
			}
		}
		return need;
	}

	/**
	 * Same tier selection as the daily lookups, over "wsRewardData" with the "weeklySendNum"
	 * record; sets or clears weeklySendDone when the record's id is found.
	 */
	private DataObject findWeeklySendReward() {
		DataObject rl = null;
		DataObject buff = GearManager.getInstance().getBuff("bless-1001");
		try {
			JsonArray list = buff.getArray("wsRewardData");
			DataObject obj = (DataObject) this.rewardRecords.get("weeklySendNum");
			String currId = null;
			if (obj != null) {
				currId = obj.getString("rewardId");
			}

			// the reward after the last claimed one; the last one stays selected once it was claimed
			int index = 0;
			if (!Utils.isNullOrEmpty(currId)) {
				for (int i = 0; i < list.size(); i++) {
					if (!currId.equals(list.getObject(i).getString("rewardId"))) {
						continue;
					}

					if (i + 1 == list.size()) {
						index = i;
						this.weeklySendDone = true;
					} else {
						index = i + 1;
						this.weeklySendDone = false;
					}
					break;
				}
			}
			rl = list.getObject(index);
		} catch (Exception exc) {
			exc.printStackTrace();
			AppLog.logException(this, exc);
		}
		return rl;
	}

	/**
	 * needNum of the current weekly-send tier, clamped at 0 and 0 when no tier is found; refreshes
	 * weeklySendDone on the way.
	 */
	private int getWeeklySendNeed() {
		int need = 0;
		DataObject rl = this.findWeeklySendReward();
		if (rl != null) {
			try {
				need = rl.getInt("needNum");
				if (need < 0) {
					need = 0;
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				AppLog.logException(this, exc);
			}
		}
		return need;
	}

	/**
	 * Same tier selection over "wrRewardData" with the "weeklyReceiveNum" record; sets or clears
	 * weeklyReceiveDone when the record's id is found.
	 */
	private DataObject findWeeklyReceiveReward() {
		DataObject rl = null;
		DataObject buff = GearManager.getInstance().getBuff("bless-1001");
		try {
			JsonArray list = buff.getArray("wrRewardData");
			DataObject obj = (DataObject) this.rewardRecords.get("weeklyReceiveNum");
			String currId = null;
			if (obj != null) {
				currId = obj.getString("rewardId");
			}

			// the reward after the last claimed one; the last one stays selected once it was claimed
			int index = 0;
			if (!Utils.isNullOrEmpty(currId)) {
				for (int i = 0; i < list.size(); i++) {
					if (!currId.equals(list.getObject(i).getString("rewardId"))) {
						continue;
					}

					if (i + 1 == list.size()) {
						index = i;
						this.weeklyReceiveDone = true;
					} else {
						index = i + 1;
						this.weeklyReceiveDone = false;
					}
					break;
				}
			}
			rl = list.getObject(index);
		} catch (Exception exc) {
			exc.printStackTrace();
			AppLog.logException(this, exc);
		}
		return rl;
	}

	/**
	 * needNum of the current weekly-receive tier, clamped at 0 and 0 when no tier is found;
	 * refreshes weeklyReceiveDone on the way.
	 */
	private int getWeeklyReceiveNeed() {
		int need = 0;
		DataObject rl = this.findWeeklyReceiveReward();
		if (rl != null) {
			try {
				need = rl.getInt("needNum");
				if (need < 0) {
					need = 0;
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				AppLog.logException(this, exc);
			}
		}
		return need;
	}

	/**
	 * True only when the friend list has some unit with feeling of 0 or more and a positive
	 * numeric gameId, and no friend reached by the enumeration carries freeBlessed true. The first
	 * freeBlessed friend returns false at once, discarding any match found before it. With friends
	 * X (feeling 3, gameId "12") and Y (freeBlessed true) the result is false in either order; an
	 * empty list gives false.
	 */
	private boolean hasFreeBlessed() {
		boolean result = false;
		if (this.friendsByName != null && this.friendsByName.size() > 0) {
			Enumeration friends = this.friendsByName.elements();
			boolean isFriend = false;

			while (friends.hasMoreElements()) {
				PlayerUnit pu = (PlayerUnit) friends.nextElement();
				if (pu == null) {
					continue;
				}

				String gId = pu.getString("gameId");
				int gameId = 0;
				try {
					gameId = Integer.parseInt(gId);
				} catch (Exception exc) {
					// not a number: gameId stays 0
				}
				// Friends with negative feeling or without a positive numeric id do not count
				// toward the result.
				if (pu.getInt("feeling") >= 0 && gameId > 0) {
					isFriend = true;
				}

				Object ob = pu.getRaw("freeBlessed");
				if (ob != null && ob instanceof Boolean && ((Boolean) ob).booleanValue()) {
					return result;
				}
			}

			return isFriend;
		}
		return result;
	}

	/**
	 * Created on first call, with no locking.
	 */
	public static FriendManager getInstance() {
		if (instance == null) {
			instance = new FriendManager();
		}

		return instance;
	}

	/**
	 * Linear scan by gId that returns the first match. A null list or target gives null, and units
	 * with an empty gId never match.
	 */
	private static PlayerUnit findMatchingFriend(Vector friends, PlayerUnit target) {
		PlayerUnit friend = null;
		if (friends != null && target != null) {
			if (friends.size() > 0) {
				for (int i = 0; i < friends.size(); i++) {
					PlayerUnit u = (PlayerUnit) friends.elementAt(i);
					if (u != null) {
						String id = u.getGId();
						if (!Utils.isNullOrEmpty(id) && id.equals(target.getGId())) {
							friend = u;
							break;
						}
					}
				}
			}

			return friend;
		}
		return null;
	}

	/**
	 * Shows one of three flower buttons on a friend row. For a friend with feeling of 0 or more: a
	 * gameId of 0 or less shows flower3; free quota left and no free blessing yet shows flower1,
	 * e.g. freeBlessTimes 2, limit 5, freeBlessed false, gameId 7; otherwise flower2. Rows of
	 * other lists, and friends with negative feeling, show none.
	 */
	private void updateFlowerState(int type, PlayerUnit u, Widget setimg) {
		int gid = u.getGameId();
		PaddedWidget ibp1 = (PaddedWidget) setimg.findByName("flower1");
		PaddedWidget ibp2 = (PaddedWidget) setimg.findByName("flower2");
		PaddedWidget ibp3 = (PaddedWidget) setimg.findByName("flower3");
		Widget guide = setimg.findByName("blessgd");
		if (type == this.typeFriend && u.getInt("feeling") >= 0) {
			Object ob = u.getRaw("freeBlessed");
			boolean freeBlessed = ob != null && ob instanceof Boolean ? ((Boolean) ob).booleanValue() : false;
			if (gid <= 0) {
				setFlowerButtons(ibp1, ibp2, ibp3, false, false, true);
			} else if (PlayerUnit.mainPlayer.getInt("freeBlessTimes") < this.getFreeBlessLimit() && !freeBlessed) {
				setFlowerButtons(ibp1, ibp2, ibp3, true, false, false);
				// While the flower guide runs, its pointer is shown on the row offering a free
				// flower, with its "gdwd" part hidden.
				if (guide != null && this.flowerGuideActive) {
					guide.setVisible(true);
					Widget gdwd = guide.findByName("gdwd");
					if (gdwd != null) {
						gdwd.setVisible(false);
					}
				}
			} else {
				setFlowerButtons(ibp1, ibp2, ibp3, false, true, false);
			}
		} else {
			setFlowerButtons(ibp1, ibp2, ibp3, false, false, false);
		}
	}

	/**
	 * Null widgets are skipped, so rows built without one of the flower buttons are still handled.
	 */
	private static void setFlowerButtons(Widget fl1, Widget fl2, Widget fl3, boolean val1, boolean val2, boolean val3) {
		if (fl1 != null) {
			fl1.setVisible(val1);
		}

		if (fl2 != null) {
			fl2.setVisible(val2);
		}

		if (fl3 != null) {
			fl3.setVisible(val3);
		}

	}

	// the delete button is always shown
	private static void setFriendButtons(Widget bkim, boolean show, boolean joinTeam, boolean inviteTeam, boolean email, boolean black, boolean addFriend,
	                              boolean chat, boolean auct, boolean give, boolean familyInvite) {
		// Each cell is found by name and cast with no null check, so the "fdif" menu must contain
		// all eleven cells. The delete cell ignores the flags.
		ContainerCell ibshow = (ContainerCell) bkim.findByName("ibshow");
		ContainerCell ibjointeam = (ContainerCell) bkim.findByName("ibjointeam");
		ContainerCell ibinvteam = (ContainerCell) bkim.findByName("ibinvtteam");
		ContainerCell ibemail = (ContainerCell) bkim.findByName("ibemail");
		ContainerCell ibdel = (ContainerCell) bkim.findByName("ibdel");
		ContainerCell ibblack = (ContainerCell) bkim.findByName("ibblack");
		ContainerCell ibaddf = (ContainerCell) bkim.findByName("ibaddf");
		ContainerCell ibchat = (ContainerCell) bkim.findByName("ibchat");
		ContainerCell ibauct = (ContainerCell) bkim.findByName("ibauct");
		ContainerCell ibgive = (ContainerCell) bkim.findByName("ibgive");
		ContainerCell ibfminvt = (ContainerCell) bkim.findByName("ibfminvt");
		ibshow.setVisible(show);
		ibjointeam.setVisible(joinTeam);
		ibinvteam.setVisible(inviteTeam);
		ibemail.setVisible(email);
		ibdel.setVisible(true);
		ibblack.setVisible(black);
		ibaddf.setVisible(addFriend);
		ibchat.setVisible(chat);
		ibauct.setVisible(auct);
		ibgive.setVisible(give);
		ibfminvt.setVisible(familyInvite);
	}

	/**
	 * Sends one "payBless" request with target, flower count, anonymity and whether it answers a
	 * received blessing. Local counters and lists are not changed here, and send failures are only
	 * logged.
	 */
	private void sendBless(String targetId, int num, boolean isAnon, boolean bessback) {
		try {
			ConnectionManager cm = ConnectionManager.getInstance();
			String gId = PlayerUnit.mainPlayer.getGId();
			DataObject payBless = new DataObject();
			payBless.put("target", targetId);
			payBless.put("num", num);
			payBless.put("anonymous", isAnon);
			payBless.put("blessBack", bessback);
			Packet pkt = FriendRequest.buildRequest(gId, "payBless", payBless.toString());
			cm.sendPacket(pkt);
		} catch (Exception exc) {
			exc.printStackTrace();
			AppLog.logException(this, exc);
		}
	}

	/**
	 * The search criteria travel as a "limit" object: the name, with null turned into "", and the
	 * gender only when one is given, so an empty name with no gender asks for an unfiltered list.
	 */
	private void queryAvatarList(String name, String gender) {
		try {
			ConnectionManager cm = ConnectionManager.getInstance();
			String gId = PlayerUnit.mainPlayer.getGId();
			if (name == null) {
				name = "";
			}

			DataObject data = new DataObject();
			DataObject limit = new DataObject();
			limit.put("name", name);
			if (!Utils.isNullOrEmpty(gender)) {
				limit.put("gender", gender);
			}

			data.put("limit", limit);
			Packet p = FriendRequest.buildRequest(gId, "queryAvatarList", data.toString());
			cm.sendPacket(p);
		} catch (Exception exc) {
			exc.printStackTrace();
			AppLog.logException(this, exc);
		}
	}

	/**
	 * Units with an empty gId are skipped. A repeated gId replaces the earlier unit, so the last
	 * occurrence in the server list wins.
	 */
	private static void putFriendByName(Hashtable friends, PlayerUnit u) {
		String id = u.getGId();
		if (!Utils.isNullOrEmpty(id)) {
			friends.put(id, u);
		}
	}

	/** The menus of a friend's row (fdif) and of a found player's row (qrmu) close with the window of their rows. */
	private static void closeRowMenus() {
		String[] menus = { "fdif", "qrmu" };
		for (int i = 0; i < menus.length; i++) {
			// Each menu is removed only if it is currently found.
			Widget menu = ParkerGame.findScene(menus[i]);
			if (menu != null) {
				menu.removeFromParent();
			}
		}
	}

	/**
	 * Opens the single shared "fdif" menu under the clicked row, or closes it when it is already
	 * attached to that same unit. The buttons shown depend on the list code and on whether the
	 * unit has a positive gameId; units without one never get show, team, chat or family-invite
	 * buttons.
	 */
	private void onFriendItemClick(Object[] params, int type) {
		PlayerUnit u = (PlayerUnit) params[0];
		Widget bkim = ParkerGame.findScene("fdif");
		if (bkim == null) {
			bkim = ParkerGame.loadScreen("fdif", null);
		} else if (bkim.getListener() == u) {
			bkim.removeFromParent();
			return;
		}

		u.addChild(bkim, true);
		String id = u.getGId();
		// The gameId may arrive as a String or an Integer; any other type leaves -1, which counts
		// as having no positive id.
		Object tmpgId = u.getRaw("gameId");
		int tmpId = -1;
		if (tmpgId instanceof String) {
			tmpId = Integer.parseInt((String) tmpgId);
		} else if (tmpgId instanceof Integer) {
			tmpId = ((Integer) tmpgId).intValue();
		}

		// A family invite is offered only when the main player's roleFamily is above 1 and the
		// target has no familyId.
		boolean isJoinFamily = false;
		if (PlayerUnit.mainPlayer.getInt("roleFamily") > 1 && Utils.isNullOrEmpty(u.getString("familyId"))) {
			isJoinFamily = true;
		}

		// Per list: friends get everything except add-friend; hostiles lose team, auction and give
		// but gain add-friend; the blacklist keeps only show, team and add-friend; recent players
		// get the friend layout when they are already friends, otherwise everything but give and
		// family invite.
		switch (type) {
		case 1:
			if (tmpId > 0) {
				setFriendButtons(bkim, true, true, true, true, true, false, true, true, true, isJoinFamily);
			} else {
				setFriendButtons(bkim, false, false, false, true, true, false, false, true, true, false);
			}
			break;
		case 2:
			if (tmpId > 0) {
				setFriendButtons(bkim, true, false, false, true, true, true, true, false, false, isJoinFamily);
			} else {
				setFriendButtons(bkim, false, false, false, true, true, false, false, false, false, false);
			}
			break;
		case 3:
			if (tmpId > 0) {
				setFriendButtons(bkim, true, true, true, false, false, true, false, false, false, isJoinFamily);
			} else {
				setFriendButtons(bkim, false, false, false, false, false, true, false, false, false, false);
			}
			break;
		case 4:
			boolean isFriend = this.hasFriend(id);
			if (isFriend) {
				if (tmpId > 0) {
					setFriendButtons(bkim, true, true, true, true, true, false, true, true, true, isJoinFamily);
				} else {
					setFriendButtons(bkim, false, false, false, true, true, false, false, true, true, false);
				}
			} else if (tmpId > 0) {
				setFriendButtons(bkim, true, true, true, true, true, true, true, true, false, false);
			} else {
				setFriendButtons(bkim, false, false, false, true, true, false, false, true, false, false);
			}
		}

		// Remembered on the unit so that delete and add-friend in handleFriendButton act on the
		// right list.
		u.setProperty(this.clickTypeKey, type);
		ParkerGame.releaseActor(bkim);
	}

	/**
	 * Returns false when no row menu is open, so that invoke tries its next handler. Otherwise it
	 * acts on the unit bound to the menu as listener. An unknown button, or any exception
	 * (logged), gives false.
	 */
	private boolean handleFriendButton(Object source) {
		Widget bkim = ParkerGame.findScene("fdif");
		if (bkim == null) {
			return false;
		} else {
			PlayerUnit u = (PlayerUnit) bkim.getListener();
			int clickType = u.getInt(this.clickTypeKey);
			String id = u.getGId();
			String name = u.getName();
			String cztitle = Strings.get("STR_CZQR");
			String cz[] = new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") };

			try {
				if ("btshow".equals(source)) {
					this.queryAvatarInfo(id);
					return true;
				} else if ("btjntm".equals(source)) {
					TaskManager.getInstance().applyToTeam(id);
					return true;
				} else if ("btivttm".equals(source)) {
					// Inside a team only its leader may invite; a member gets the warning instead.
					// Without a team the invite is sent.
					TeamEntity te = TaskManager.getInstance().getTeam();
					if (te != null && !te.isMemberLeader(PlayerUnit.mainPlayer.getGId())) {
						RiskSceneController.getInstance().sendYellow("STR_TEAM_REJECT_INVITE_MEMBER");
					} else {
						TaskManager.getInstance().sendTeamInvite(id);
					}
					return true;
				} else if ("btmail".equals(source)) {
					String name2 = u.getValue("myname").toString();
					if (name2 != null) {
						MailManager.getInstance().openMailTo(name2);
					}
					return true;
				} else if ("btdel".equals(source)) {
					// Deleting a friend first asks through a dialog whose "delfok" is handled by
					// handleConfirmButton. Hostile, blacklist and recent entries are removed at
					// once, and a 3000 ms countdown named after the request is started.
					switch (clickType) {
					case 1:
						String scz = String.format(Strings.get("STR_DEL_FRIEND_CONFIRM"), new Object[] { name });
						u.addChild(Strings.showDialog(cztitle, scz, cz, new String[] { "delfok", "delfcl" }), true);
						break;
					case 2:
						ConnectionManager cm = ConnectionManager.getInstance();
						String gId = PlayerUnit.mainPlayer.getGId();
						DataObject data = new DataObject();
						data.put("hostile", id);
						Packet pkt = FriendRequest.buildRequest(gId, "removeHostile", data.toString());
						cm.sendPacket(pkt);
						RiskSceneController.getInstance().addCountdown("removeHostile", 3000);
						break;
					case 3:
						cm = ConnectionManager.getInstance();
						gId = PlayerUnit.mainPlayer.getGId();
						data = new DataObject();
						data.put("black", id);
						pkt = FriendRequest.buildRequest(gId, "removeBlack", data.toString());
						cm.sendPacket(pkt);
						RiskSceneController.getInstance().addCountdown("removeBlack", 3000);
						break;
					case 4:
						cm = ConnectionManager.getInstance();
						gId = PlayerUnit.mainPlayer.getGId();
						data = new DataObject();
						data.put("stranger", id);
						pkt = FriendRequest.buildRequest(gId, "removeStranger", data.toString());
						cm.sendPacket(pkt);
						RiskSceneController.getInstance().addCountdown("removeStranger", 3000);
					}

					return true;
				} else if ("btblack".equals(source)) {
					this.confirmBlack(u);
					return true;
				} else if ("btaddf".equals(source)) {
					this.confirmAddFriend(u, clickType);
					return true;
				} else if ("btauct".equals(source)) {
					if (name != null) {
						AuctionScreen.getInstance().openFriend(id, name);
					}
					return true;
				} else if ("btgive".equals(source)) {
					// Feeling comes from the friend list only, so a unit that is not a friend
					// shows 0.
					int feeling = this.getFeeling(id);
					MarriageManager.getInstance();
					MarriageManager.showFeelingPanel(name, id, feeling);
					return true;
				} else if ("btfminvt".equals(source)) {
					// The server id passed with the invite is parsed from the target's gId.
					FamilyManager.getInstance().inviteMember(name, GameUtils.parseServerId(id));
					return true;
				}
			} catch (Exception exc) {
				AppLog.logException(this, exc);
			}

			return false;
		}
	}

	// online units first, each group ordered by feeling and then by sort value, both descending
	public static EntryList[] splitByFeeling(Hashtable list) {
		// Splits units into those with a positive gameId (first array element) and the rest
		// (second). Each unit is placed by walking from the head past entries with higher feeling
		// and, at equal feeling, past entries whose numeric suffix is not lower, then insertAfter
		// at the stop point, or append when the walk runs off the end. Example: from head with
		// feelings 10 and 5, a new 7 passes 10 and stops at 5; a new 3 passes both and is
		// appended.
		EntryList gained = new EntryList();
		EntryList lost = new EntryList();
		Enumeration elements = list.elements();

		nextUnit:
		while (elements.hasMoreElements()) {
			PlayerUnit u = (PlayerUnit) elements.nextElement();
			int feeling = u.getInt2("feeling");
			int gId = u.getGameId();
			int pTotal = u.getNumericSuffix();
			PlayerUnit cp;
			int cf;
			int cTotal;
			if (gId > 0) {
				if (gained.getSize() > 0) {
					cp = (PlayerUnit) gained.getHead();
					cf = cp.getInt2("feeling");
					cTotal = cp.getNumericSuffix();
					if (feeling > cf) {
						gained.insertAfter(u, cp);
					} else {
						while (feeling <= cf) {
							if (feeling < cf) {
								cp = (PlayerUnit) cp.getNext();
								if (cp == null) {
									gained.append(u);
									continue nextUnit;
								}

								cf = cp.getInt2("feeling");
								cTotal = cp.getNumericSuffix();
							} else {
								if (pTotal > cTotal) {
									gained.insertAfter(u, cp);
									continue nextUnit;
								}

								cp = (PlayerUnit) cp.getNext();
								if (cp == null) {
									gained.append(u);
									continue nextUnit;
								}

								cf = cp.getInt2("feeling");
								cTotal = cp.getNumericSuffix();
							}
						}

						gained.insertAfter(u, cp);
					}
				} else {
					gained.append(u);
				}
			} else if (lost.getSize() > 0) {
				cp = (PlayerUnit) lost.getHead();
				cf = cp.getInt2("feeling");
				cTotal = cp.getNumericSuffix();
				if (feeling > cf) {
					lost.insertAfter(u, cp);
				} else {
					while (feeling <= cf) {
						if (feeling < cf) {
							cp = (PlayerUnit) cp.getNext();
							if (cp == null) {
								lost.append(u);
								continue nextUnit;
							}

							cf = cp.getInt2("feeling");
							cTotal = cp.getNumericSuffix();
						} else {
							if (pTotal > cTotal) {
								lost.insertAfter(u, cp);
								continue nextUnit;
							}

							cp = (PlayerUnit) cp.getNext();
							if (cp == null) {
								lost.append(u);
								continue nextUnit;
							}

							cf = cp.getInt2("feeling");
							cTotal = cp.getNumericSuffix();
						}
					}

					lost.insertAfter(u, cp);
				}
			} else {
				lost.append(u);
			}
		}

		return new EntryList[] { gained, lost };
	}

	/**
	 * Fills the picker list: 1 gives provinces, 2 the cities of provinceIndex (empty while no
	 * valid province is chosen), 3 ages. Each entry is a GameEntity carrying listtype, index and
	 * text, which invoke reads back from params[0] when an item ("stitm") is picked. Old entries
	 * are cleared first.
	 */
	private void showSettingList(int listType) {
		Widget frnd = ParkerGame.findScene("frnd");
		if (frnd != null) {
			Layer fdl = (Layer) frnd;
			Widget setlist = fdl.getByKey((Object) "setlist");
			FlowContainer flow = (FlowContainer) setlist.findByName("stlist");
			flow.clearChildren();
			String titles[] = null;
			switch (listType) {
			case 1:
				titles = PROVINCES;
				break;
			case 2:
				if (this.provinceIndex >= 0 && this.provinceIndex < CITIES.length) {
					titles = CITIES[this.provinceIndex];
				}
				break;
			case 3:
				titles = AGES;
			}

			if (titles != null) {
				for (int i = 0; i < titles.length; i++) {
					GameEntity u = new GameEntity();
					u.setProperty("listtype", listType);
					u.setProperty("index", i);
					u.setProperty("text", titles[i]);
					flow.addNode(u);
				}
			}

			ParkerGame.releaseActor(setlist);
		}
	}

	/**
	 * Shows the pay-flower dialog for pu, reusing an open one and rebinding it so that its
	 * listener is the current target for the later pay buttons. The target is written as server
	 * label plus name, and the feeling line shows blessAmounts[payIndex] * 99, e.g. 99 flowers
	 * show 9801. The named/anonymous choice is hidden for the single-flower option.
	 */
	private void showPayFlower(PlayerUnit pu) {
		Widget payflower = ParkerGame.findScene("payflower");
		if (payflower == null) {
			payflower = ParkerGame.loadScreen("payflower", pu);
		} else if (pu != payflower.getListener()) {
			payflower.setListener(pu);
			pu.addChild(payflower, true);
		}

		ReflowText payblessDisc = (ReflowText) payflower.findByName("payblessDisc");
		String id = pu.getGId();
		String pfdisc = Strings.get("STR_PAY_FLOWER_TO");
		String serverName = String.format(Strings.get("STR_SERVERID"), new Object[] { Integer.valueOf(GameUtils.parseServerId(id)) });
		serverName = String.valueOf(serverName) + pu.getName();
		pfdisc = String.format(pfdisc, new Object[] { GameUtils.buildXmlTag(serverName, "blue") });
		payblessDisc.setText(pfdisc);
		TextLabel paydisc = (TextLabel) payflower.findByName("paydisc");
		String value = GameUtils.buildXmlTag(String.valueOf(this.blessAmounts[this.payIndex] * 99), "blue");
		String disc = Strings.get("STR_ADD_FEELING_VALUE");
		disc = String.format(disc, new Object[] { value });
		paydisc.setText(disc);
		Option ops[] = new Option[] { (Option) payflower.findByName("one"), (Option) payflower.findByName("ten"), (Option) payflower.findByName("ninetynine") };
		ops[this.payIndex].setSelected(true);
		SelectionGroup isanonymous = (SelectionGroup) payflower.findByName("isanonymous");
		Option option = (Option) payflower.findByName("haveName");
		Option option1 = (Option) payflower.findByName("noName");
		if (this.payIndex == 0) {
			isanonymous.setVisible(false);
		} else {
			isanonymous.setVisible(true);
			if (this.isAnonymous) {
				option1.setSelected(true);
			} else {
				option.setSelected(true);
			}
		}
		GameUtils.countGoodsItem("1duomeigui");
		ParkerGame.releaseActor(payflower);
	}

	/**
	 * Returns false when no found-player menu ("qrmu") is open; an open menu with no unit consumes
	 * the event. Actions aimed at the player's own gId show a toast instead. Blacklisting and
	 * adding a friend are sent directly here, with no confirmation dialog.
	 */
	private boolean handleFindButton(Object source) {
		Widget qrmu = ParkerGame.findScene("qrmu");
		if (qrmu == null) {
			return false;
		} else {
			PlayerUnit u = (PlayerUnit) qrmu.getListener();
			if (u == null) {
				return true;
			} else {
				try {
					String id = u.getGId();
					String gId = PlayerUnit.mainPlayer.getGId();
					if ("fshow".equals(source)) {
						this.queryAvatarInfo(id);
						return true;
					}

					if ("femail".equals(source)) {
						if (PlayerUnit.mainPlayer.getGId().equals(id)) {
							Strings.showToast(Strings.get("STR_CANNOT_EMAIL_TO_SELF"));
							return true;
						}

						String name = u.getValue("myname").toString();
						if (name != null) {
							MailManager.getInstance().openMailTo(name);
						}

						return true;
					}

					if ("fjiteam".equals(source)) {
						if (PlayerUnit.mainPlayer.getGId().equals(id)) {
							Strings.showToast(Strings.get("STR_CANNOT_TEAM_WITH_SELF"));
							return true;
						}

						TaskManager.getInstance().applyToTeam(id);
						return true;
					}

					if ("fivtteam".equals(source)) {
						if (PlayerUnit.mainPlayer.getGId().equals(id)) {
							Strings.showToast(Strings.get("STR_CANNOT_TEAM_WITH_SELF"));
							return true;
						}

						TeamEntity te = TaskManager.getInstance().getTeam();
						if (te != null && !te.isMemberLeader(PlayerUnit.mainPlayer.getGId())) {
							RiskSceneController.getInstance().sendYellow("STR_TEAM_REJECT_INVITE_MEMBER");
						} else {
							TaskManager.getInstance().sendTeamInvite(id);
						}

						return true;
					}

					if ("fblack".equals(source)) {
						if (PlayerUnit.mainPlayer.getGId().equals(id)) {
							Strings.showToast(Strings.get("STR_SELFT_NOT_TO_BLACK"));
							return true;
						}

						ConnectionManager cm = ConnectionManager.getInstance();
						Packet pkt = FriendRequest.requestAddBlack(gId, id);
						cm.sendPacket(pkt);
						return true;
					}

					if ("faddfrd".equals(source)) {
						if (PlayerUnit.mainPlayer.getGId().equals(id)) {
							Strings.showToast(Strings.get("STR_SELF_NOT_TO_FRIEND"));
							return true;
						}

						ConnectionManager cm = ConnectionManager.getInstance();
						Packet pkt = FriendRequest.requestAddFriend(gId, id);
						cm.sendPacket(pkt);
						return true;
					}
				} catch (Exception exc) {
					exc.printStackTrace();
					AppLog.logException(this, exc);
				}

				return false;
			}
		}
	}

	/**
	 * Acts only while the search screen "findfrd" is open. "seek" always returns true, even when
	 * the search is throttled.
	 */
	private boolean handleFindAction(Object source, Object[] atr) {
		Widget findfrd = ParkerGame.findScene("findfrd");
		if (findfrd == null) {
			return false;
		} else {
			boolean canSearch;
			if ("seek".equals(source)) {
				// Text still containing the input prompt counts as an empty search.
				String key = (String) atr[0];
				if (key == null || key.indexOf(Strings.get("STR_INPUT_NAME")) >= 0) {
					key = "";
				}

				long currTime = System.currentTimeMillis();
				long diff = currTime - this.lastSearchTime;
				canSearch = true;
				// the same search is not repeated within three minutes
				if (this.lastSearchKey != null && key.equals(this.lastSearchKey) && diff < 180000L) {
					canSearch = false;
				}

				// The key and time are stored only when a request is sent. Example: "abc" at 0 s,
				// again at 100 s is dropped, and again at 181 s is sent.
				if (canSearch) {
					this.lastSearchKey = key;
					this.lastSearchTime = System.currentTimeMillis();
					this.queryAvatarList(key, (String) null);
				}

				return true;
			} else {
				GameEntity sdc;
				// Toggles the menu under a result row; the first time, the menu is taken from a
				// freshly loaded "frnd" layer. Its "asdc" check box is hidden on the player's own
				// row.
				if ("clcfnd".equals(source)) {
					sdc = (GameEntity) atr[0];
					Widget qrmu = ParkerGame.findScene("qrmu");
					Layer fdl;
					PaddedWidget checkbox;
					if (qrmu == null) {
						fdl = (Layer) ParkerGame.loadScreen("frnd", null);
						Widget qrnp = fdl.getByKey((Object) "qrmu");
						checkbox = (PaddedWidget) qrnp.findByName("asdc");
						if (sdc.getGId().equals(PlayerUnit.mainPlayer.getGId())) {
							checkbox.setVisible(false);
						} else {
							checkbox.setVisible(true);
						}

						sdc.addChild(qrnp, true);
						ParkerGame.releaseActor(qrnp);
					} else {
						if (qrmu.getListener() == sdc) {
							qrmu.removeFromParent();
							return true;
						}

						checkbox = (PaddedWidget) qrmu.findByName("asdc");
						if (sdc.getGId().equals(PlayerUnit.mainPlayer.getGId())) {
							checkbox.setVisible(false);
						} else {
							checkbox.setVisible(true);
						}

						sdc.addChild(qrmu, true);
						ParkerGame.releaseActor(qrmu);
					}

					return true;
				} else if ("btnaddfrd".equals(source)) {
					sdc = (GameEntity) atr[0];

					try {
						ConnectionManager cm = ConnectionManager.getInstance();
						Packet pkt = FriendRequest.requestAddFriend(PlayerUnit.mainPlayer.getGId(), sdc.getGId());
						cm.sendPacket(pkt);
					} catch (Exception exc) {
						exc.printStackTrace();
						AppLog.logException(this, exc);
					}

					return true;
				} else {
					// Sends one add-friend request for each result that is not the player and not
					// already a friend, hostile or blacklisted; a failure on one is logged and the
					// loop goes on.
					if ("btnaddall".equals(source)) {
						if (this.findResults != null) {
							Enumeration enumeration = this.findResults.elements();

							while (enumeration.hasMoreElements()) {
								PlayerUnit u = (PlayerUnit) enumeration.nextElement();
								if (u != null && !u.getGId().equals(PlayerUnit.mainPlayer.getGId())) {
									String id = u.getGId();
									if (!this.hasFriend(id) && !this.isHostile(id) && !this.isBlack(id)) {
										try {
											ConnectionManager cm = ConnectionManager.getInstance();
											Packet pkt = FriendRequest.requestAddFriend(PlayerUnit.mainPlayer.getGId(), id);
											cm.sendPacket(pkt);
										} catch (Exception exc) {
											exc.printStackTrace();
											AppLog.logException(this, exc);
										}
									}
								}
							}
						}

						return true;
					}

					return false;
				}
			}
		}
	}

	/**
	 * Handles the OK buttons of the dialogs opened by this class, reading their PlayerUnit as the
	 * alert's listener. The two "rqadf" buttons take the target from the unit's "avatarId"
	 * property instead of its gId. Cancel buttons such as "delfcl" fall through and return false.
	 */
	private boolean handleConfirmButton(Object source) {
		Widget alert = ParkerGame.findScene("alert");
		if (alert == null) {
			return false;
		} else {
			try {
				String gId = PlayerUnit.mainPlayer.getGId();
				if ("delfok".equals(source)) {
					PlayerUnit u = (PlayerUnit) alert.getListener();
					ConnectionManager cm = ConnectionManager.getInstance();
					String id = u.getGId();
					DataObject data = new DataObject();
					data.put("friend", id);
					Packet pkt = FriendRequest.buildRequest(gId, "removeFriend", data.toString());
					cm.sendPacket(pkt);
					RiskSceneController.getInstance().addCountdown("removeFriend", 3000);
					return true;
				}

				if ("tBlkok".equals(source)) {
					PlayerUnit u = (PlayerUnit) alert.getListener();
					ConnectionManager cm = ConnectionManager.getInstance();
					Packet pkt = FriendRequest.requestAddBlack(gId, u.getGId());
					cm.sendPacket(pkt);
					return true;
				}

				if ("addfok".equals(source)) {
					PlayerUnit u = (PlayerUnit) alert.getListener();
					ConnectionManager cm = ConnectionManager.getInstance();
					Packet pkt = FriendRequest.requestAddFriend(gId, u.getGId());
					cm.sendPacket(pkt);
					return true;
				}

				if ("rqadfacn".equals(source)) {
					PlayerUnit u = (PlayerUnit) alert.getListener();
					String avatarId = u.getString("avatarId");
					ConnectionManager cm = ConnectionManager.getInstance();
					Packet pkt = FriendRequest.requestAddFriend(gId, avatarId);
					cm.sendPacket(pkt);
					return true;
				}

				if ("rqadfccl".equals(source)) {
					PlayerUnit u = (PlayerUnit) alert.getListener();
					String avatarId = u.getString("avatarId");
					RiskSceneController.getInstance().removeAvatar(avatarId);
					return true;
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				AppLog.logException(this, exc);
			}

			return false;
		}
	}

	/**
	 * Returns true only for the four settings buttons while "myset" is open. Saving sends
	 * province, city, age and sign, each with null turned into "", as one "personalInfo" object.
	 */
	private boolean handleSettingButton(Object source) {
		Widget myset = ParkerGame.findScene("myset");
		if (myset != null) {
			if ("btprv".equals(source)) {
				this.showSettingList(1);
				return true;
			}

			if ("btcty".equals(source)) {
				this.showSettingList(2);
				return true;
			}

			if ("btage".equals(source)) {
				this.showSettingList(3);
				return true;
			}

			if ("svset".equals(source)) {
				PaddedWidget prv = (PaddedWidget) myset.findByName("province");
				PaddedWidget cty = (PaddedWidget) myset.findByName("city");
				PaddedWidget age = (PaddedWidget) myset.findByName("age");
				EditField msin = (EditField) myset.findByName("mysign");
				String stmp = prv.getText();
				String province = stmp == null ? "" : stmp;
				stmp = cty.getText();
				String city = stmp == null ? "" : stmp;
				stmp = age.getText();
				String ageText = stmp == null ? "" : stmp;
				stmp = msin.getText();
				String sign = stmp == null ? "" : stmp;

				try {
					String gId = PlayerUnit.mainPlayer.getGId();
					ConnectionManager cm = ConnectionManager.getInstance();
					DataObject rl = new DataObject();
					DataObject infoObj = new DataObject();
					infoObj.put("age", ageText);
					infoObj.put("city", city);
					infoObj.put("province", province);
					infoObj.put("sign", sign);
					rl.put("personalInfo", infoObj);
					Packet pkt = FriendRequest.buildRequest(gId, "setPersonalInfo", rl.toString());
					cm.sendPacket(pkt);
				} catch (Exception exc) {
					exc.printStackTrace();
					AppLog.logException(this, exc);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * With an empty id nothing is sent and an error is logged; otherwise one "getBlessReward"
	 * request carries the tier id.
	 */
	private void getBlessReward(String rewardId) {
		if (Utils.isNullOrEmpty(rewardId)) {
			AppLog.error(this, "\u53d1\u9001\u9886\u53d6\u9001\u82b1\u5956\u52b1\u534f\u8bae\u9519\u8bef\uff01 rewardId\u4e3a\u7a7a\uff01");
		} else {
			try {
				ConnectionManager cm = ConnectionManager.getInstance();
				String gId = PlayerUnit.mainPlayer.getGId();
				DataObject data = new DataObject();
				data.put("rewardId", rewardId);
				Packet pkt = FriendRequest.buildRequest(gId, "getBlessReward", data.toString());
				cm.sendPacket(pkt);
			} catch (Exception exc) {
				exc.printStackTrace();
				AppLog.logException(this, exc);
			}

		}
	}

	public static void closeShakeFriend() {
		Widget sf = ParkerGame.findScene("shakfrnd");
		if (sf != null) {
			sf.removeFromParent();
		}
	}

	/**
	 * Attaches the "myset" part of the friend layer to the main player when it is not already
	 * shown. When no province is chosen yet, provinceIndex is taken from the player's stored
	 * province by matching PROVINCES; the last match wins and no match keeps -1.
	 */
	private void initSettings() {
		Widget frnd = ParkerGame.findScene("frnd");
		if (frnd != null) {
			Widget myset = ParkerGame.findScene("myset");
			if (myset == null) {
				myset = ((Layer) frnd).getByKey((Object) "myset");
				PlayerUnit.mainPlayer.addChild(myset, true);
			}

			if (this.provinceIndex < 0) {
				String oldprovince = (String) PlayerUnit.mainPlayer.getValue("province");
				if (!Utils.isNullOrEmpty("province")) {
					for (int i = 0; i < PROVINCES.length; i++) {
						if (PROVINCES[i].equals(oldprovince)) {
							this.provinceIndex = i;
						}
					}
				}
			}

			ParkerGame.releaseActor(myset);
		}
	}

	/**
	 * Daily free-bless quota for the player's level: the buff names a property list whose
	 * "contents" entry at level - 1 holds the value, e.g. level 20 reads entry 19. Any failure
	 * along the way is logged and gives 0.
	 */
	private int getFreeBlessLimit() {
		int freeLimit = 0;

		try {
			DataObject obj1 = GearManager.getInstance().getBuff("bless-1001");
			String s1 = obj1.getString("dailyFreeTimesDict");
			DataObject obj2 = GearManager.getInstance().getPropertyList(s1);
			JsonArray list = obj2.getArray("contents");
			int i = PlayerUnit.mainPlayer.getLevel();
			DataObject obj3 = list.getObject(i - 1);
			freeLimit = obj3.getInt("value");
			return freeLimit;
		} catch (Exception exc) {
			AppLog.logException(this, exc);
			return freeLimit;
		}
	}

	/**
	 * Acts only while the add-friend tab "itaf" is selected: its shake guide is shown with its
	 * text while shakeGuideActive is set, and hidden otherwise.
	 */
	private void updateAddFriendGuide() {
		Widget frnd = ParkerGame.findScene("frnd");
		if (frnd != null && PlayerUnit.mainPlayer != null) {
			ContainerCell itaf = (ContainerCell) frnd.findByName("itaf");
			if (itaf.isSelected()) {
				Widget guide = frnd.findByName("shakegd");
				if (this.shakeGuideActive) {
					guide.setVisible(true);
					TextLabel gdna = (TextLabel) guide.findByName("gdna");
					gdna.setText(Strings.get("STR_CLICK_TO_ADDFRIEND"));
				} else {
					guide.setVisible(false);
				}
			}

		}
	}

	/**
	 * True when any of the four tracks has its counter at or above its tier's need and is not
	 * done, e.g. dailySendNum 5, need 3, dailySendDone false. Negative counters count as 0.
	 */
	private boolean hasPendingReward() {
		boolean result = false;
		PlayerUnit pu = PlayerUnit.mainPlayer;
		int dailySendNum = pu.getInt("dailySendNum");
		int weeklySendNum = pu.getInt("weeklySendNum");
		int dailyReceiveNum = pu.getInt("dailyReceiveNum");
		int weeklyReceiveNum = pu.getInt("weeklyReceiveNum");
		if (dailySendNum < 0) {
			dailySendNum = 0;
		}

		if (weeklySendNum < 0) {
			weeklySendNum = 0;
		}

		if (dailyReceiveNum < 0) {
			dailyReceiveNum = 0;
		}

		if (weeklyReceiveNum < 0) {
			weeklyReceiveNum = 0;
		}

		// These calls must come before the test below, because each one refreshes the done flag
		// that the test reads.
		int needNum = this.getDailySendNeed();
		int rcvNeedNum = this.getDailyReceiveNeed();
		int wsNeednum = this.getWeeklySendNeed();
		int wrNeednum = this.getWeeklyReceiveNeed();
		if (dailySendNum >= needNum && !this.dailySendDone || dailyReceiveNum >= rcvNeedNum && !this.dailyReceiveDone || weeklySendNum >= wsNeednum && !this.weeklySendDone
		                || weeklyReceiveNum >= wrNeednum && !this.weeklyReceiveDone) {
			result = true;
		}

		return result;
	}

	/**
	 * Same tier selection over "dsRewardData" with the "dailySendNum" record; sets or clears
	 * dailySendDone when the record's id is found.
	 */
	private DataObject findDailySendReward() {
		DataObject rl = null;
		DataObject buff = GearManager.getInstance().getBuff("bless-1001");

		try {
			JsonArray list = buff.getArray("dsRewardData");
			DataObject obj = (DataObject) this.rewardRecords.get("dailySendNum");
			String currId = null;
			if (obj != null) {
				currId = obj.getString("rewardId");
			}

			// the reward after the last claimed one; the last one stays selected once it was claimed
			int index = 0;
			if (!Utils.isNullOrEmpty(currId)) {
				for (int i = 0; i < list.size(); i++) {
					if (!currId.equals(list.getObject(i).getString("rewardId"))) {
						continue;
					}

					if (i + 1 == list.size()) {
						index = i;
						this.dailySendDone = true;
					} else {
						index = i + 1;
						this.dailySendDone = false;
					}
					break;
				}
			}
			rl = list.getObject(index);
		} catch (Exception exc) {
			exc.printStackTrace();
			AppLog.logException(this, exc);
		}
		return rl;
	}

	/**
	 * needNum of the current daily-send tier, clamped at 0 and 0 when no tier is found; refreshes
	 * dailySendDone on the way.
	 */
	private int getDailySendNeed() {
		int need = 0;
		DataObject rl = this.findDailySendReward();
		if (rl != null) {
			try {
				need = rl.getInt("needNum");
				if (need < 0) {
					need = 0;
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				AppLog.logException(this, exc);
			}
		}
		return need;
	}

	/**
	 * Looks only in the friend list; an empty id or a non-friend gives 0, and negative feeling is
	 * reported as 0.
	 */
	public final int getFeeling(String rId) {
		if (Utils.isNullOrEmpty(rId)) {
			return 0;
		} else {
			PlayerUnit ru = (PlayerUnit) this.friendsByName.get(rId);
			if (ru != null) {
				int feeling = ru.getInt("feeling");
				return feeling < 0 ? 0 : feeling;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Redraws list tab 1 to 4 (friends, hostile, blacklist, recent) only while that tab is
	 * selected; type must lie in 1 to 4 because it indexes the id arrays. Units are ordered by
	 * splitByFeeling, positive-gameId group first. Existing rows are reconciled before new ones
	 * are inserted, so unchanged rows keep their widgets.
	 */
	public final void refreshFriendByType(byte type) {
		String itids[] = new String[] { "itfrd", "itht", "itbk", "itrc" };
		Widget frnd = ParkerGame.findScene("frnd");
		if (frnd != null && PlayerUnit.mainPlayer != null) {
			ContainerCell itfrd = (ContainerCell) frnd.findByName(itids[type - 1]);
			if (itfrd.isSelected()) {
				String tids[] = new String[] { "ftotal", "htotal", "btotal", "rtotal" };
				String ltids[] = new String[] { "frlt", "hslt", "bllt", "rclt" };
				String totaltxts[] = new String[] { Strings.get("STR_MY_TOTAL_FRIENDS"), Strings.get("STR_MY_TOTAL_HOSTILE"), Strings.get("STR_MY_TOTAL_BLACK"),
				                Strings.get("STR_MY_TOTAL_RECENT") };
				Hashtable rl = null;
				switch (type) {
				case 1:
					rl = this.friendsByName;
					break;
				case 2:
					rl = this.hostileByName;
					break;
				case 3:
					rl = this.blackByName;
					break;
				case 4:
					rl = this.strangersByName;
				}

				int totals = rl.size();
				TextLabel tds = (TextLabel) frnd.findByName(tids[type - 1]);
				String totaltxt = totaltxts[type - 1];
				// The friends tab also shows free blessings used over the daily limit, e.g. "2/5".
				if (type == this.typeFriend) {
					int freeBlessed = PlayerUnit.mainPlayer.getInt("freeBlessTimes");
					if (freeBlessed < 0) {
						freeBlessed = 0;
					}

					int limit = this.getFreeBlessLimit();
					TextLabel flowernum = (TextLabel) frnd.findByName("flowernum");
					if (flowernum != null) {
						flowernum.setText("" + freeBlessed + "/" + limit);
					}
				}

				EntryList[] splitFriends = splitByFeeling(rl);
				EntryList gainedFriendsByFeeling = splitFriends[0];
				EntryList lostFeelingFriends = splitFriends[1];
				int gainedCount = gainedFriendsByFeeling.getSize();
				Vector friends = new Vector();
				PlayerUnit currU;
				int i;
				if (gainedFriendsByFeeling.getSize() > 0) {
					ListNode[] nodes = gainedFriendsByFeeling.toArray();

					for (i = 0; i < nodes.length; i++) {
						currU = (PlayerUnit) nodes[i];
						if (currU != null) {
							friends.addElement(currU);
						}
					}
				}

				if (lostFeelingFriends.getSize() > 0) {
					ListNode[] nodes = lostFeelingFriends.toArray();

					for (i = 0; i < nodes.length; i++) {
						currU = (PlayerUnit) nodes[i];
						if (currU != null) {
							friends.addElement(currU);
						}
					}
				}

				// The header gets two values: the count of the positive-gameId group and the list
				// total.
				tds.setText(String.format(totaltxt, new Object[] { "" + gainedCount, "" + totals }));
				FlowContainer flow = (FlowContainer) frnd.findByName(ltids[type - 1]);
				Widget curr = flow.firstActiveChild();

				// refresh rows that are still listed, drop the others
				Widget nextRow;
				while (curr != null) {
					PlayerUnit pu = (PlayerUnit) curr.getListener();
					nextRow = curr.next;
					// A row survives only if its unit is still listed with the same gameId; it is
					// rebound to the new unit, and that unit is taken out of the to-insert list.
					PlayerUnit tp = findMatchingFriend(friends, pu);
					if (pu == null || tp == null) {
						flow.removeNode(curr);
					} else if (pu.getGameId() != tp.getGameId()) {
						flow.removeNode(curr);
					} else {
						tp.addChild(curr, true);
						this.updateFlowerState(type, tp, curr);
						friends.removeElement(tp);
					}

					curr = nextRow;
				}

				// insert the remaining units at their sorted position
				Widget row = null;
				if (friends.size() > 0) {
					for (i = 0; i < friends.size(); i++) {
						PlayerUnit fr = (PlayerUnit) friends.elementAt(i);
						curr = flow.firstActiveChild();
						if (curr != null) {
							while (true) {
								PlayerUnit cp = (PlayerUnit) curr.getListener();
								Widget next = curr.next;
								boolean canReplace = false;
								if (cp.getGId().equals(fr.getGId())) {
									fr.addChild(curr, true);
									row = curr;
									break;
								}

								if (fr != null && cp != null) {
									int fcode = fr.getGameId();
									int cidd = cp.getGameId();
									// A row is outranked by a unit with a positive gameId when its
									// own is 0 or less, otherwise by higher feeling, or by equal
									// feeling and a higher numeric suffix. Example: feeling 4 with
									// suffix 20 goes in at a row with feeling 4 and suffix 10.
									if (fcode > 0 && cidd <= 0) {
										canReplace = true;
									} else if (fcode <= 0 && cidd > 0) {
										canReplace = false;
									} else {
										int feelingFriend = fr.getInt2("feeling");
										int feelingCp = cp.getInt2("feeling");
										if (feelingFriend > feelingCp) {
											canReplace = true;
										} else if (feelingFriend >= feelingCp) {
											int totalFriend = fr.getNumericSuffix();
											int totalCp = cp.getNumericSuffix();
											if (totalFriend > totalCp) {
												canReplace = true;
											}
										}
									}
								}

								if (canReplace) {
									row = flow.insertNode(fr, curr);
									break;
								}

								if (next == null) {
									row = flow.addNode(fr);
									break;
								}

								curr = next;
							}
						} else {
							row = flow.addNode(fr);
						}

						this.updateFlowerState(type, fr, row);
					}

					// The flower guide ends after a refresh that had units to insert; until then
					// the "friend" tab event in invoke skips refreshing.
					this.flowerGuideActive = false;
				}

			}
		}
	}

	/**
	 * Sends "addStranger" unless the id is empty, is the player's own, or is already in the
	 * strangers map; the local map is not changed here.
	 */
	public final void addStranger(String rId) {
		if (!Utils.isNullOrEmpty(rId)) {
			PlayerUnit pu = PlayerUnit.mainPlayer;
			if (!pu.getGId().equals(rId)) {
				boolean exists = this.strangersByName.containsKey(rId);
				if (!exists) {
					try {
						ConnectionManager cm = ConnectionManager.getInstance();
						String gId = pu.getGId();
						DataObject data = new DataObject();
						data.put("stranger", rId);
						Packet pkt = FriendRequest.buildRequest(gId, "addStranger", data.toString());
						cm.sendPacket(pkt);
					} catch (Exception exc) {
						exc.printStackTrace();
						AppLog.logException(this, exc);
					}
				}
			}
		}
	}

	/**
	 * The confirmation text differs when the target is already a friend. The dialog is added under
	 * pu, and its "tBlkok" button is handled in handleConfirmButton.
	 */
	public final void confirmBlack(PlayerUnit pu) {
		if (pu != null) {
			String id = pu.getGId();
			String name = pu.getName();
			boolean hasf = this.hasFriend(id);
			String cztitle = Strings.get("STR_CZQR");
			String cz[] = new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") };
			String black;
			if (hasf) {
				black = String.format(Strings.get("STR_FRIEND_TO_BLACK_CONFIRM"), new Object[] { name });
			} else {
				black = String.format(Strings.get("STR_TO_BLACK_CONFIRM"), new Object[] { name });
			}

			pu.addChild(Strings.showDialog(cztitle, black, cz, new String[] { "tBlkok", "tBlkcl" }), true);
		}
	}

	/**
	 * Hostile (2) and blacklisted (3) units need a confirmation handled as "addfok"; any other
	 * type sends the request at once. u must not be null.
	 */
	public final void confirmAddFriend(PlayerUnit u, int type) {
		String name = u.getName();
		String cztitle = Strings.get("STR_CZQR");
		String cz[] = new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") };
		String addF;
		Packet pkt;
		switch (type) {
		case 2:
			addF = String.format(Strings.get("STR_HOSTILE_TO_FRIEND_CONFIRM"), new Object[] { name });
			u.addChild(Strings.showDialog(cztitle, addF, cz, new String[] { "addfok", "addfcl" }), true);
			break;
		case 3:
			addF = String.format(Strings.get("STR_BLACK_TO_FRIEND_CONFIRM"), new Object[] { name });
			u.addChild(Strings.showDialog(cztitle, addF, cz, new String[] { "addfok", "addfcl" }), true);
			break;
		default:
			try {
				ConnectionManager cm = ConnectionManager.getInstance();
				pkt = FriendRequest.requestAddFriend(PlayerUnit.mainPlayer.getGId(), u.getGId());
				cm.sendPacket(pkt);
			} catch (Exception exc) {
				AppLog.logException(this, exc);
			}
		}

	}

	/**
	 * Ignores an empty key or a null record; a new record for the same key replaces the old one.
	 */
	public final void putRewardRecord(String key, DataObject record) {
		if (!Utils.isNullOrEmpty(key) && record != null) {
			this.rewardRecords.put(key, record);
		}
	}

	/**
	 * Acts only on units in the friend list; other ids are ignored.
	 */
	public final void setFriendAttribute(String rId, String key, Object value) {
		if (!Utils.isNullOrEmpty(rId) && !Utils.isNullOrEmpty(key)) {
			PlayerUnit ru = (PlayerUnit) this.friendsByName.get(rId);
			if (ru != null) {
				ru.setProperty(key, value);
			}

		}
	}

	/**
	 * When the search screen is not open it is loaded and filled; when it is open, only a shake
	 * refresh redraws it. Rows follow the hashtable's enumeration order and skip the player. With
	 * hideFriends, friends are left out; otherwise each row's add button reads Added or Add. The
	 * shake guide ends here.
	 */
	public final void refreshFindResults(boolean shake, boolean hideFriends) {
		Layer fd = null;
		Widget findfrd = ParkerGame.findScene("findfrd");
		if (findfrd == null) {
			fd = ParkerGame.loadScreen("findfrd", null);
			ParkerGame.releaseScreen(fd);
		} else if (!shake) {
			return;
		} else {
			fd = (Layer) findfrd;
		}

		closeShakeFriend();
		TextLabel total = (TextLabel) fd.findByName("total");
		String totaltxt = Strings.get("STR_FIND_TOTALNUM");
		FlowContainer flow = (FlowContainer) fd.findByName("flist");
		flow.clearChildren();
		int nums = 0;
		Enumeration enumeration = this.findResults.elements();

		while (enumeration.hasMoreElements()) {
			PlayerUnit fr = (PlayerUnit) enumeration.nextElement();
			if (!fr.getGId().equals(PlayerUnit.mainPlayer.getGId())) {
				if (hideFriends) {
					if (!this.hasFriend(fr.getGId())) {
						flow.addNode(fr);
						++nums;
					}
				} else {
					Widget row = flow.addNode(fr);
					++nums;
					if (row != null) {
						PaddedWidget addfrd = (PaddedWidget) row.findByName("addfrd");
						if (this.hasFriend(fr.getGId())) {
							addfrd.setEnabled(false);
							addfrd.setText(Strings.get("STR_ADDED"));
						} else {
							addfrd.setEnabled(true);
							addfrd.setText(Strings.get("STR_ADD"));
						}
					}
				}
			}
		}

		total.setText(String.format(totaltxt, new Object[] { "" + nums }));
		if (this.shakeGuideActive) {
			this.shakeGuideActive = false;
			this.updateAddFriendGuide();
		}

	}

	/**
	 * Loads the friend screen, selects tab index 0 to 4 (a larger index selects none), asks the
	 * server for fresh lists and redraws the player's own info. It always returns true.
	 */
	public final boolean openFriendPanel(int index) {
		String itids[] = new String[] { "itfrd", "itht", "itbk", "itrc", "itaf" };
		Layer fdl = (Layer) ParkerGame.loadScreen("frnd", null);
		ParkerGame.releaseScreen(fdl);
		if (index < itids.length) {
			ContainerCell cc = (ContainerCell) fdl.findByName(itids[index]);
			if (cc != null) {
				cc.isScrollable(); // as a finger: its page (SlotLink) comes forward, its action runs
				cc.setSelected(true); // after: the tab that held the focus (the first, once every tab has a page) loses its selection
			}
		}

		this.syncFriendLists();
		this.refreshMyInfo();
		return true;
	}

	/**
	 * Updates feeling and level on the friend named by "targetId". Null data, or a target that is
	 * not a friend, still returns true; only a parse failure returns false.
	 */
	public final boolean updateFeelingFromData(DataObject dat) {
		if (dat == null) {
			return true;
		} else {
			try {
				String fid = dat.getString("targetId");
				int feeling = dat.getInt("feeling");
				int feelingLevel = dat.getInt("level");
				PlayerUnit pp = (PlayerUnit) this.friendsByName.get(fid);
				if (pp != null) {
					pp.setProperty("feeling", feeling);
					pp.setProperty("feelingLevel", feelingLevel);
				}

				return true;
			} catch (Exception exc) {
				exc.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Replaces one map (1 friends, 2 hostile, 3 blacklist, 4 strangers, 5 search results) with the
	 * units in the named array. The map is cleared even when the array is empty, so an empty array
	 * empties it; if reading the array throws, the map is left as it was. A failure mid-loop keeps
	 * the units already stored. It always returns true.
	 */
	public final boolean loadFriendList(DataObject dat, String listname, byte type) {
		if (dat != null) {
			try {
				JsonArray flis = dat.getArray(listname);
				switch (type) {
				case 1:
					this.friendsByName.clear();
					break;
				case 2:
					this.hostileByName.clear();
					break;
				case 3:
					this.blackByName.clear();
					break;
				case 4:
					this.strangersByName.clear();
					break;
				case 5:
					this.findResults.clear();
				}

				if (flis != null && flis.size() != 0) {
					try {
						for (int i = 0; i < flis.size(); i++) {
							DataObject fd = flis.getObject(i);
							PlayerUnit fr = new PlayerUnit();
							fr.loadInto(fd, fr.getMap());
							switch (type) {
							case 1:
								putFriendByName(this.friendsByName, fr);
								break;
							case 2:
								putFriendByName(this.hostileByName, fr);
								break;
							case 3:
								putFriendByName(this.blackByName, fr);
								break;
							case 4:
								putFriendByName(this.strangersByName, fr);
								break;
							case 5:
								putFriendByName(this.findResults, fr);
							}
						}
					} catch (Exception exc) {
						exc.printStackTrace();
						AppLog.logException(this, exc);
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Dispatches in a fixed order: the HUD toggle and "fdclose"; tab, flower and row buttons while
	 * "frnd" is open; search and shake; the four helper handlers; picker items; search actions;
	 * the guide buttons; the pay-flower dialog; the received-blessing dialog; and the reward
	 * panel. The first branch that handles the event ends the chain. An open dialog without a
	 * listener consumes the event by returning true.
	 */
	@Override
	public final boolean invoke(Object source, Object[] params) {
		boolean handled = false;
		boolean eventHandled = false;
		// While the friend screen is open the button closes it together with any row menu;
		// otherwise it opens the screen on its first tab.
		if ("go".equals(source) && params.length > 0 && "frnd".equals(params[0])) { // the HUD's friends button
			Widget frnd = ParkerGame.findScene("frnd");
			if (frnd != null) {
				frnd.removeFromParent();
				closeRowMenus();
				return true;
			}
			return this.openFriendPanel(0);
		}
		if ("fdclose".equals(source)) { // findfrd closes ('^'), and its rows' menu with it
			closeRowMenus();
			return true;
		}
		if (ParkerGame.findScene("frnd") != null) {
			if ("setbtn".equals(source)) {
				this.initSettings();
				handled = true;
			} else if ("friend".equals(source)) {
				if (!this.flowerGuideActive) {
					this.refreshFriendByType((byte) 1);
				}

				handled = true;
			} else if ("hostile".equals(source)) {
				this.refreshFriendByType((byte) 2);
				handled = true;
			} else if ("black".equals(source)) {
				this.refreshFriendByType((byte) 3);
				handled = true;
			} else if ("recent".equals(source)) {
				this.refreshFriendByType((byte) 4);
				handled = true;
			} else if ("addfrd".equals(source)) {
				this.updateAddFriendGuide();
				handled = true;
			} else if ("btnfreeflower".equals(source)) {
				// A free flower resets the pay choices to one named flower, sends "freeBless" and
				// starts a 3000 ms countdown.
				PlayerUnit targetU = (PlayerUnit) params[0];
				this.payIndex = 0;
				this.isAnonymous = false;

				try {
					ConnectionManager cm = ConnectionManager.getInstance();
					String gId2 = PlayerUnit.mainPlayer.getGId();
					String id = targetU.getGId();
					DataObject data = new DataObject();
					data.put("target", id);
					Packet pkt = FriendRequest.buildRequest(gId2, "freeBless", data.toString());
					cm.sendPacket(pkt);
				} catch (Exception exc) {
					exc.printStackTrace();
					AppLog.logException(this, exc);
				}

				RiskSceneController.getInstance().addCountdown("freeBless", 3000);
				handled = true;
			} else if ("btnpayflower".equals(source)) {
				PlayerUnit targetU = (PlayerUnit) params[0];
				this.showPayFlower(targetU);
				handled = true;
			} else if ("btnBlessRwd".equals(source)) {
				this.refreshBlessPanel();
				handled = true;
			} else if ("clfditm".equals(source)) {
				this.onFriendItemClick(params, this.typeFriend);
				handled = true;
			} else if ("clhtitm".equals(source)) {
				this.onFriendItemClick(params, this.typeHostile);
				handled = true;
			} else if ("clbkitm".equals(source)) {
				this.onFriendItemClick(params, this.typeBlack);
				handled = true;
			} else if ("clrcitm".equals(source)) {
				this.onFriendItemClick(params, 4);
				handled = true;
			}
		}

		if (handled) {
			eventHandled = true;
		} else if (ParkerGame.findScene("frnd") != null) {
			if ("queryfrd".equals(source)) {
				this.refreshFindResults(false, false);
				// Cached results are shown first; a new query is sent only when none are cached.
				if (this.findResults.size() == 0) {
					this.queryAvatarList("", (String) null);
				}

				handled = true;
			} else if ("shakefrd".equals(source)) {
				// The shake screen is loaded only once; the detector is started every time, and
				// during the guide the start time feeds checkFriendGuide.
				if (ParkerGame.findScene("shakfrnd") == null) {
					Widget qx = ParkerGame.loadScreen("shakfrnd", null);
					ParkerGame.releaseActor(qx);
				}

				this.eventListener.start();
				if (this.shakeGuideActive) {
					this.shakeStartTime = System.currentTimeMillis();
				}

				handled = true;
			}
		}

		if (handled) {
			eventHandled = true;
		} else if (this.handleFriendButton(source)) {
			eventHandled = true;
		} else if (this.handleFindButton(source)) {
			eventHandled = true;
		} else if (this.handleConfirmButton(source)) {
			eventHandled = true;
		} else if (this.handleSettingButton(source)) {
			eventHandled = true;
		} else {
			// Picking a province also sets the city to that province's first city, e.g. index 3
			// gives CITIES[3][0]; initSettings then reattaches the panel.
			if (ParkerGame.findScene("setlist") != null) {
				if ("stitm".equals(source)) {
					Widget myset = ParkerGame.findScene("myset");
					PaddedWidget prv = (PaddedWidget) myset.findByName("province");
					PaddedWidget cty = (PaddedWidget) myset.findByName("city");
					PaddedWidget age = (PaddedWidget) myset.findByName("age");
					GameEntity u = (GameEntity) params[0];
					String text = u.getString("text");
					int listType = u.getInt("listtype");
					int index = u.getInt("index");
					switch (listType) {
					case 1:
						this.provinceIndex = index;
						prv.setText(text);
						cty.setText(CITIES[this.provinceIndex][0]);
						break;
					case 2:
						cty.setText(text);
						break;
					case 3:
						age.setText(text);
					}

					this.initSettings();
					handled = true;
				}
			}

			if (handled) {
				eventHandled = true;
			} else if (this.handleFindAction(source, params)) {
				eventHandled = true;
			} else {
				Widget frndgd = ParkerGame.findScene("frdguide");
				// The friend-guide button selects the add-friend tab when the friend screen is
				// open, or opens the screen on that tab, and closes the guide.
				if (frndgd != null && "openfrdgd".equals(source)) {
					Widget frnd = ParkerGame.findScene("frnd");
					if (frnd != null) {
						ContainerCell itaf = (ContainerCell) frnd.findByName("itaf");
						if (itaf != null) {
							itaf.setSelected(true);
							itaf.runEnterScript();
						}
					} else {
						this.openFriendPanel(4);
					}

					frndgd.removeFromParent();
					handled = true;
				}

				if (handled) {
					eventHandled = true;
				} else {
					// Reopens the friend screen on its first tab and closes the flower guide; this
					// branch leaves handled false, so the checks below still run.
					if (ParkerGame.findScene("flowergd") != null && "btnshowfrd".equals(source)) {
						Widget frnd = ParkerGame.findScene("frnd");
						if (frnd != null) {
							frnd.removeFromParent();
						}

						FriendManager.getInstance().openFriendPanel(0);
						Widget flowergd = ParkerGame.findScene("flowergd");
						if (flowergd != null) {
							flowergd.removeFromParent();
						}
					}

					Widget payflower = ParkerGame.findScene("payflower");
					if (payflower != null) {
						PlayerUnit targetU = (PlayerUnit) payflower.getListener();
						if (targetU == null) {
							return true;
						}

						if ("btnoned".equals(source)) {
							this.payIndex = 0;
							this.showPayFlower(targetU);
							handled = true;
						} else if ("btntend".equals(source)) {
							this.payIndex = 1;
							this.showPayFlower(targetU);
							handled = true;
						} else if ("btnninetynine".equals(source)) {
							this.payIndex = 2;
							this.showPayFlower(targetU);
							handled = true;
						} else if ("btnhaveName".equals(source)) {
							this.isAnonymous = false;
							this.showPayFlower(targetU);
							handled = true;
						} else if ("btnNoName".equals(source)) {
							this.isAnonymous = true;
							this.showPayFlower(targetU);
							handled = true;
						} else if ("btnpayBless".equals(source)) {
							// Sends at once when enough flower items are held. Otherwise the
							// shortfall is priced in gold: 10 flowers with 4 held at price 2 need
							// 12 gold, which brings a confirmation when the player has it, or
							// closes the dialog and shows the no-money dialog when not.
							String tId = targetU.getGId();
							int num = this.blessAmounts[this.payIndex];
							int price = GameUtils.countGoodsItem("1duomeigui");
							CooldownArc bag = CooldownArc.getInstance();
							String itId = "itemTemplate-43222";
							int itemCou = bag.countItem(itId);
							Object ob = targetU.getRaw("blessBack");
							boolean blessback = ob != null && ob instanceof Boolean ? ((Boolean) ob).booleanValue() : false;
							if (itemCou >= num) {
								this.sendBless(tId, num, this.isAnonymous, blessback);
								payflower.removeFromParent();
							} else {
								// missing flowers are bought with gold
								int needGold = (num - itemCou) * price;
								int gold = PlayerUnit.mainPlayer.getSuperMoney();
								if (gold >= needGold) {
									String prf = Strings.get("STR_PAY_FLOWER_CONFIRM");
									prf = String.format(prf, new Object[] { "" + needGold });
									String confirmids[] = new String[] { "payFlowerOk", "payFlowerCancel" };
									String cz[] = new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") };
									Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"), prf, cz, confirmids);
								} else {
									payflower.removeFromParent();
									GameUtils.showNoMoneyDialog();
								}
							}

							handled = true;
						} else if ("payFlowerOk".equals(source)) {
							String tId = targetU.getGId();
							int num = this.blessAmounts[this.payIndex];
							Object ob = targetU.getRaw("blessBack");
							boolean blessback = ob != null && ob instanceof Boolean ? ((Boolean) ob).booleanValue() : false;
							this.sendBless(tId, num, this.isAnonymous, blessback);
							payflower.removeFromParent();
							handled = true;
						}
					}

					if (handled) {
						eventHandled = true;
					} else {
						Widget rcvbless = ParkerGame.findScene("rcvbless");
						if (rcvbless != null) {
							GameEntity ge = (GameEntity) rcvbless.getListener();
							if (ge == null) {
								return true;
							}

							// Builds a temporary unit from the sender with blessBack set, so that
							// the pay dialog and sendBless mark the reply as a blessing back.
							if ("btnblessback".equals(source)) {
								String source2 = ge.getString("from");
								String name = ge.getString("fromName");
								PlayerUnit tempu = new PlayerUnit();
								tempu.setProperty("gId", source2);
								tempu.setProperty("name", name);
								tempu.setProperty("blessBack", Boolean.valueOf(true));
								this.showPayFlower(tempu);
								rcvbless.removeFromParent();
								handled = true;
							}
						}
					}

					if (handled) {
						eventHandled = true;
					} else {
						Widget hyzfjl = ParkerGame.findScene("hyzfjl");
						if (hyzfjl != null) {
							// The "*1" buttons stand for tiers not yet reached and only show a
							// toast. The "*2" buttons claim the tier ids that refreshBlessPanel
							// stored on the panel's listener.
							if (!"btnds1".equals(source) && !"btndr1".equals(source) && !"btnws1".equals(source) && !"btnwr1".equals(source)) {
								GameEntity he = (GameEntity) hyzfjl.getListener();
								if (he == null) {
									return true;
								}

								if ("btnds2".equals(source)) {
									this.getBlessReward(he.getString("dsRewardId"));
									handled = true;
								} else if ("btndr2".equals(source)) {
									this.getBlessReward(he.getString("drRewardId"));
									handled = true;
								} else if ("btnws2".equals(source)) {
									this.getBlessReward(he.getString("wsRewardId"));
									handled = true;
								} else if ("btnwr2".equals(source)) {
									this.getBlessReward(he.getString("wrRewardId"));
									handled = true;
								}
							} else {
								Strings.showToast(Strings.get("STR_BLESS_NOENOUGH"));
								handled = true;
							}
						}

						if (handled) {
							eventHandled = true;
						}
					}
				}
			}
		}

		return eventHandled;
	}

	/**
	 * Membership test on the friend list only.
	 */
	public final boolean hasFriend(String id) {
		return this.friendsByName.containsKey(id);
	}

	/**
	 * Friend list only; an empty id or a non-friend gives 0, and a negative level is reported as
	 * 0.
	 */
	public final int getFeelingLevel(String rId) {
		if (Utils.isNullOrEmpty(rId)) {
			return 0;
		} else {
			PlayerUnit ru = (PlayerUnit) this.friendsByName.get(rId);
			if (ru != null) {
				int feelingLevel = ru.getInt("feelingLevel");
				return feelingLevel < 0 ? 0 : feelingLevel;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Lets refreshShakeFriend send its next query.
	 */
	public final void clearSendFlag() {
		this.findRequested = false;
	}

	/**
	 * Each member's gId goes through addStranger, which skips the player, empty ids and known
	 * strangers; a failure stops the loop and is logged.
	 */
	public final void removeMembers(DataObject dat) {
		if (dat != null) {
			try {
				JsonArray members = dat.getArray("members");
				if (members != null && members.size() > 0) {
					for (int i = 0; i < members.size(); i++) {
						DataObject member = members.getObject(i);
						String mId = member.getString("gId");
						this.addStranger(mId);
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				AppLog.logException(this, exc);
			}

		}
	}

	/**
	 * Queues the blessing and shows the HUD blessing tip; the queue is created at construction, so
	 * the size test after adding always sees at least one entry.
	 */
	public final void addPendingBlessing(DataObject dat) {
		if (dat != null) {
			if (this.pendingBlessings != null) {
				this.pendingBlessings.add(dat);
			}

			if (this.pendingBlessings.size() > 0) {
				RiskSceneController.getInstance().blessTip.setVisible(true);
			}

		}
	}

	/**
	 * Returns the flag set when a shake query is sent and cleared by clearSendFlag.
	 */
	public final boolean isFriendPanelOpen() {
		return this.findRequested;
	}

	/**
	 * Removes feeling and feelingLevel from a friend. An empty id gives true, a non-friend false.
	 */
	public final boolean clearFeeling(String rId) {
		if (Utils.isNullOrEmpty(rId)) {
			return true;
		} else {
			PlayerUnit ru = (PlayerUnit) this.friendsByName.get(rId);
			if (ru != null) {
				ru.remove("feeling");
				ru.remove("feelingLevel");
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Files a claimed-reward record under the first track whose tier list contains its id, checked
	 * in the order daily send, daily receive, weekly send, weekly receive; an id found only in
	 * "wsRewardData" goes under "weeklySendNum". Unknown ids are ignored, and a record without an
	 * id is logged as a failure.
	 */
	public final void routeRewardRecord(DataObject rr) {
		if (rr != null) {
			try {
				String rId = rr.getString("rewardId");
				DataObject buff = GearManager.getInstance().getBuff("bless-1001");
				JsonArray dsrwdList = buff.getArray("dsRewardData");

				int i;
				for (i = 0; i < dsrwdList.size(); i++) {
					if (rId.equals(dsrwdList.getObject(i).getString("rewardId"))) {
						this.putRewardRecord("dailySendNum", rr);
						return;
					}
				}

				dsrwdList = buff.getArray("drRewardData");

				for (i = 0; i < dsrwdList.size(); i++) {
					if (rId.equals(dsrwdList.getObject(i).getString("rewardId"))) {
						this.putRewardRecord("dailyReceiveNum", rr);
						return;
					}
				}

				dsrwdList = buff.getArray("wsRewardData");

				for (i = 0; i < dsrwdList.size(); i++) {
					if (rId.equals(dsrwdList.getObject(i).getString("rewardId"))) {
						this.putRewardRecord("weeklySendNum", rr);
						return;
					}
				}

				dsrwdList = buff.getArray("wrRewardData");

				for (i = 0; i < dsrwdList.size(); i++) {
					if (rId.equals(dsrwdList.getObject(i).getString("rewardId"))) {
						this.putRewardRecord("weeklyReceiveNum", rr);
						return;
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				AppLog.logException(this, exc);
			}
		}

	}

	public final boolean isSentBlessToday() {
		return this.sentBlessToday;
	}

	/**
	 * Searches friends, hostiles, blacklist and strangers in that order and returns the first hit;
	 * search results are not searched, and an empty id gives null.
	 */
	public final PlayerUnit findFriendById(String tId) {
		PlayerUnit targetP = null;
		if (!GameUtils.isEmptyString(tId)) {
			if (this.friendsByName.containsKey(tId)) {
				targetP = (PlayerUnit) this.friendsByName.get(tId);
			} else if (this.hostileByName.containsKey(tId)) {
				targetP = (PlayerUnit) this.hostileByName.get(tId);
			} else if (this.blackByName.containsKey(tId)) {
				targetP = (PlayerUnit) this.blackByName.get(tId);
			} else if (this.strangersByName.containsKey(tId)) {
				targetP = (PlayerUnit) this.strangersByName.get(tId);
			}
		}

		return targetP;
	}

	public final void markSentBlessToday() {
		this.sentBlessToday = true;
	}

	public final Hashtable getFriendsMap() {
		return this.friendsByName;
	}

	/**
	 * Reads the guide and blessed-today flags once per session; when no preferences exist for the
	 * player, guideLoaded stays false and the next call tries again.
	 */
	public final void loadGuideState() {
		if (!this.guideLoaded) {
			ConfigStore.getInstance();
			Preferences prefs = ConfigStore.getConfig(PlayerUnit.mainPlayer.getGId());
			if (prefs != null) {
				this.haveGuideFriend = prefs.getBoolean("haveGuideFriend");
				this.haveGuideBless = prefs.getBoolean("haveGuideBless");
				this.sentBlessToday = prefs.getBoolean("haveSendBless");
				this.guideLoaded = true;
			}
		}
	}

	public final boolean isHostile(String id) {
		return this.hostileByName.containsKey(id);
	}

	/**
	 * Acts only while the shake screen is open. Results under 10 seconds old are redrawn with
	 * friends hidden, e.g. a query 4 s ago that returned 6 players. Otherwise one query for the
	 * other gender is sent, "female" giving "male" and any other value "female", and findRequested
	 * blocks further queries until clearSendFlag.
	 */
	public final void refreshShakeFriend() {
		if (ParkerGame.findScene("shakfrnd") != null) {
			long currTime = System.currentTimeMillis();
			long diff = currTime - this.lastFindTime;
			if (diff < 10000L && this.findResults.size() > 0) {
				this.refreshFindResults(true, true);
			} else if (!this.findRequested) {
				String sex = PlayerUnit.mainPlayer.getGender();
				if (sex.equals("female")) {
					sex = "male";
				} else {
					sex = "female";
				}

				this.queryAvatarList("", sex);
				this.lastFindTime = System.currentTimeMillis();
				this.findRequested = true;
			}

		}
	}

	public final boolean isBlack(String id) {
		return this.blackByName.containsKey(id);
	}

	/**
	 * Runs only once the map scene and its board exist. Friends, hostiles and blacklist are always
	 * requested; strangers only when the local strangers map is not empty.
	 */
	public final void syncFriendLists() {
		if (MapScene.instance != null && MapScene.instance.getBoard() != null) {
			long currTime = System.currentTimeMillis();
			long diff = currTime - this.lastPollTime;
			String gId = PlayerUnit.mainPlayer.getGId();
			int listSize = this.friendsByName.size();
			Packet pkt = FriendRequest.requestFriends(gId);
			ConnectionManager.getInstance().sendPacket(pkt);
			listSize = this.hostileByName.size();
			pkt = FriendRequest.requestHostiles(gId);
			ConnectionManager.getInstance().sendPacket(pkt);
			listSize = this.blackByName.size();
			pkt = FriendRequest.requestBlackList(gId);
			ConnectionManager.getInstance().sendPacket(pkt);
			listSize = this.strangersByName.size();
			if (listSize > 0) {
				pkt = FriendRequest.requestStrangers(gId);
				ConnectionManager.getInstance().sendPacket(pkt);
			}

			this.lastPollTime = System.currentTimeMillis();
		}

	}

	/**
	 * Remembers the id for getAvatarId before sending; the request's sender id is "".
	 */
	public final void queryAvatarInfo(String avatarId) {
		if (avatarId != null) {
			this.avatarId = avatarId;

			try {
				DataObject data = new DataObject();
				data.put("avatarId", avatarId);
				Packet p = FriendRequest.buildRequest("", "getAvatarInfo", data.toString());
				ConnectionManager.getInstance().sendPacket(p);
			} catch (DataException exc) {
				exc.printStackTrace();
			}

		}
	}

	/**
	 * Compares Calendar field 5 (DAY_OF_MONTH) of now with that of lastLoginDay, or of the
	 * player's "lastLoginTime" before the first change. When they differ, bless info, bless reward
	 * info and sign-in info are requested and now is recorded. Example: last login on the 14th,
	 * now the 15th, so all three requests go out.
	 */
	public final void checkDailyLogin() {
		long currTime = System.currentTimeMillis();
		// checked at most every two minutes
		if (currTime - this.lastSyncTime >= 120000L) {
			this.lastSyncTime = System.currentTimeMillis();
			Date date1 = new Date(currTime);
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(date1);
			int day1 = cal1.get(5);
			long pastTime = this.lastLoginDay;
			if (pastTime == 0L) {
				pastTime = PlayerUnit.mainPlayer.getLong("lastLoginTime");
			}

			Date date2 = new Date(pastTime);
			Calendar cal2 = Calendar.getInstance();
			cal2.setTime(date2);
			int day2 = cal2.get(5);
			if (day1 != day2) {
				ConnectionManager.getInstance().sendPacket(FriendRequest.requestBlessInfo(PlayerUnit.mainPlayer.getGId()));
				ConnectionManager.getInstance().sendPacket(FriendRequest.requestBlessRewardInfo(PlayerUnit.mainPlayer.getGId()));
				ConnectionManager.getInstance().sendPacket(GiftRequest.requestSignInfo(PlayerUnit.mainPlayer.getGId()));
				this.lastLoginDay = System.currentTimeMillis();
			}

		}
	}

	/**
	 * Shows the oldest pending blessing in the shared dialog, rebinding it to the new entry, then
	 * removes that entry. The HUD tip's visibility follows whatever is left, including when the
	 * queue was already empty.
	 */
	public final void showNextPendingBless() {
		if (this.pendingBlessings.size() > 0) {
			DataObject buff = (DataObject) this.pendingBlessings.get(0);
			GameEntity blessInfo = new GameEntity();
			blessInfo.loadInto(buff, blessInfo.getMap());
			Widget rcvbless = ParkerGame.findScene("rcvbless");
			if (rcvbless == null) {
				rcvbless = ParkerGame.loadScreen("rcvbless", blessInfo);
			} else if (blessInfo != rcvbless.getListener()) {
				rcvbless.setListener(blessInfo);
				blessInfo.addChild(rcvbless, true);
			}

			String sId = blessInfo.getString("from");
			String name = blessInfo.getString("fromName");
			// blessBack may arrive as a string or a Boolean; anything else counts as false.
			Object ot = blessInfo.getRaw("blessBack");
			boolean blessBack = false;
			if (ot != null) {
				if (ot instanceof String) {
					blessBack = Boolean.parseBoolean((String) ot);
				} else if (ot instanceof Boolean) {
					blessBack = ((Boolean) ot).booleanValue();
				}
			}

			// A negative amount, as for a missing field, is shown as 1.
			int amount = blessInfo.getInt2("amount");
			if (amount < 0) {
				amount = 1;
			}

			int serverId = GameUtils.parseServerId(sId);
			String bgtxt = String.format(Strings.get("STR_HOWMANY_FLOWERS"), new Object[] { "" + amount });
			bgtxt = GameUtils.buildXmlTag(bgtxt, "blue");
			String sidd = String.format(Strings.get("STR_SERVERID"), new Object[] { "" + serverId });
			sidd = String.valueOf(sidd) + name;
			sidd = GameUtils.buildXmlTag(sidd, "blue");
			PaddedWidget blessBlack = (PaddedWidget) rcvbless.findByName("blessBlack");
			PaddedWidget thx = (PaddedWidget) rcvbless.findByName("thx");
			ReflowText disc = (ReflowText) rcvbless.findByName("disc");
			String txt;
			// A blessing that itself answers one offers only thanks; any other offers a bless-back
			// button, handled in invoke as "btnblessback".
			if (blessBack) {
				txt = Strings.get("STR_RECEIVE_BLESS_INFO2");
				blessBlack.setVisible(false);
				thx.setVisible(true);
			} else {
				txt = Strings.get("STR_RECEIVE_BLESS_INFO1");
				blessBlack.setVisible(true);
				thx.setVisible(false);
			}

			txt = String.format(txt, new Object[] { sidd, bgtxt });
			disc.setText(txt);
			ParkerGame.releaseActor(rcvbless);
			this.pendingBlessings.remove(buff);
		}

		if (this.pendingBlessings.size() > 0) {
			RiskSceneController.getInstance().blessTip.setVisible(true);
		} else {
			RiskSceneController.getInstance().blessTip.setVisible(false);
		}

	}

	/**
	 * Binds the info panel to the main player and shows the reward reminder whenever
	 * hasPendingReward is true.
	 */
	public final void refreshMyInfo() {
		Widget frnd = ParkerGame.findScene("frnd");
		if (frnd != null) {
			Widget myinfo = frnd.findByName("myinfo");
			PlayerUnit.mainPlayer.addChild(myinfo, true);
			Widget remind = frnd.findByName("remind");
			if (remind != null) {
				if (this.hasPendingReward()) {
					remind.setVisible(true);
				} else {
					remind.setVisible(false);
				}
			}

		}
	}

	/**
	 * Updates the add buttons of the search rows already shown, e.g. after a new friendship,
	 * without rebuilding the list.
	 */
	public final void refreshFindList() {
		Widget findfrd = ParkerGame.findScene("findfrd");
		if (findfrd != null) {
			FlowContainer flow = (FlowContainer) findfrd.findByName("flist");

			for (Widget curr = flow.firstActiveChild(); curr != null; curr = curr.next) {
				PlayerUnit fr = (PlayerUnit) curr.getListener();
				if (fr != null) {
					PaddedWidget addfrd = (PaddedWidget) curr.findByName("addfrd");
					if (this.hasFriend(fr.getGId())) {
						addfrd.setEnabled(false);
						addfrd.setText(Strings.get("STR_ADDED"));
					} else {
						addfrd.setEnabled(true);
						addfrd.setText(Strings.get("STR_ADD"));
					}
				}
			}

		}
	}

	/**
	 * Same reward reminder as refreshMyInfo, on the main view's friend entry; does nothing until
	 * the main view exists.
	 */
	public final void refreshFriendRemind() {
		if (RiskSceneController.getInstance().getMainView() != null) {
			Widget rsk = RiskSceneController.getInstance().getMainView().findByName("rsklt");
			Widget hyit = rsk.findByName("hyit");
			if (hyit != null) {
				Widget remind = hyit.findByName("frdRemind");
				if (this.hasPendingReward()) {
					remind.setVisible(true);
				} else {
					remind.setVisible(false);
				}

			}
		}
	}

	/**
	 * Fills the reward panel from one GameEntity holding counts, needs, gauges and tier ids. Each
	 * track shows its *3 widget once done, its *2 claim button when the count reaches the need,
	 * e.g. 5 of 5, and its *1 widget otherwise, e.g. 4 of 5. Negative counts are shown as 0.
	 */
	public final void refreshBlessPanel() {
		Widget hyzfjl = ParkerGame.findScene("hyzfjl");
		boolean created;
		if (hyzfjl == null) {
			hyzfjl = ParkerGame.loadScreen("hyzfjl", null);
			created = true;
		} else {
			created = false;
		}

		PaddedWidget ds1 = (PaddedWidget) hyzfjl.findByName("ds1");
		PaddedWidget dr1 = (PaddedWidget) hyzfjl.findByName("dr1");
		PaddedWidget ws1 = (PaddedWidget) hyzfjl.findByName("ws1");
		PaddedWidget wr1 = (PaddedWidget) hyzfjl.findByName("wr1");
		PaddedWidget ds2 = (PaddedWidget) hyzfjl.findByName("ds2");
		PaddedWidget dr2 = (PaddedWidget) hyzfjl.findByName("dr2");
		PaddedWidget ws2 = (PaddedWidget) hyzfjl.findByName("ws2");
		PaddedWidget wr2 = (PaddedWidget) hyzfjl.findByName("wr2");
		Widget ds3 = hyzfjl.findByName("ds3");
		Widget dr3 = hyzfjl.findByName("dr3");
		Widget ws3 = hyzfjl.findByName("ws3");
		Widget wr3 = hyzfjl.findByName("wr3");
		PlayerUnit pu = PlayerUnit.mainPlayer;
		GameEntity rl = new GameEntity();
		// The entity becomes the panel's listener, where invoke reads the tier ids for the claim
		// buttons.
		rl.addChild(hyzfjl, true);
		int dailySendNum = pu.getInt("dailySendNum");
		int weeklySendNum = pu.getInt("weeklySendNum");
		int dailyReceiveNum = pu.getInt("dailyReceiveNum");
		int weeklyReceiveNum = pu.getInt("weeklyReceiveNum");
		int needNum = 0;
		int rcvNeedNum = 0;
		int wsNeednum = 0;
		int wrNeednum = 0;
		if (dailySendNum < 0) {
			dailySendNum = 0;
		}

		if (weeklySendNum < 0) {
			weeklySendNum = 0;
		}

		if (dailyReceiveNum < 0) {
			dailyReceiveNum = 0;
		}

		if (weeklyReceiveNum < 0) {
			weeklyReceiveNum = 0;
		}

		DataObject dsreward = this.findDailySendReward();
		DataObject drreward = this.findDailyReceiveReward();
		DataObject wsreward = this.findWeeklySendReward();
		DataObject wrreward = this.findWeeklyReceiveReward();

		// The ids are stored only after all four needs are read, so a failed tier lookup leaves
		// the later needs at 0 and no ids stored.
		try {
			needNum = dsreward.getInt("needNum");
			rcvNeedNum = drreward.getInt("needNum");
			wsNeednum = wsreward.getInt("needNum");
			wrNeednum = wrreward.getInt("needNum");
			rl.setProperty("dsRewardId", dsreward.getString("rewardId"));
			rl.setProperty("drRewardId", drreward.getString("rewardId"));
			rl.setProperty("wsRewardId", wsreward.getString("rewardId"));
			rl.setProperty("wrRewardId", wrreward.getString("rewardId"));
		} catch (Exception exc) {
			exc.printStackTrace();
			AppLog.logException(this, exc);
		}

		rl.setProperty("dailySendNum", dailySendNum);
		rl.setProperty("dneedSendNum", needNum);
		Object dsgauge = rl.combine("dailySendNum", "dneedSendNum");
		rl.setProperty("dsgauge", dsgauge);
		rl.setProperty("dsggtxt", dsgauge);
		rl.setProperty("weeklySendNum", weeklySendNum);
		rl.setProperty("wneedSendNum", wsNeednum);
		Object wsgauge = rl.combine("weeklySendNum", "wneedSendNum");
		rl.setProperty("wsgauge", wsgauge);
		rl.setProperty("wsggtxt", wsgauge);
		rl.setProperty("dailyReceiveNum", dailyReceiveNum);
		rl.setProperty("dneedReceiveNum", rcvNeedNum);
		Object drgauge = rl.combine("dailyReceiveNum", "dneedReceiveNum");
		rl.setProperty("drgauge", drgauge);
		rl.setProperty("drggtxt", drgauge);
		rl.setProperty("weeklyReceiveNum", weeklyReceiveNum);
		rl.setProperty("wneedReceiveNum", wrNeednum);
		Object wrgauge = rl.combine("weeklyReceiveNum", "wneedReceiveNum");
		rl.setProperty("wrgauge", wrgauge);
		rl.setProperty("wrggtxt", wrgauge);
		if (this.dailySendDone) {
			ds1.setVisible(false);
			ds2.setVisible(false);
			ds3.setVisible(true);
		} else {
			if (dailySendNum >= needNum) {
				ds1.setVisible(false);
				ds2.setVisible(true);
			} else {
				ds1.setVisible(true);
				ds2.setVisible(false);
			}

			ds3.setVisible(false);
		}

		if (this.dailyReceiveDone) {
			dr1.setVisible(false);
			dr2.setVisible(false);
			dr3.setVisible(true);
		} else {
			if (dailyReceiveNum >= rcvNeedNum) {
				dr1.setVisible(false);
				dr2.setVisible(true);
			} else {
				dr1.setVisible(true);
				dr2.setVisible(false);
			}

			dr3.setVisible(false);
		}

		if (this.weeklySendDone) {
			ws1.setVisible(false);
			ws2.setVisible(false);
			ws3.setVisible(true);
		} else {
			if (weeklySendNum >= wsNeednum) {
				ws1.setVisible(false);
				ws2.setVisible(true);
			} else {
				ws1.setVisible(true);
				ws2.setVisible(false);
			}

			ws3.setVisible(false);
		}

		if (this.weeklyReceiveDone) {
			wr1.setVisible(false);
			wr2.setVisible(false);
			wr3.setVisible(true);
		} else if (weeklyReceiveNum >= wrNeednum) {
			wr1.setVisible(false);
			wr2.setVisible(true);
		} else {
			wr1.setVisible(true);
			wr2.setVisible(false);
		}

		// Released only when this call loaded the panel.
		if (created) {
			ParkerGame.releaseActor(hyzfjl);
		}

	}

	/**
	 * At levels 16 to 18 the friend guide opens once per player, recorded in ConfigStore, and
	 * starts the shake guide. While that guide runs and the shake screen is open, results are
	 * refreshed once 10 seconds have passed since the shake started.
	 */
	public final void checkFriendGuide() {
		int level = PlayerUnit.mainPlayer.getLevel();
		if (level > 15 && level < 19 && !this.haveGuideFriend && !this.shakeGuideActive) {
			if (ParkerGame.findScene("frdguide") != null) {
				return;
			}

			Widget wq = ParkerGame.loadScreen("frdguide", null);
			Widget frd = wq.findByName("frdgd");
			TextLabel stext = (TextLabel) frd.findByName("gdna");
			stext.setText(Strings.get("STR_KNOWED"));
			ParkerGame.releaseActor(wq);
			this.shakeGuideActive = true;
			this.haveGuideFriend = true;
			ConfigStore cs = ConfigStore.getInstance();
			cs.setValue(PlayerUnit.mainPlayer.getGId(), "haveGuideFriend", Boolean.valueOf(this.haveGuideFriend));
		}

		if (this.shakeGuideActive && ParkerGame.findScene("shakfrnd") != null) {
			long currTime = System.currentTimeMillis();
			long diff = currTime - this.shakeStartTime;
			if (diff > 10000L) {
				this.refreshShakeFriend();
			}
		}

	}

	/**
	 * Opens the flower guide once per player at levels 17 to 24, only after the friend guide was
	 * shown, the shake guide has ended, some friend qualifies in hasFreeBlessed and no blessing
	 * was sent today; the shown state is recorded in ConfigStore.
	 */
	public final void checkFlowerGuide() {
		int level = PlayerUnit.mainPlayer.getLevel();
		if (level > 16 && level < 25 && this.haveGuideFriend && !this.shakeGuideActive && !this.haveGuideBless && !this.flowerGuideActive
		                && this.hasFreeBlessed() && !this.sentBlessToday) {
			if (ParkerGame.findScene("flowergd") != null) {
				return;
			}

			Widget wq = ParkerGame.loadScreen("flowergd", null);
			Widget frd = wq.findByName("sendfgd");
			TextLabel stext = (TextLabel) frd.findByName("gdna");
			stext.setText(Strings.get("STR_CLICK_OPEN_BLESS"));
			ParkerGame.releaseActor(wq);
			this.haveGuideBless = true;
			this.flowerGuideActive = true;
			ConfigStore cs = ConfigStore.getInstance();
			cs.setValue(PlayerUnit.mainPlayer.getGId(), "haveGuideBless", Boolean.valueOf(this.haveGuideBless));
		}

	}

	public final String getAvatarId() {
		return this.avatarId;
	}

	/**
	 * Clears the lists, pending blessings, reward records, done flags and search throttle, and
	 * makes loadGuideState read the preferences again. Guide flags, pay choices, provinceIndex,
	 * findRequested and the shake timers keep their values.
	 */
	public final void reset() {
		this.dailySendDone = false;
		this.dailyReceiveDone = false;
		this.weeklySendDone = false;
		this.weeklyReceiveDone = false;
		this.guideLoaded = false;
		if (this.friendsByName != null) {
			this.friendsByName.clear();
		}

		if (this.hostileByName != null) {
			this.hostileByName.clear();
		}

		if (this.blackByName != null) {
			this.blackByName.clear();
		}

		if (this.strangersByName != null) {
			this.strangersByName.clear();
		}

		if (this.findResults != null) {
			this.findResults.clear();
		}

		if (this.pendingBlessings != null) {
			this.pendingBlessings.clear();
		}

		if (this.rewardRecords != null) {
			this.rewardRecords.clear();
		}

		this.lastSearchTime = 0L;
		this.lastSearchKey = null;
	}
}
