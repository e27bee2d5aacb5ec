/*
 * Runs the family feature's client side. It sends family requests through ConnectionManager, keeps
 * the latest server data that callers hand in through the setters, and redraws whichever family
 * scenes are open, finding each scene and widget by name. The invoke method receives every UI
 * token and dispatches it by checking, in a fixed order, which scenes are currently open, so the
 * same token can mean different things on different screens. Data objects get bound to widgets
 * with addChild, and later handlers read them back through getListener or from the argument array.
 * Most refresh methods return early unless their scene and tab are showing.
 */
package com.game.login;

import com.game.actor.PlayerUnit;
import com.game.base.GameEntity;
import com.game.config.GearManager;
import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.message.FamilyRequest;
import com.game.message.FriendRequest;
import com.game.message.MailRequest;
import com.game.quest.Quest;
import com.game.util.GameUtils;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.TiledImage;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One lazily created shared instance handles packets, activity events and UI callbacks for every
 * family screen. All of its state is per process and is reset by clearFamilyData.
 */
public final class FamilyManager implements PacketHandler, ActivityListener, Invoker {

	/**
	 * Created on the first getInstance call and kept for the rest of the process.
	 */
	private static FamilyManager instance = null;

	/**
	 * These seven values are the same numbers, 1 to 7, that showMemberMenu puts in the member menu
	 * and handleMemberAction switches on. Those methods use literals, so a change here does not
	 * change the menu.
	 */
	public final int actionChangeLeader;
	public final int actionHireElder;
	public final int actionFireElder;
	public final int actionAddFriend;
	public final int actionTrade;
	public final int actionRemoveMember;
	public final int actionChat;

	// 当前家族列表模式(1: 全部家族列表, 2: 搜索列表)
	private int listMode;

	/**
	 * Family rows stored by setFamilyList. hasAppliedTo searches this list by "gId" to decide
	 * whether a row shows the apply label or the cancel label.
	 */
	private ArrayList familyList;

	/**
	 * The full family record passed to setFamily. It feeds the info, member, incense, log,
	 * management and join-limit views, and each of those logs an error and stops when it is null.
	 */
	private DataObject family;

	/**
	 * The player's own membership record. It is read for "roleFamily", "exploitFamily",
	 * "lastIncenseTime" and "benefitFamily", and it is updated key by key through
	 * setPlayerFamilyValue.
	 */
	private DataObject playerFamily;

	/**
	 * Applications to join the family, each holding a "member" sub-object. The management tab
	 * shows them ten per page.
	 */
	private ArrayList pendingApplies;

	/**
	 * Invitations keyed by "familyId", so a second invite from the same family replaces the first.
	 * The badge is visible while this table is not empty.
	 */
	private Hashtable pendingInvites;

	/**
	 * Players returned by a name search on the invite screen. markInvited flags entries here so
	 * that refreshInviteList labels them as invited.
	 */
	private ArrayList inviteCandidates;

	/**
	 * One-based page number for pendingApplies. The paging buttons clamp it and refreshPendingPage
	 * pulls it back when the list shrinks.
	 */
	private int pageIndex;

	/**
	 * Selects which god refreshPrayInfo describes: 1 picks the sky text and any other value picks
	 * the terra text. btnsky sets 1, btnterra sets 2 and openPrayPanel sets 0.
	 */
	private int prayGod;

	/**
	 * Keyword from the last search, reused when the search results are paged so that every page
	 * queries the same name.
	 */
	private String searchKeyword;

	/**
	 * Only stored and returned here, through setDataLoaded and isDataLoaded.
	 */
	private boolean dataLoaded;

	/**
	 * The invite button the player last pressed, kept so that markInvited can relabel it once the
	 * server confirms the invitation.
	 */
	private PaddedWidget inviteButton;

	private FamilyManager() {
		this.actionChangeLeader = 1;
		this.actionHireElder = 2;
		this.actionFireElder = 3;
		this.actionAddFriend = 4;
		this.actionTrade = 5;
		this.actionRemoveMember = 6;
		this.actionChat = 7;
		this.listMode = 0;
		this.familyList = new ArrayList();
		this.family = null;
		this.playerFamily = null;
		this.pendingApplies = new ArrayList();
		this.pendingInvites = new Hashtable();
		this.inviteCandidates = new ArrayList();
		this.pageIndex = 1;
		this.prayGod = 1;
		this.searchKeyword = null;
		this.dataLoaded = false;
		this.inviteButton = null;
	}

	/**
	 * Returns 0 when there is no player family record or when reading the field throws.
	 */
	final int getExploitFamily() {
		int n = 0;
		if (this.playerFamily != null) {
			try {
				n = this.playerFamily.getInt("exploitFamily");
			} catch (Exception ex) {
				AppLog.logException(this, ex);
			}
		}
		return n;
	}

	/**
	 * Scans the main player's "blesses" list and returns the level of the first entity whose
	 * "blessId" equals s. It returns 0 for an empty id, an empty list or no match, and
	 * non-GameEntity elements are skipped.
	 */
	public static int getBlessLevel(final String s) {
		final int blessLevel = 0;
		if (!Utils.isNullOrEmpty(s)) {
			final ArrayList list = PlayerUnit.mainPlayer.getList("blesses");
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); ++i) {
					if (list.get(i) instanceof GameEntity) {
						final GameEntity gameEntity = (GameEntity)list.get(i);
						final String text = gameEntity.getText("blessId");
						if (!Utils.isNullOrEmpty(text) && text.equals(s)) {
							return gameEntity.getLevel();
						}
					}
				}
			}
		}
		return blessLevel;
	}

	public static FamilyManager getInstance() {
		if (FamilyManager.instance == null) {
			FamilyManager.instance = new FamilyManager();
		}
		return FamilyManager.instance;
	}

	/**
	 * Builds one display line for a family log entry. The "action" field picks a localized
	 * template, and the names in "content" fill its placeholders. An action not listed leaves the
	 * text empty. Any read or format error is logged, and whatever text was built so far is kept.
	 * When b is true, the formatted time is placed in front with a space.
	 */
	private String formatLogEntry(final DataObject obj, final boolean b) {
		String string = "";
		if (obj != null) {
			String a = null;
			try {
				if (obj.has("logTime")) {
					// "logTime" is in seconds and formatTime takes milliseconds. For example, 1000
					// seconds becomes 1000000 ms.
					a = GameUtils.formatTime(obj.getLong("logTime") * 1000L);
				}
				final DataObject subObject = obj.getObject("content");
				final String string2 = obj.getString("action");
				if (string2.equals("create")) {
					string = String.format(Strings.get("STR_FAMILY_LOG_CREATE"), GameUtils.buildServerPrefix(subObject.getString("leaderId"), subObject.getString("leaderName")), GameUtils.buildServerPrefix(subObject.getString("familyId"), subObject.getString("familyName")));
				}
				else if (string2.equals("applyJoin")) {
					string = String.format(Strings.get("STR_FAMILY_LOG_APPLY_JOIN"), GameUtils.buildServerPrefix(subObject.getString("leaderId"), subObject.getString("leaderName")), GameUtils.buildServerPrefix(subObject.getString("memberId"), subObject.getString("memberName")));
				}
				else if (string2.equals("inviteJoin")) {
					string = String.format(Strings.get("STR_FAMILY_LOG_INVITE_JOIN"), GameUtils.buildServerPrefix(subObject.getString("memberId"), subObject.getString("memberName")), GameUtils.buildServerPrefix(subObject.getString("leaderId"), subObject.getString("leaderName")));
				}
				else if (string2.equals("autoJoin")) {
					string = String.format(Strings.get("STR_FAMILY_LOG_AUTO_JOIN"), GameUtils.buildServerPrefix(subObject.getString("memberId"), subObject.getString("memberName")));
				}
				else if (string2.equals("quit")) {
					string = String.format(Strings.get("STR_FAMILY_LOG_QUIT"), GameUtils.buildServerPrefix(subObject.getString("memberId"), subObject.getString("memberName")));
				}
				else if (string2.equals("expulsion")) {
					string = String.format(Strings.get("STR_FAMILY_LOG_EXPULSION"), GameUtils.buildServerPrefix(subObject.getString("leaderId"), subObject.getString("leaderName")), GameUtils.buildServerPrefix(subObject.getString("memberId"), subObject.getString("memberName")));
				}
				else if (string2.equals("donate")) {
					// The donated item is shown as name and amount joined by "*", for example an
					// item named X with amount 5 becomes "X*5".
					string = String.format(Strings.get("STR_FAMILY_LOG_DONATE"), GameUtils.buildServerPrefix(subObject.getString("memberId"), subObject.getString("memberName")), String.valueOf(subObject.getString("itemName")) + "*" + subObject.getInt("itemAmount"));
				}
				else if (string2.equals("levelup")) {
					string = String.format(Strings.get("STR_FAMILY_LOG_LEVELUP"), GameUtils.buildServerPrefix(subObject.getString("memberId"), subObject.getString("memberName")), subObject.getInt("level"));
				}
				else if (string2.equals("publishQuest")) {
					string = String.format(Strings.get("STR_FAMILY_LOG_PUBLISH_QUEST"), GameUtils.buildServerPrefix(subObject.getString("memberId"), subObject.getString("memberName")), subObject.getString("questName"));
				}
				else if (string2.equals("hireElder")) {
					string = String.format(Strings.get("STR_FAMILY_LOG_HIRE_ELDER"), GameUtils.buildServerPrefix(subObject.getString("leaderId"), subObject.getString("leaderName")), GameUtils.buildServerPrefix(subObject.getString("memberId"), subObject.getString("memberName")));
				}
				else if (string2.equals("fireElder")) {
					string = String.format(Strings.get("STR_FAMILY_LOG_FIRE_ELDER"), GameUtils.buildServerPrefix(subObject.getString("leaderId"), subObject.getString("leaderName")), GameUtils.buildServerPrefix(subObject.getString("memberId"), subObject.getString("memberName")));
				}
				else if (string2.equals("changeLeader")) {
					string = String.format(Strings.get("STR_FAMILY_LOG_CHANGE_LEADER"), GameUtils.buildServerPrefix(subObject.getString("leaderId"), subObject.getString("leaderName")), GameUtils.buildServerPrefix(subObject.getString("memberId"), subObject.getString("memberName")));
				}
				else if (string2.equals("incense")) {
					final String string3 = Strings.get("STR_FAMILY_LOG_INCENSE");
					final Object[] array = new Object[3];
					array[0] = GameUtils.buildServerPrefix(subObject.getString("memberId"), subObject.getString("memberName"));
					// An unknown or empty godType leaves the god text empty rather than failing
					// the whole line.
					final String string4 = subObject.getString("godType");
					String string5 = "";
					if (!Utils.isNullOrEmpty(string4)) {
						if (string4.equals("sky")) {
							string5 = Strings.get("STR_GOD_SKY");
						}
						else if (string4.equals("terra")) {
							string5 = Strings.get("STR_GOD_TERRA");
						}
						else if (string4.equals("forefather")) {
							string5 = Strings.get("STR_GOD_FOREFATHER");
						}
					}
					array[1] = string5;
					final int int1 = subObject.getInt("incenseType");
					// STR_INCENSE_NAME holds three names separated by "|". incenseType 1 to 3
					// selects one of them, so type 2 takes split[1], and any other value leaves
					// the name empty.
					final String[] split = Strings.get("STR_INCENSE_NAME").split("\\|");
					String string6 = "";
					if (int1 > 0 && int1 < 4) {
						string6 = split[int1 - 1];
					}
					array[2] = string6;
					string = String.format(string3, array);
				}
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
			if (b) {
				string = String.valueOf(a) + " " + string;
			}
		}
		return string;
	}

	/**
	 * Asks for page n of the families that accept automatic joining, ten per page, ordered by s.
	 * The reply is expected to be shown through showAutoJoinFamilies.
	 */
	private void requestAutoJoinList(final int n, final String s) {
		try {
			final ConnectionManager instance = ConnectionManager.getInstance();
			final String gId = PlayerUnit.mainPlayer.getGId();
			final DataObject dataObject = new DataObject();
			dataObject.put("order", s);
			dataObject.put("size", 10);
			dataObject.put("page", n);
			dataObject.put("by", -1);
			instance.sendPacket(FamilyRequest.buildRequest(gId, "listFamilyAutoJoin", dataObject.toString()));
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	/**
	 * Sends the join rules: the level limit n, the auto-recruit flag b and a fixed class list
	 * built from the three strings below. The btnlmtok handler in invoke calls this.
	 */
	private void sendAutoRecruitSettings(final int n, final boolean b) {
		try {
			final String[] array = {
				"jiuzhou", "yaochi", "tianlong"
			};
			final ConnectionManager instance = ConnectionManager.getInstance();
			final String gId = PlayerUnit.mainPlayer.getGId();
			final JsonArray array2 = new JsonArray();
			for (int i = 0; i < array.length; ++i) {
				array2.add(array[i]);
			}
			final DataObject dataObject = new DataObject();
			dataObject.put("classLimit", array2);
			dataObject.put("levelLimit", n);
			dataObject.put("autoRecruit", b);
			instance.sendPacket(FamilyRequest.buildRequest(gId, "setAutoRecruit", dataObject.toString()));
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	/**
	 * Opens the action menu for another member, or closes it if it is already open, so a second
	 * tap toggles it off. The buttons offered depend on the viewer's "roleFamily" value, the
	 * target's role and whether the target is online. For example, viewer role 3, target role 2
	 * and offline gives {1, 3, 6}, which shows the first, third and sixth labels of
	 * STR_FAMILY_MEMBER_BTN.
	 */
	private void showMemberMenu(final MemberEntry memberEntry) {
		final Widget scene = ParkerGame.findScene("fmlmeminfo");
		if (scene != null) {
			scene.removeFromParent();
			return;
		}
		// Defaults used when a read fails part way: target online, viewer role 1. If the catch
		// runs, the target role is set to 1.
		boolean boolean1 = true;
		int n = 1;
		int role;
		try {
			boolean1 = memberEntry.getBoolean("isOnline");
			n = this.playerFamily.getInt("roleFamily");
			role = memberEntry.getInt2("roleFamily");
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
			role = 1;
		}
		// No menu is shown for the player's own entry.
		if (PlayerUnit.mainPlayer.getGId().equals(memberEntry.getGId())) {
			return;
		}
		int[] array;
		switch (n) {
			case 1: {
				if (!boolean1) {
					return;
				}
				array = new int[] { 4, 5, 7 };
				break;
			}
			case 2: {
				switch (role) {
					case 1: {
						if (boolean1) {
							array = new int[] { 4, 5, 6, 7 };
						}
						else {
							array = new int[] { 6 };
						}
						break;
					}
					case 2:
					case 3: {
						if (!boolean1) {
							return;
						}
						array = new int[] { 4, 5, 7 };
						break;
					}
					default: {
						array = null;
						break;
					}
				}
				break;
			}
			case 3: {
				switch (role) {
					case 1: {
						if (boolean1) {
							array = new int[] { 1, 2, 4, 5, 6, 7 };
						}
						else {
							array = new int[] { 1, 2, 6 };
						}
						break;
					}
					case 2: {
						if (boolean1) {
							array = new int[] { 1, 3, 4, 5, 6, 7 };
						}
						else {
							array = new int[] { 1, 3, 6 };
						}
						break;
					}
					default: {
						array = null;
						break;
					}
				}
				break;
			}
			default: {
				array = null;
				break;
			}
		}
		final Layer screen = ParkerGame.loadScreen("fmlmeminfo", null);
		final FlowContainer list = (FlowContainer)screen.findByName("allbtn");
		// Binding the member to the menu scene is what lets handleMemberAction later recover it
		// through getListener.
		memberEntry.addChild(screen, true);
		final String[] split = Strings.get("STR_FAMILY_MEMBER_BTN").split("\\|");
		for (int i = 0; i < array.length; ++i) {
			final GameEntity gameEntity = new GameEntity();
			gameEntity.setProperty("index", array[i]);
			// Each button entity carries its index, which comes back as "index" in the btnMemInfo
			// token, and the label at position index minus 1.
			gameEntity.setProperty("txt", split[array[i] - 1]);
			list.addNode(gameEntity);
		}
		ParkerGame.releaseScreen(screen);
	}

	/**
	 * Updates or inserts a bless in the main player's "blesses" list. When an entry with the same
	 * "blessId" exists, only its level is copied over and the method returns. Otherwise the new
	 * entity is appended.
	 */
	public static void upsertBless(final GameEntity gameEntity) {
		if (gameEntity != null) {
			final String text = gameEntity.getText("blessId");
			final ArrayList list = PlayerUnit.mainPlayer.getList("blesses");
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); ++i) {
					if (list.get(i) instanceof GameEntity) {
						final GameEntity gameEntity2 = (GameEntity)list.get(i);
						final String text2 = gameEntity2.getText("blessId");
						if (!Utils.isNullOrEmpty(text2) && text2.equals(text)) {
							gameEntity2.setProperty("level", gameEntity.getLevel());
							return;
						}
					}
				}
			}
			list.add(gameEntity);
		}
	}

	/**
	 * Sets the item icon inside the widget's "tag" child from the entity's "icon" text, using the
	 * item icon pack as the image suffix. A null widget is ignored, because addNode may return
	 * null.
	 */
	private static void applyItemIcon(final Widget widget, final GameEntity gameEntity) {
		if (widget == null) {
			return;
		}
		final TiledImage tiledImage = (TiledImage)((PaddedWidget)widget.findByName("tag")).findByName("icon");
		if (tiledImage != null) {
			final String text = gameEntity.getText("icon");
			tiledImage.setImageSuffix("icon/item.tdpk");
			tiledImage.setImagePath(text);
		}
	}

	/**
	 * Fills the family list of an all, auto-join or search screen from one server page. n is 1, 2
	 * or 3 for those screens, the same codes refreshListButtons uses. The page and count are bound
	 * to the screen as an entity, and the page label shows them as "page/count", for example
	 * "2/5". The paging handlers in invoke read "page" and "count" from such an entity.
	 */
	private void fillFamilyList(final Widget widget, final DataObject obj, final int n) {
		final FlowContainer flowContainer = (FlowContainer)widget.findByName("fmlylist");
		if (flowContainer != null) {
			flowContainer.clearChildren();
		}
		final TextLabel textLabel = (TextLabel)widget.findByName("page");
		try {
			if (obj != null) {
				final GameEntity gameEntity = new GameEntity();
				final int int1 = obj.getInt("page");
				final int int2 = obj.getInt("count");
				gameEntity.setProperty("page", int1);
				gameEntity.setProperty("count", int2);
				gameEntity.addChild(widget, true);
				final JsonArray array = obj.getArray("result");
				if (array != null && array.size() > 0) {
					for (int i = 0; i < array.size(); ++i) {
						final DataObject object = array.getObject(i);
						if (object != null) {
							final Applicant applicant = new Applicant(this);
							applicant.loadInto(object, applicant.getMap());
							final Widget child = flowContainer.addNode(applicant);
							if (child != null) {
								final PaddedWidget paddedWidget = (PaddedWidget)child.findByName("fmlbtn");
								// Auto-join rows (n = 2) always offer join. All-family and search
								// rows toggle between apply and cancel according to hasAppliedTo.
								switch (n) {
									case 2: {
										paddedWidget.setText(Strings.get("STR_JOIN"));
										break;
									}
									case 1:
									case 3: {
										if (this.hasAppliedTo(applicant.getGId())) {
											paddedWidget.setText(Strings.get("STR_CANCEL_APPLY"));
										}
										else {
											paddedWidget.setText(Strings.get("STR_APPLY"));
										}
										break;
									}
								}
							}
						}
					}
				}
				if (textLabel != null) {
					textLabel.setText(String.valueOf(int1) + "/" + int2);
				}
			}
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	/**
	 * Removes the first entry of vector whose "member" gId equals s and reports whether it found
	 * one. refreshPendingPage uses the result to decide whether an existing row widget may stay.
	 * It returns false for empty input and after a read error.
	 */
	private boolean removeVectorMember(final String s, final Vector vector) {
		if (Utils.isNullOrEmpty(s) || vector == null || vector.size() == 0) {
			return false;
		}
		try {
			for (int i = 0; i < vector.size(); ++i) {
				final DataObject dataObject = (DataObject)vector.elementAt(i);
				if (s.equals(dataObject.getObject("member").getString("gId"))) {
					vector.removeElementAt(i);
					return true;
				}
			}
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
		return false;
	}

	/**
	 * Looks up a number in a dictionary template from GearManager: it returns the "value" of the
	 * first "contents" entry whose "key" equals n. For example, key 3 returns the value stored
	 * beside key 3. It returns -1 for an empty id, a missing template, empty contents, no match or
	 * a read error.
	 */
	private int lookupDictValue(final String str, final int n) {
		int n2 = -1;
		if (Utils.isNullOrEmpty(str)) {
			AppLog.error(this, "获取上香模板数值错误，dictId为null!");
		}
		else {
			final DataObject dictTemplate = GearManager.getInstance().getPropertyList(str);
			if (dictTemplate != null) {
				try {
					final JsonArray array = dictTemplate.getArray("contents");
					if (array == null || array.size() <= 0) {
						return n2;
					}
					for (int size = array.size(), i = 0; i < size; ++i) {
						final DataObject object = array.getObject(i);
						if (object != null) {
							if (object.getInt("key") != n) {
								continue;
							}
							return object.getInt("value");
						}
					}
				}
				catch (Exception ex) {
					AppLog.logException(this, ex);
				}
			}
		}
		return n2;
	}

	/**
	 * Handles tokens from the member menu opened by showMemberMenu, and from the confirm dialogs
	 * it opens. It returns false when that menu is not open, so invoke can try other handlers. The
	 * target's gId comes from the MemberEntry bound to the menu scene.
	 */
	private boolean handleMemberAction(final Object o, final Object[] array) {
		final Widget scene = ParkerGame.findScene("fmlmeminfo");
		if (scene == null) {
			return false;
		}
		final MemberEntry memberEntry = (MemberEntry)scene.getListener();
		if (memberEntry == null) {
			return false;
		}
		final String gId = memberEntry.getGId();
		// 设置会长确定
		if ("setLeaderok".equals(o)) {
			try {
				final ConnectionManager instance = ConnectionManager.getInstance();
				final String gId2 = PlayerUnit.mainPlayer.getGId();
				final DataObject dataObject = new DataObject();
				dataObject.put("avatarId", gId);
				instance.sendPacket(FamilyRequest.buildRequest(gId2, "changeFamilyLeader", dataObject.toString()));
				scene.removeFromParent();
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
			return true;
		}
		// 请离确定
		if ("removeok".equals(o)) {
			try {
				final ConnectionManager instance2 = ConnectionManager.getInstance();
				final String gId3 = PlayerUnit.mainPlayer.getGId();
				final DataObject dataObject2 = new DataObject();
				dataObject2.put("avatarId", gId);
				instance2.sendPacket(FamilyRequest.buildRequest(gId3, "removeMember", dataObject2.toString()));
				scene.removeFromParent();
			}
			catch (Exception ex2) {
				AppLog.logException(this, ex2);
			}
			return true;
		}
		// 成员按钮选择
		if ("btnMemInfo".equals(o)) {
			// The pressed button's entity, as built in showMemberMenu. Indexes outside 1 to 7 are
			// ignored, but the token still counts as handled.
			final GameEntity gameEntity = (GameEntity)array[0];
			if (gameEntity != null) {
				final int int2 = gameEntity.getInt2("index");
				if (int2 > 0 && int2 <= 7) {
					final String string = Strings.get("STR_CZQR");
					final String[] array2 = {
						Strings.get("STR_OK"),
						Strings.get("STR_CANCEL")
					};
					try {
						switch (int2) {
							// 提升会长
							case 1: {
								// The change is not sent yet: a confirm dialog is attached to the
								// member, and its "setLeaderok" token returns through this method.
								memberEntry.addChild(Strings.showDialog(string, Strings.get("STR_CHANGE_LEADER_CONFIRM"), array2, new String[] {
									"setLeaderok",
									"setLeadercl"
								}), true);
								break;
							}
							// 任命长老
							case 2: {
								final ConnectionManager instance3 = ConnectionManager.getInstance();
								final String gId4 = PlayerUnit.mainPlayer.getGId();
								final DataObject dataObject3 = new DataObject();
								dataObject3.put("avatarId", gId);
								instance3.sendPacket(FamilyRequest.buildRequest(gId4, "hireElder", dataObject3.toString()));
								scene.removeFromParent();
								break;
							}
							// 撤销长老
							case 3: {
								final ConnectionManager instance4 = ConnectionManager.getInstance();
								final String gId5 = PlayerUnit.mainPlayer.getGId();
								final DataObject dataObject4 = new DataObject();
								dataObject4.put("avatarId", gId);
								instance4.sendPacket(FamilyRequest.buildRequest(gId5, "fireElder", dataObject4.toString()));
								scene.removeFromParent();
								break;
							}
							// 添加好友
							case 4: {
								ConnectionManager.getInstance().sendPacket(FriendRequest.requestAddFriend(PlayerUnit.mainPlayer.getGId(), gId));
								break;
							}
							case 5: {
								// Opens the target's profile through FriendManager. The menu stays
								// open.
								FriendManager.getInstance().queryAvatarInfo(gId);
								break;
							}
							// 请离
							case 6: {
								// The confirm text names the member with the server prefix. Its
								// "removeok" token comes back through this method.
								memberEntry.addChild(Strings.showDialog(string, String.format(Strings.get("STR_REMOVE_FROM_FAMILY_CONFIRM"), GameUtils.buildServerPrefix(gId, memberEntry.getName())), array2, new String[] {
									"removeok",
									"removecl"
								}), true);
								break;
							}
							// 聊天
							case 7: {
								// Opens a private chat through Navigator, passing the member
								// entity as the chat target.
								Navigator.getInstance().invoke("go", new Object[] {
									"pchat",
									memberEntry,
									"true"
								});
								break;
							}
						}
					}
					catch (Exception ex3) {
						AppLog.logException(this, ex3);
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Handles the invite-player screen. It returns false when that screen is not open. The search
	 * sends a fuzzy name query, and the invite button sends inviteMember.
	 */
	private boolean handleInviteAction(final Object o, final Object[] array) {
		final Widget scene = ParkerGame.findScene("inviteplayer");
		if (scene == null) {
			return false;
		}
		// 搜索添加成员
		if ("fmseek".equals(o)) {
			final String s = (String)array[0];
			if (Utils.isNullOrEmpty(s)) {
				Strings.showToast(Strings.get("STR_INPUT_NAME"));
			}
			else {
				try {
					final ConnectionManager instance = ConnectionManager.getInstance();
					final String gId = PlayerUnit.mainPlayer.getGId();
					final DataObject dataObject = new DataObject();
					dataObject.put("name", s);
					final DataObject dataObject2 = new DataObject();
					dataObject2.put("limit", dataObject);
					// The name is nested under "limit", so the body is {"limit":{"name":...}}.
					instance.sendPacket(FamilyRequest.buildRequest(gId, "fuzzyQuery", dataObject2.toString()));
				}
				catch (Exception ex) {
					AppLog.logException(this, ex);
				}
			}
			return true;
		}
		// 邀请玩家加入家族
		if ("btnaddfrd".equals(o)) {
			final PlayerUnit playerUnit = (PlayerUnit)array[0];
			final PaddedWidget inviteButton = (PaddedWidget)array[1];
			if (playerUnit != null) {
				final boolean boolean1 = playerUnit.getBoolean("hasFamily");
				final boolean boolean2 = playerUnit.getBoolean("invited");
				// Only players with neither "hasFamily" nor "invited" set get a request. Otherwise
				// the click is swallowed with no feedback.
				if (!boolean1 && !boolean2) {
					this.inviteMember(playerUnit.getName(), GameUtils.parseServerId(playerUnit.getGId()));
					// Kept so that markInvited can change this button's text once the invitation
					// is confirmed.
					this.inviteButton = inviteButton;
					RiskSceneController.getInstance().addCountdown("inviteMember", 3000);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Sends the family mail typed on the mail screen. array[1] is the second argument of
	 * requestSendMail and array[0] the seventh. It returns false when the mail screen is closed.
	 */
	private boolean handleMailAction(final Object o, final Object[] array) {
		final Widget scene = ParkerGame.findScene("fmlymail");
		if (scene == null) {
			return false;
		}
		// “发送”按钮按下后响应
		if ("send".equals(o)) {
			final String s = (String)array[0];
			final String s2 = (String)array[1];
			try {
				ConnectionManager.getInstance().sendPacket(MailRequest.requestSendMail(PlayerUnit.mainPlayer.getGId(), s2, "F", -1, PlayerUnit.mainPlayer.getName(), null, s, ""));
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
			return true;
		}
		return false;
	}

	/**
	 * Validates and sends a new-family request. An empty name or an empty announcement shows a
	 * toast and sends nothing. The token still counts as handled so that invoke stops there.
	 */
	private boolean handleCreateAction(final Object o, final Object[] array) {
		final Widget scene = ParkerGame.findScene("createfmly");
		if (scene == null) {
			return false;
		}
		if ("btncreate".equals(o)) {
			if (array == null) {
				Strings.showToast(Strings.get("STR_INPUT_FAMILY_NAME"), 2000);
			}
			else {
				final String s = (String)array[0];
				final String s2 = (String)array[1];
				if (Utils.isNullOrEmpty(s)) {
					Strings.showToast(Strings.get("STR_INPUT_FAMILY_NAME"), 2000);
					return true;
				}
				if (Utils.isNullOrEmpty(s2)) {
					Strings.showToast(Strings.get("STR_INPUT_FAMILY_ANNOUNCE"), 2000);
					return true;
				}
				try {
					final ConnectionManager instance = ConnectionManager.getInstance();
					final String gId = PlayerUnit.mainPlayer.getGId();
					final DataObject dataObject = new DataObject();
					dataObject.put("name", s);
					dataObject.put("announce", s2);
					instance.sendPacket(FamilyRequest.buildRequest(gId, "newFamily", dataObject.toString()));
				}
				catch (Exception ex) {
					AppLog.logException(this, ex);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Looks for s among the "gId" values in familyList. An empty s is logged and treated as not
	 * found.
	 */
	private boolean hasAppliedTo(final String s) {
		if (Utils.isNullOrEmpty(s)) {
			AppLog.error(this, "ERROR!检查是否给家族发送过加入请求方法时，familyGId为null");
			return false;
		}
		if (this.familyList == null || this.familyList.size() == 0) {
			return false;
		}
		try {
			for (int i = 0; i < this.familyList.size(); ++i) {
				if (((DataObject)this.familyList.get(i)).getString("gId").equals(s)) {
					return true;
				}
			}
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
		return false;
	}

	private void sendApplyFamily(final String s) {
		try {
			ConnectionManager.getInstance().sendPacket(FamilyRequest.requestApplyFamily(PlayerUnit.mainPlayer.getGId(), s));
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	private void cancelApplyFamily(final String s) {
		try {
			final ConnectionManager instance = ConnectionManager.getInstance();
			final String gId = PlayerUnit.mainPlayer.getGId();
			final DataObject dataObject = new DataObject();
			dataObject.put("familyId", s);
			instance.sendPacket(FamilyRequest.buildRequest(gId, "cancelApplyFamily", dataObject.toString()));
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	/**
	 * Wraps the single id in a one-element "avatarIds" array for the batch reject request.
	 */
	private void rejectApplies(final String s) {
		try {
			final String[] array = { s };
			final ConnectionManager instance = ConnectionManager.getInstance();
			final String gId = PlayerUnit.mainPlayer.getGId();
			final JsonArray array2 = new JsonArray();
			if (array.length > 0) {
				for (int i = 0; i < array.length; ++i) {
					array2.add(array[i]);
				}
			}
			final DataObject dataObject = new DataObject();
			dataObject.put("avatarIds", array2);
			instance.sendPacket(FamilyRequest.buildRequest(gId, "rejectBatchApplyFamily", dataObject.toString()));
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	/**
	 * Same shape as rejectApplies but sends the batch confirm request.
	 */
	private void confirmApplies(final String s) {
		try {
			final String[] array = { s };
			final ConnectionManager instance = ConnectionManager.getInstance();
			final String gId = PlayerUnit.mainPlayer.getGId();
			final JsonArray array2 = new JsonArray();
			if (array.length > 0) {
				for (int i = 0; i < array.length; ++i) {
					array2.add(array[i]);
				}
			}
			final DataObject dataObject = new DataObject();
			dataObject.put("avatarIds", array2);
			instance.sendPacket(FamilyRequest.buildRequest(gId, "confirmBatchApplyFamily", dataObject.toString()));
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	public static void closeAllFamilyPanel() {
		final Widget scene = ParkerGame.findScene("allfamily");
		if (scene != null) {
			scene.removeFromParent();
		}
	}

	public static void closeCreateFamilyPanel() {
		final Widget scene = ParkerGame.findScene("createfmly");
		if (scene != null) {
			scene.removeFromParent();
		}
	}

	public static void closeFamilyPanel() {
		final Widget scene = ParkerGame.findScene("family");
		if (scene != null) {
			scene.removeFromParent();
		}
	}

	/**
	 * Redraws the bless rows on whichever pray tab is showing: sky when its cell is shown,
	 * otherwise terra. Each row's level is recomputed from the player's blesses through
	 * getBlessLevel, then the row is rebound and its icon set again.
	 */
	public static void refreshPrayList() {
		final Widget scene = ParkerGame.findScene("fmlypray");
		if (scene == null) {
			return;
		}
		Widget widget;
		if (((ContainerCell)scene.findByName("skyitem")).isShown()) {
			widget = scene.findByName("skym");
		}
		else {
			widget = scene.findByName("terram");
		}
		for (Widget widget2 = ((FlowContainer)widget.findByName("list")).firstActiveChild(); widget2 != null; widget2 = widget2.next) {
			final BlessItem blessItem = (BlessItem)widget2.getListener();
			if (blessItem != null) {
				blessItem.setProperty("level", getBlessLevel(blessItem.getBlessId()));
				blessItem.addChild(widget2, true);
				applyItemIcon(widget2, blessItem);
			}
		}
	}

	/**
	 * Rebuilds the member list from the family's "members" array, but only while the member tab is
	 * shown. Rows are created from scratch each time.
	 */
	private void refreshMemberList() {
		final Widget scene = ParkerGame.findScene("family");
		if (scene == null) {
			return;
		}
		if (((ContainerCell)scene.findByName("fmmemb")).isShown()) {
			if (this.family == null) {
				AppLog.error(this, "ERROR! 家族信息为空！");
				return;
			}
			final FlowContainer flowContainer = (FlowContainer)scene.findByName("fmember").findByName("memlist");
			flowContainer.clearChildren();
			try {
				final JsonArray array = this.family.getArray("members");
				if (array != null) {
					for (int i = 0; i < array.size(); ++i) {
						final DataObject object = array.getObject(i);
						final MemberEntry memberEntry = new MemberEntry(this);
						memberEntry.loadInto(object, memberEntry.getMap());
						flowContainer.addNode(memberEntry);
					}
				}
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
		}
	}

	/**
	 * Shows the incense panel for the god with the lowest level. Ties favor forefather, then sky.
	 * For example, forefather 3, sky 2, terra 2 picks sky, because 3 is not at most 2 and sky 2 is
	 * at most terra 2. Only that god's panel is made visible, and its experience bar is filled
	 * from the level dictionary named by the temple template.
	 */
	private void refreshIncense() {
		final Widget scene = ParkerGame.findScene("family");
		if (scene == null) {
			return;
		}
		if (!((ContainerCell)scene.findByName("fmpray")).isShown()) {
			return;
		}
		if (this.family == null) {
			AppLog.error(this, "ERROR! 家族信息为空！");
			return;
		}
		final Widget byName = scene.findByName("fpray");
		final Widget byName2 = byName.findByName("forefather");
		final Widget byName3 = byName.findByName("sky");
		final Widget byName4 = byName.findByName("terra");
		final PaddedWidget paddedWidget = (PaddedWidget)byName.findByName("yujin");
		final PaddedWidget paddedWidget2 = (PaddedWidget)byName.findByName("zitan");
		final PaddedWidget paddedWidget3 = (PaddedWidget)byName.findByName("chenshui");
		final GameEntity gameEntity = new GameEntity();
		try {
			final int int1 = this.family.getInt("forefatherLevel");
			final int int2 = this.family.getInt("skyLevel");
			final int int3 = this.family.getInt("terraLevel");
			String s;
			if (int1 <= int2 && int1 <= int3) {
				s = "forefather";
			}
			else if (int2 <= int3) {
				s = "sky";
			}
			else {
				s = "terra";
			}
			final String string = GearManager.getInstance().getSeal("temple-001").getString("levelDictId");
			if (s.equals("terra")) {
				byName2.setVisible(false);
				byName3.setVisible(false);
				byName4.setVisible(true);
				gameEntity.setProperty("level", "LV" + int3);
				gameEntity.setProperty("currExp", this.family.getInt("terraExp"));
				gameEntity.setProperty("levelExp", this.lookupDictValue(string, int3));
				final Object s2 = gameEntity.combine("currExp", "levelExp");
				// Integer percentage of the required experience. For example, currExp 45 with
				// levelExp 120 gives 4500/120 = 37, shown as "37%".
				gameEntity.setProperty("explb", String.valueOf(gameEntity.getInt2("currExp") * 100 / gameEntity.getInt2("levelExp")) + "%");
				gameEntity.setProperty("expgu", s2);
			}
			else if (s.equals("sky")) {
				byName2.setVisible(false);
				byName3.setVisible(true);
				byName4.setVisible(false);
				gameEntity.setProperty("level", "LV" + int2);
				gameEntity.setProperty("currExp", this.family.getInt("skyExp"));
				gameEntity.setProperty("levelExp", this.lookupDictValue(string, int2));
				final Object s3 = gameEntity.combine("currExp", "levelExp");
				gameEntity.setProperty("explb", String.valueOf(gameEntity.getInt2("currExp") * 100 / gameEntity.getInt2("levelExp")) + "%");
				gameEntity.setProperty("expgu", s3);
			}
			else {
				byName2.setVisible(true);
				byName3.setVisible(false);
				byName4.setVisible(false);
				gameEntity.setProperty("level", "LV" + int1);
				gameEntity.setProperty("currExp", this.family.getInt("forefatherExp"));
				gameEntity.setProperty("levelExp", this.lookupDictValue(string, int1));
				final Object s4 = gameEntity.combine("currExp", "levelExp");
				gameEntity.setProperty("explb", String.valueOf(gameEntity.getInt2("currExp") * 100 / gameEntity.getInt2("levelExp")) + "%");
				gameEntity.setProperty("expgu", s4);
			}
			gameEntity.setProperty("incenseTimes", String.format(Strings.get("STR_INCENSE_TIMES"), this.getIncenseAvailable()));
			gameEntity.addChild(byName, true);
			final JsonArray array = this.family.getArray("logs");
			if (array != null && array.size() > 0) {
				final StringBuffer sb = new StringBuffer();
				// At most the first 15 log entries are scanned, and only the incense ones are
				// listed, without time stamps.
				int min = array.size();
				if (min > 15) {
					min = 15;
				}
				for (int i = 0; i < min; ++i) {
					final DataObject object = array.getObject(i);
					final String string2 = object.getString("action");
					if (!Utils.isNullOrEmpty("action")) {
						if (string2.equals("incense")) {
							sb.append(this.formatLogEntry(object, false));
							sb.append("<br/>");
						}
					}
				}
				gameEntity.setProperty("logs", sb.toString());
			}
			// Binds types 1, 2 and 3 to the three incense buttons in order, each carrying the
			// chosen god. The btincense handler reads "type" and "currGod" back to build the
			// request.
			for (int j = 1; j < 4; ++j) {
				final IncenseItem incenseItem = new IncenseItem(this);
				incenseItem.setProperty("type", j);
				incenseItem.setProperty("currGod", s);
				switch (j) {
					case 1: {
						incenseItem.addChild(paddedWidget, true);
						break;
					}
					case 2: {
						incenseItem.addChild(paddedWidget2, true);
						break;
					}
					case 3: {
						incenseItem.addChild(paddedWidget3, true);
						break;
					}
				}
			}
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	// 上次上香在今天时返回1，否则返回0
	private int getIncenseAvailable() {
		// Also returns 0 when there is no player family record, when no incense time is stored, or
		// when the read fails. Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH in the
		// device's default time zone.
		int n = 0;
		int n2 = 1;
		if (this.playerFamily != null) {
			try {
				final long long1 = this.playerFamily.getLong("lastIncenseTime");
				if (long1 != 0L) {
					// The stored time is in seconds, so it is scaled to milliseconds for Date.
					final Date time = new Date(long1 * 1000L);
					final Calendar instance = Calendar.getInstance();
					instance.setTime(time);
					final Date time2 = new Date(System.currentTimeMillis());
					final Calendar instance2 = Calendar.getInstance();
					instance2.setTime(time2);
					if (instance.get(1) != instance2.get(1) || instance.get(2) != instance2.get(2)
							|| instance.get(5) != instance2.get(5)) {
						n2 = 0;
					}
				}
				else {
					n2 = 0;
				}
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
				n2 = 0;
			}
			n = n2;
		}
		return n;
	}

	/**
	 * Shows up to the first 15 log entries with their time stamps, one per line, while the log tab
	 * is shown. When there are no logs, the existing text is left unchanged.
	 */
	private void refreshLogs() {
		final Widget scene = ParkerGame.findScene("family");
		if (scene == null) {
			return;
		}
		if (!((ContainerCell)scene.findByName("fmlog")).isShown()) {
			return;
		}
		if (this.family == null) {
			AppLog.error(this, "ERROR! 家族信息为空！");
			return;
		}
		final ReflowText reflowText = (ReflowText)scene.findByName("flog").findByName("logtxt");
		if (reflowText != null) {
			try {
				final JsonArray array = this.family.getArray("logs");
				if (array != null && array.size() > 0) {
					final StringBuffer sb = new StringBuffer();
					int min = array.size();
					if (min > 15) {
						min = 15;
					}
					for (int i = 0; i < min; ++i) {
						sb.append(this.formatLogEntry(array.getObject(i), true));
						sb.append("<br/>");
					}
					reflowText.setText(sb.toString());
				}
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
		}
	}

	/**
	 * Shows the auto-join rule on the management tab. A level condition of 0 or less is displayed
	 * as 1, matching what the join-limit dialog shows.
	 */
	private void refreshAutoJoinText() {
		final Widget scene = ParkerGame.findScene("family");
		if (scene == null) {
			return;
		}
		if (!((ContainerCell)scene.findByName("fmmang")).isShown()) {
			return;
		}
		final TextLabel textLabel = (TextLabel)scene.findByName("fmang").findByName("autojnlmt");
		if (this.family != null) {
			try {
				final boolean boolean1 = this.family.getBoolean("autoRecruit");
				final int int1 = this.family.getInt("memberLevelCond");
				int n;
				if (int1 > 0) {
					n = int1;
				}
				else {
					n = 1;
				}
				if (boolean1) {
					textLabel.setText(String.format(Strings.get("STR_FAMILY_AUTO_JOIN_INTRO"), n));
				}
				else {
					textLabel.setText(Strings.get("STR_AUTO_JOIN_PROHIBIT"));
				}
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
		}
	}

	/**
	 * Rebuilds the invite search results and the total. The main player is skipped and not
	 * counted, so 5 results that include the player show a total of 4. The button text shows
	 * whether each player already has a family or has already been invited.
	 */
	private void refreshInviteList() {
		int n = 0;
		final Widget scene = ParkerGame.findScene("inviteplayer");
		if (scene == null) {
			return;
		}
		final FlowContainer flowContainer = (FlowContainer)scene.findByName("flist");
		if (flowContainer != null) {
			flowContainer.clearChildren();
		}
		if (this.inviteCandidates != null && this.inviteCandidates.size() > 0) {
			try {
				for (int i = 0; i < this.inviteCandidates.size(); ++i) {
					final DataObject dataObject = (DataObject)this.inviteCandidates.get(i);
					if (!PlayerUnit.mainPlayer.getGId().equals(dataObject.getString("gId"))) {
						final PlayerUnit playerUnit = new PlayerUnit();
						playerUnit.loadInto(dataObject, playerUnit.getMap());
						final Widget child = flowContainer.addNode(playerUnit);
						++n;
						if (child != null) {
							final PaddedWidget paddedWidget = (PaddedWidget)child.findByName("addfrd");
							if (paddedWidget != null) {
								if (!playerUnit.getBoolean("hasFamily")) {
									if (playerUnit.getBoolean("invited")) {
										paddedWidget.setText(Strings.get("STR_INVITED"));
									}
									else {
										paddedWidget.setText(Strings.get("STR_INVITE"));
									}
								}
								else {
									paddedWidget.setText(Strings.get("STR_HAS_FAMILY"));
								}
							}
						}
					}
				}
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
		}
		final TextLabel textLabel = (TextLabel)scene.findByName("total");
		if (textLabel != null) {
			textLabel.setText(String.format(Strings.get("STR_FIND_TOTALNUM"), n));
		}
	}

	/**
	 * Lists the sky blesses from the temple template while the sky tab is shown. Entries with a
	 * non-empty "class" appear only when it equals the main player's class name.
	 */
	private void refreshSkyBlessList() {
		final Widget scene = ParkerGame.findScene("fmlypray");
		if (scene == null) {
			return;
		}
		if (((ContainerCell)scene.findByName("skyitem")).isShown()) {
			final FlowContainer flowContainer = (FlowContainer)scene.findByName("skym").findByName("list");
			if (flowContainer != null) {
				flowContainer.clearChildren();
			}
			final DataObject template = GearManager.getInstance().getSeal("temple-001");
			if (template != null) {
				try {
					final JsonArray array = template.getArray("skyBless");
					if (array != null) {
						for (int i = 0; i < array.size(); ++i) {
							final DataObject object = array.getObject(i);
							final String string = object.getString("class");
							if (!Utils.isNullOrEmpty(string)) {
								if (!string.equals(PlayerUnit.mainPlayer.getClassName())) {
									continue;
								}
							}
							final BlessItem blessItem = new BlessItem(this);
							blessItem.loadInto(object, blessItem.getMap());
							applyItemIcon(flowContainer.addNode(blessItem), blessItem);
						}
					}
				}
				catch (Exception ex) {
					AppLog.logException(this, ex);
				}
			}
		}
	}

	/**
	 * Lists every terra bless from the temple template while the terra tab is shown. Unlike sky,
	 * there is no class filter.
	 */
	private void loadTerraBlesses() {
		final Widget scene = ParkerGame.findScene("fmlypray");
		if (scene == null) {
			return;
		}
		if (((ContainerCell)scene.findByName("terraitem")).isShown()) {
			final FlowContainer flowContainer = (FlowContainer)scene.findByName("terram").findByName("list");
			if (flowContainer != null) {
				flowContainer.clearChildren();
			}
			final DataObject template = GearManager.getInstance().getSeal("temple-001");
			if (template != null) {
				try {
					final JsonArray array = template.getArray("terraBless");
					if (array != null) {
						for (int i = 0; i < array.size(); ++i) {
							final DataObject object = array.getObject(i);
							final BlessItem blessItem = new BlessItem(this);
							blessItem.loadInto(object, blessItem.getMap());
							applyItemIcon(flowContainer.addNode(blessItem), blessItem);
						}
					}
				}
				catch (Exception ex) {
					AppLog.logException(this, ex);
				}
			}
		}
	}

	public final void setListMode(final int listMode) {
		this.listMode = listMode;
	}

	/**
	 * Requests page n, ten families per page, ordered by s. A name filter is added only when s2 is
	 * not empty, which is how search differs from the plain list.
	 */
	public final void requestFamilyList(final int n, final String s, final String s2) {
		try {
			final ConnectionManager instance = ConnectionManager.getInstance();
			final String gId = PlayerUnit.mainPlayer.getGId();
			final DataObject dataObject = new DataObject();
			dataObject.put("order", s);
			dataObject.put("size", 10);
			dataObject.put("page", n);
			dataObject.put("by", -1);
			if (!Utils.isNullOrEmpty(s2)) {
				dataObject.put("name", s2);
			}
			instance.sendPacket(FamilyRequest.buildRequest(gId, "listFamily", dataObject.toString()));
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	/**
	 * Replaces the stored family rows. A null or empty array just leaves the list empty, and null
	 * elements are skipped.
	 */
	public final void setFamilyList(final JsonArray jsonArray) {
		this.familyList.clear();
		if (jsonArray == null || jsonArray.size() == 0) {
			return;
		}
		try {
			for (int i = 0; i < jsonArray.size(); ++i) {
				final DataObject object = jsonArray.getObject(i);
				if (object != null) {
					this.familyList.add(object);
				}
			}
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	public final void setFamily(final DataObject family) {
		this.family = family;
	}

	/**
	 * Invites a player by name and numeric server id, the form handleInviteAction derives from the
	 * player's gId.
	 */
	public final void inviteMember(final String text, final int value) {
		try {
			final ConnectionManager instance = ConnectionManager.getInstance();
			final String gId = PlayerUnit.mainPlayer.getGId();
			final DataObject dataObject = new DataObject();
			dataObject.put("avatarName", text);
			dataObject.put("avatarSvrId", value);
			instance.sendPacket(FamilyRequest.buildRequest(gId, "inviteMember", dataObject.toString()));
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	/**
	 * Sets a single field of the player family record. It is ignored for an empty key, a null
	 * value, or when no record is held.
	 */
	public final void setPlayerFamilyValue(final String s, final Object value) {
		if (Utils.isNullOrEmpty(s)) {
			return;
		}
		if (value != null && this.playerFamily != null) {
			try {
				this.playerFamily.put(s, value);
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
		}
	}

	public final void setDataLoaded(final boolean dataLoaded) {
		this.dataLoaded = dataLoaded;
	}

	/**
	 * Central UI callback. Scene checks run in a fixed order and the first matching handler
	 * returns true. Tokens such as "btnleft", "btnright" and "btnfmly" are shared between screens,
	 * so the order decides which screen gets them: an open auto-join list takes "btnleft" before
	 * the management tab does. It returns false when nothing matches.
	 */
	@Override
	public final boolean invoke(final Object o, final Object[] array) {
		// Opening the family entry point while the "risk" scene is up: a player with no familyId
		// gets their applications and page 1 of all families ordered by level, and a member gets
		// their family's info instead.
		if ("go".equals(o) && "family".equals(array[0]) && ParkerGame.findScene("risk") != null) {
			final String familyId = PlayerUnit.mainPlayer.getText("familyId");
			try {
				if (Utils.isNullOrEmpty(familyId)) {
					ConnectionManager.getInstance().sendPacket(FamilyRequest.requestFamilyApplied(PlayerUnit.mainPlayer.getGId()));
					this.listMode = 1;
					this.requestFamilyList(1, "level", "");
				}
				else {
					ConnectionManager.getInstance().sendPacket(FamilyRequest.requestFamilyInfo(PlayerUnit.mainPlayer.getGId(), familyId));
				}
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
			return true;
		}
		int n = 0;
		final Widget scene = ParkerGame.findScene("allfamily");
		if (scene != null) {
			int n2;
			// n2 is 1 while the auto-join list is open on top. The all-family "btnfmly" branch is
			// then skipped, so the click falls through to the auto-join handling further down.
			if (ParkerGame.findScene("autojoinfmly") != null) {
				n2 = 1;
			}
			else {
				n2 = 0;
			}
			if ("btnpgup".equals(o)) {
				final GameEntity gameEntity = (GameEntity)array[0];
				if (gameEntity != null) {
					final int int1 = gameEntity.getInt2("page");
					// The previous page is clamped at 1, and a request is sent only when the page
					// changes. From page 1 the target stays 1, so nothing is sent.
					int n3 = int1 - 1;
					if (n3 <= 0) {
						n3 = 1;
					}
					if (n3 != int1) {
						this.requestFamilyList(n3, "level", "");
						getInstance().listMode = 1;
						RiskSceneController.getInstance().addCountdown("listFamily", 2000);
					}
				}
				n = 1;
			}
			else if ("btnpgdown".equals(o)) {
				final GameEntity gameEntity2 = (GameEntity)array[0];
				if (gameEntity2 != null) {
					final int int2 = gameEntity2.getInt2("page");
					final int int3 = gameEntity2.getInt2("count");
					// The next page is clamped at "count". On page 5 of 5 the target stays 5, so
					// nothing is sent.
					int n4 = int2 + 1;
					if (n4 > int3) {
						n4 = int3;
					}
					if (n4 != int2) {
						this.requestFamilyList(n4, "level", "");
						getInstance().listMode = 1;
						RiskSceneController.getInstance().addCountdown("listFamily", 2000);
					}
				}
				n = 1;
			}
			else {
				// 所有家族列表中，点击（申请、取消申请）按钮
				if ("btnfmly".equals(o)) {
					final Applicant applicant = (Applicant)array[0];
					if (applicant != null && n2 == 0) {
						final String gId = applicant.getGId();
						if (this.hasAppliedTo(gId)) {
							this.cancelApplyFamily(gId);
							RiskSceneController.getInstance().addCountdown("cancelApplyFamily", 2000);
						}
						else {
							this.sendApplyFamily(gId);
							RiskSceneController.getInstance().addCountdown("applyFamily", 2000);
						}
						n = 1;
					}
				}
				else if ("btnsearch".equals(o)) {
					// Stores the keyword before sending so that btnshup and btnshdown later page
					// the same search.
					this.requestFamilyList(1, "level", this.searchKeyword = (String)array[0]);
					getInstance().listMode = 2;
					RiskSceneController.getInstance().addCountdown("listFamily", 2000);
					n = 1;
				}
				else if ("btnfastjoin".equals(o)) {
					this.requestAutoJoinList(1, "level");
					RiskSceneController.getInstance().addCountdown("listFamilyAutoJoin", 2000);
					n = 1;
				}
				else if ("createfmly".equals(o)) {
					if (ParkerGame.findScene("createfmly") == null) {
						// Opens the create screen only when it is not already open. Its buttons
						// are handled by handleCreateAction.
						ParkerGame.releaseScreen(ParkerGame.loadScreen("createfmly", null));
					}
					n = 1;
				}
			}
		}
		if (n != 0) {
			return true;
		}
		// Runs after the all-family block, so the create screen's token is only reached when the
		// all-family branch did not claim the click.
		if (this.handleCreateAction(o, array)) {
			return true;
		}
		if (ParkerGame.findScene("autojoinfmly") != null) {
			if ("btnleft".equals(o)) {
				final GameEntity gameEntity3 = (GameEntity)array[0];
				if (gameEntity3 != null) {
					final int int4 = gameEntity3.getInt2("page");
					int n6 = int4 - 1;
					if (n6 <= 0) {
						n6 = 1;
					}
					if (n6 != int4) {
						this.requestAutoJoinList(n6, "level");
						RiskSceneController.getInstance().addCountdown("listFamilyAutoJoin", 2000);
					}
				}
				return true;
			}
			if ("btnright".equals(o)) {
				final GameEntity gameEntity4 = (GameEntity)array[0];
				if (gameEntity4 != null) {
					final int int5 = gameEntity4.getInt2("page");
					final int n7 = int5 + 1;
					final int int6 = gameEntity4.getInt2("count");
					int n8;
					if (n7 > int6) {
						n8 = int6;
					}
					else {
						n8 = n7;
					}
					if (n8 != int5) {
						this.requestAutoJoinList(n8, "level");
						RiskSceneController.getInstance().addCountdown("listFamilyAutoJoin", 2000);
					}
				}
				return true;
			}
			// On the auto-join list, a press always sends an apply request, with no cancel toggle.
			if ("btnfmly".equals(o)) {
				final Applicant applicant2 = (Applicant)array[0];
				if (applicant2 != null) {
					this.sendApplyFamily(applicant2.getGId());
					RiskSceneController.getInstance().addCountdown("applyFamily", 2000);
					return true;
				}
			}
		}
		// The "seachfmly" name must match the scene name used in showSearchFamilies and
		// refreshListButtons.
		if (ParkerGame.findScene("seachfmly") != null) {
			// 搜索列表响应翻页
			if ("btnshup".equals(o)) {
				final GameEntity gameEntity5 = (GameEntity)array[0];
				if (gameEntity5 != null) {
					final int int7 = gameEntity5.getInt2("page");
					int n10 = int7 - 1;
					if (n10 <= 0) {
						n10 = 1;
					}
					if (int7 != n10) {
						this.requestFamilyList(n10, "level", this.searchKeyword);
						getInstance().listMode = 2;
						RiskSceneController.getInstance().addCountdown("listFamily", 2000);
					}
				}
				return true;
			}
			if ("btnshdown".equals(o)) {
				final GameEntity gameEntity6 = (GameEntity)array[0];
				if (gameEntity6 != null) {
					final int int8 = gameEntity6.getInt2("page");
					final int n11 = int8 + 1;
					final int int9 = gameEntity6.getInt2("count");
					int int10;
					if (n11 > int9) {
						int10 = int9;
					}
					else {
						int10 = n11;
					}
					if (int8 != int10) {
						this.requestFamilyList(int10, "level", this.searchKeyword);
						getInstance().listMode = 2;
						RiskSceneController.getInstance().addCountdown("listFamily", 2000);
					}
				}
				return true;
			}
			if ("btnfmly".equals(o)) {
				final Applicant applicant3 = (Applicant)array[0];
				if (applicant3 != null) {
					final String gId2 = applicant3.getGId();
					if (this.hasAppliedTo(gId2)) {
						this.cancelApplyFamily(gId2);
						RiskSceneController.getInstance().addCountdown("cancelApplyFamily", 2000);
					}
					else {
						this.sendApplyFamily(gId2);
						RiskSceneController.getInstance().addCountdown("applyFamily", 2000);
					}
					return true;
				}
			}
		}
		if (ParkerGame.findScene("family") != null) {
			if ("btninfo".equals(o)) {
				this.refreshFamilyInfo();
				return true;
			}
			if ("btnmemb".equals(o)) {
				this.refreshMemberList();
				return true;
			}
			if ("btnIncense".equals(o)) {
				this.refreshIncense();
				return true;
			}
			if ("btnlog".equals(o)) {
				this.refreshLogs();
				return true;
			}
			// Prepares the management tab. Role 2 enables invite. Role 3 also shows the dismiss
			// and mail buttons. Any other role disables invite and hides both.
			if ("btnmanag".equals(o)) {
				final Widget scene3 = ParkerGame.findScene("family");
				if (scene3 != null && ((ContainerCell)scene3.findByName("fmmang")).isShown()) {
					final Widget byName = scene3.findByName("fmang");
					final TextLabel textLabel = (TextLabel)byName.findByName("page");
					final PaddedWidget paddedWidget = (PaddedWidget)byName.findByName("btinvte");
					final PaddedWidget paddedWidget2 = (PaddedWidget)byName.findByName("dismissfmly");
					final PaddedWidget paddedWidget3 = (PaddedWidget)byName.findByName("femail");
					switch (PlayerUnit.mainPlayer.getInt2("roleFamily")) {
						case 2: {
							paddedWidget.setEnabled(true);
							paddedWidget2.setVisible(false);
							paddedWidget3.setVisible(false);
							break;
						}
						case 3: {
							paddedWidget.setEnabled(true);
							paddedWidget2.setVisible(true);
							paddedWidget3.setVisible(true);
							break;
						}
						default: {
							paddedWidget.setEnabled(false);
							paddedWidget2.setVisible(false);
							paddedWidget3.setVisible(false);
							break;
						}
					}
					final FlowContainer flowContainer = (FlowContainer)byName.findByName("allqust");
					flowContainer.clearChildren();
					final int size = this.pendingApplies.size();
					int n13 = 1;
					try {
						if (this.pendingApplies != null && size > 0) {
							// Page count is the ceiling of size over 10. For example, 23
							// applications give 2 + 1 = 3 pages and 20 give exactly 2. Only the
							// first ten rows are added here.
							n13 = size / 10 + ((size % 10 == 0) ? 0 : 1);
							final int min = (size > 10) ? 10 : size;
							for (int k = 0; k < min; ++k) {
								final DataObject dataObject = (DataObject)this.pendingApplies.get(k);
								if (dataObject != null) {
									final DataObject subObject = dataObject.getObject("member");
									final MemberEntry memberEntry = new MemberEntry(this);
									memberEntry.loadInto(subObject, memberEntry.getMap());
									flowContainer.addNode(memberEntry);
								}
							}
						}
					}
					catch (Exception ex) {
						AppLog.logException(this, ex);
					}
					this.refreshAutoJoinText();
					if (textLabel != null) {
						textLabel.setText(String.valueOf(1) + "/" + n13);
					}
				}
				return true;
			}
		}
		final Widget scene4 = ParkerGame.findScene("family");
		if (scene4 != null) {
			final ContainerCell containerCell = (ContainerCell)scene4.findByName("fminfo");
			if (containerCell != null && containerCell.isShown()) {
				// 点击设置公告
				if ("setannoun".equals(o)) {
					final Widget screen = ParkerGame.findScene("setAnnounce");
					if (screen != null) {
						screen.removeFromParent();
					}
					final Layer screen2 = ParkerGame.loadScreen("setAnnounce", null);
					final GameEntity gameEntity7 = new GameEntity();
					if (this.family != null) {
						try {
							final String string = this.family.getString("announce");
							if (!Utils.isNullOrEmpty(string)) {
								gameEntity7.setProperty("finput", string);
							}
						}
						catch (Exception ex2) {
							AppLog.logException(this, ex2);
						}
					}
					gameEntity7.addChild(screen2, true);
					ParkerGame.releaseScreen(screen2);
					return true;
				}
				// Submits the family quest when one is held and closes the family screen. Without
				// a quest, the toast depends on whether the player level is below 30.
				if ("dofmltask".equals(o)) {
					final Quest familyQuest = TaskManager.getInstance().getFamilyQuest();
					if (familyQuest != null) {
						TaskManager.getInstance().handleQuestSubmit(familyQuest);
						scene4.removeFromParent();
					}
					else if (PlayerUnit.mainPlayer.getLevel() < 30) {
						Strings.showToast(Strings.get("STR_FAMILY_QUEST_NOT_ACCEPT"));
					}
					else {
						Strings.showToast(Strings.get("STR_FAMILY_QUEST_OVER"));
					}
					return true;
				}
				// Shows the family benefit (experience and bound money) in a dialog. Its
				// "benefitfmlok" answer is handled further down, in the block that requires an
				// "alert" scene.
				if ("getreward".equals(o)) {
					if (this.playerFamily != null) {
						try {
							final DataObject subObject2 = this.playerFamily.getObject("benefitFamily");
							if (subObject2 != null) {
								final int int11 = subObject2.getInt("exp");
								final int int12 = subObject2.getInt("boundMoney");
								final String string2 = Strings.get("STR_BENEFIT_TITLE");
								final String[] array2 = {
									Strings.get("STR_GET"),
									Strings.get("STR_CANCEL")
								};
								Strings.showDialog(string2, String.format(Strings.get("STR_BENEFIT_FAMILY_CONTENT"), "<br/>", int11, "<br/>", GameUtils.formatMoney(int12)), array2, new String[] {
									"benefitfmlok",
									"benefitfmlcl"
								});
							}
						}
						catch (Exception ex3) {
							AppLog.logException(this, ex3);
						}
					}
					return true;
				}
				// 点击退出家族
				if ("exitfml".equals(o)) {
					final String string3 = Strings.get("STR_CZQR");
					final String[] array3 = {
						Strings.get("STR_OK"),
						Strings.get("STR_CANCEL")
					};
					Strings.showDialog(string3, Strings.get("STR_EXIT_FAMILY_CONFIRM"), array3, new String[] {
						"exitfmlok",
						"exitfmlcl"
					});
					return true;
				}
				// 升级家族
				if ("fmlvup".equals(o)) {
					ConnectionManager.getInstance().sendPacket(FamilyRequest.requestLevelUp(PlayerUnit.mainPlayer.getGId()));
					return true;
				}
				if ("fmlintro".equals(o)) {
					GameUtils.showItemDescription(Strings.get("STR_FAMILY_INTRO"), "fmlintro");
					return true;
				}
			}
		}
		final Widget scene5 = ParkerGame.findScene("family");
		// Member taps open or close the per-member menu only while the member tab is shown.
		if (scene5 != null && ((ContainerCell)scene5.findByName("fmmemb")).isShown()) {
			if ("showmeminfo".equals(o)) {
				final MemberEntry memberEntry2 = (MemberEntry)array[0];
				if (memberEntry2 != null) {
					this.showMemberMenu(memberEntry2);
				}
				return true;
			}
		}
		final Widget scene6 = ParkerGame.findScene("family");
		if (scene6 != null && ((ContainerCell)scene6.findByName("fmpray")).isShown()) {
			// 上香
			if ("btincense".equals(o)) {
				final IncenseItem incenseItem = (IncenseItem)array[0];
				if (incenseItem != null) {
					final int int13 = incenseItem.getInt2("type");
					final String text = incenseItem.getText("currGod");
					try {
						final ConnectionManager instance = ConnectionManager.getInstance();
						final String gId3 = PlayerUnit.mainPlayer.getGId();
						final DataObject dataObject2 = new DataObject();
						dataObject2.put("incenseType", int13);
						dataObject2.put("godType", text);
						instance.sendPacket(FamilyRequest.buildRequest(gId3, "incense", dataObject2.toString()));
					}
					catch (Exception ex4) {
						AppLog.logException(this, ex4);
					}
					RiskSceneController.getInstance().addCountdown("incense", 2000);
				}
				return true;
			}
			// 显示上香介绍
			if ("incesintro".equals(o)) {
				GameUtils.showItemDescription(Strings.get("STR_INCENSE_INTRO"), "incenseintro");
				return true;
			}
			// Toggles the pray screen: it closes the screen if open, otherwise opens it.
			if ("btnpray".equals(o)) {
				final Widget screen3 = ParkerGame.findScene("fmlypray");
				if (screen3 != null) {
					screen3.removeFromParent();
				}
				else {
					this.openPrayPanel();
				}
				return true;
			}
		}
		final Widget scene7 = ParkerGame.findScene("family");
		if (scene7 != null && ((ContainerCell)scene7.findByName("fmmang")).isShown()) {
			// 设置加入条件
			if ("btnsetcdtn".equals(o)) {
				// Opens the join-limit dialog once, pre-filled from the family record. The family
				// is also bound to the dialog as an entity, and btnselect and btnlmtok later read
				// and change that entity's "autoRecruit".
				if (ParkerGame.findScene("joinlimit") == null) {
					final Scene group = ParkerGame.loadGroup("joinlimit", null);
					final PaddedWidget paddedWidget4 = (PaddedWidget)group.findByName("select");
					final PaddedWidget paddedWidget5 = (PaddedWidget)group.findByName("lvlmt");
					if (this.family != null) {
						try {
							final boolean boolean2 = this.family.getBoolean("autoRecruit");
							final int int14 = this.family.getInt("memberLevelCond");
							int n18;
							if (int14 > 0) {
								n18 = int14;
							}
							else {
								n18 = 1;
							}
							paddedWidget4.setSelected(boolean2);
							paddedWidget5.setText(String.valueOf(n18));
							final GameEntity gameEntity8 = new GameEntity();
							gameEntity8.loadInto(this.family, gameEntity8.getMap());
							gameEntity8.addChild(group, true);
						}
						catch (Exception ex5) {
							AppLog.logException(this, ex5);
						}
					}
					ParkerGame.releaseGroup(group);
				}
				return true;
			}
			// Toggles the invite screen. Opening it clears the old search results first, so the
			// list starts empty.
			if ("invite".equals(o)) {
				final Widget screen4 = ParkerGame.findScene("inviteplayer");
				if (screen4 != null) {
					screen4.removeFromParent();
				}
				else {
					if (this.inviteCandidates != null) {
						this.inviteCandidates.clear();
					}
					final Layer screen5 = ParkerGame.loadScreen("inviteplayer", null);
					this.refreshInviteList();
					ParkerGame.releaseScreen(screen5);
				}
				return true;
			}
			// “发送家族邮件”按钮
			if ("btnemail".equals(o)) {
				final Widget screen6 = ParkerGame.findScene("fmlymail");
				if (screen6 != null) {
					screen6.removeFromParent();
				}
				else {
					ParkerGame.releaseScreen(ParkerGame.loadScreen("fmlymail", null));
					FamilyMailManager.getInstance().requestList();
				}
				return true;
			}
			if ("btndisms".equals(o)) {
				final String string4 = Strings.get("STR_CZQR");
				final String[] array4 = {
					Strings.get("STR_OK"),
					Strings.get("STR_CANCEL")
				};
				Strings.showDialog(string4, Strings.get("STR_DISMISS_FAMILY_CONFIRM"), array4, new String[] {
					"dismissfmlok",
					"dismissfmlcl"
				});
				return true;
			}
			// Confirmation from the dismiss dialog above. It sends an empty body.
			if ("dismissfmlok".equals(o)) {
				ConnectionManager.getInstance().sendPacket(FamilyRequest.buildRequest(PlayerUnit.mainPlayer.getGId(), "dismissFamily", "{}"));
				return true;
			}
			// 申请列表翻页
			if ("btnleft".equals(o)) {
				// Pending-application paging. The page goes back one but never below 1, and the
				// list is redrawn only when the page actually changes.
				final int pageIndex = this.pageIndex;
				--this.pageIndex;
				this.pageIndex = ((this.pageIndex <= 0) ? 1 : this.pageIndex);
				if (pageIndex != this.pageIndex) {
					this.refreshPendingPage();
				}
				return true;
			}
			if ("btnright".equals(o)) {
				final int pageIndex2 = this.pageIndex;
				++this.pageIndex;
				// The last page is the ceiling of size over 10, at least 1. For example, 23
				// applications give a limit of 3, so pressing right on page 3 stays on 3.
				final int n19 = this.pendingApplies.size() / 10;
				int n21 = ((this.pendingApplies.size() % 10 == 0) ? 0 : 1) + n19;
				if (n21 <= 0) {
					n21 = 1;
				}
				this.pageIndex = ((this.pageIndex <= n21) ? this.pageIndex : n21);
				if (pageIndex2 != this.pageIndex) {
					this.refreshPendingPage();
				}
				return true;
			}
			// 拒绝某个成员加入家族
			if ("btnrefuse".equals(o)) {
				// Rejects the single applicant whose row was pressed. The list updates later, once
				// new data is set and refreshPendingPage runs.
				final MemberEntry memberEntry3 = (MemberEntry)array[0];
				if (memberEntry3 != null) {
					this.rejectApplies(memberEntry3.getGId());
					RiskSceneController.getInstance().addCountdown("rejectBatchApplyFamily", 2000);
				}
				return true;
			}
			// 同意某个成员加入家族
			if ("btnagree".equals(o)) {
				final MemberEntry memberEntry4 = (MemberEntry)array[0];
				if (memberEntry4 != null) {
					this.confirmApplies(memberEntry4.getGId());
					RiskSceneController.getInstance().addCountdown("confirmBatchApplyFamily", 2000);
				}
				return true;
			}
		}
		final Widget scene8 = ParkerGame.findScene("family");
		if (scene8 != null) {
			((ContainerCell)scene8.findByName("fmlog")).isShown();
		}
		// Sends the announcement typed on the set-announcement screen, which the "setannoun"
		// branch opens.
		if (ParkerGame.findScene("setAnnounce") != null && "btnsetok".equals(o)) {
			final String s = (String)array[0];
			try {
				final ConnectionManager instance2 = ConnectionManager.getInstance();
				final String gId4 = PlayerUnit.mainPlayer.getGId();
				final DataObject dataObject3 = new DataObject();
				dataObject3.put("announce", s);
				instance2.sendPacket(FamilyRequest.buildRequest(gId4, "setFamilyAnnounce", dataObject3.toString()));
			}
			catch (Exception ex6) {
				AppLog.logException(this, ex6);
			}
			return true;
		}
		if (ParkerGame.findScene("family") != null) {
			final Widget scene9 = ParkerGame.findScene("joinlimit");
			if (scene9 != null) {
				if ("btnlmtok".equals(o)) {
					final String s2 = (String)array[0];
					final GameEntity gameEntity9 = (GameEntity)array[1];
					// Levels of 0 or less are sent as 1. The recruit flag comes from the dialog's
					// bound entity and defaults to false when it is missing.
					final int int15 = Integer.parseInt(s2);
					int level;
					if (int15 <= 0) {
						level = 1;
					}
					else {
						level = int15;
					}
					boolean boolean3;
					if (gameEntity9 != null) {
						boolean3 = gameEntity9.getBoolean("autoRecruit");
					}
					else {
						boolean3 = false;
					}
					this.sendAutoRecruitSettings(level, boolean3);
					return true;
				}
				if ("btnselect".equals(o)) {
					final GameEntity gameEntity10 = (GameEntity)array[0];
					if (gameEntity10 == null) {
						return true;
					}
					// Flips the flag on the bound entity and mirrors it on the checkbox, without
					// sending anything until btnlmtok.
					final boolean autoRecruit = !gameEntity10.getBoolean("autoRecruit");
					gameEntity10.setProperty("autoRecruit", Boolean.valueOf(autoRecruit));
					final PaddedWidget paddedWidget6 = (PaddedWidget)scene9.findByName("select");
					if (paddedWidget6 != null) {
						paddedWidget6.setSelected(autoRecruit);
					}
					return true;
				}
				if ("btnlvlmt".equals(o)) {
					final GameEntity gameEntity11 = (GameEntity)array[0];
					if (gameEntity11 == null) {
						return true;
					}
					Strings.showNumberInput(gameEntity11.getInt2("memberLevelCond"));
					return true;
				}
			}
		}
		final Widget scene10 = ParkerGame.findScene("joinlimit");
		if (scene10 != null) {
			// Keypad for the level limit. Digits go through clampNumber with bounds 0 and 120,
			// "clear" sets 0, and "okbt" copies the value, or "1" when null, into the limit button
			// before closing the pad.
			final Widget scene11 = ParkerGame.findScene("szsr");
			if (scene11 != null) {
				final PaddedWidget paddedWidget7 = (PaddedWidget)scene10.findByName("lvlmt");
				final TextLabel textLabel2 = (TextLabel)scene11.findByName("number");
				if ("numbt".equals(o)) {
					final String s3 = (String)array[0];
					GameUtils.setLabelText(scene11, "number", GameUtils.clampNumber(textLabel2.getText(), s3, 0, 120));
					return true;
				}
				if ("clear".equals(o)) {
					GameUtils.setLabelText(scene11, "number", "0");
					return true;
				}
				if ("okbt".equals(o)) {
					final String text2 = (String)array[0];
					if (paddedWidget7 != null) {
						String text3;
						if (text2 == null) {
							text3 = "1";
						}
						else {
							text3 = text2;
						}
						paddedWidget7.setText(text3);
					}
					scene11.removeFromParent();
					return true;
				}
				if ("clsz".equals(o)) {
					scene11.removeFromParent();
					return true;
				}
			}
		}
		if (this.handleMemberAction(o, array)) {
			return true;
		}
		final Widget scene12 = ParkerGame.findScene("alert");
		if (scene12 != null) {
			// The alert is the invitation dialog from showNextInvite, whose bound entity carries
			// the inviting family's "familyId".
			if ("agreefmlInvt".equals(o)) {
				final GameEntity gameEntity12 = (GameEntity)scene12.getListener();
				if (gameEntity12 != null) {
					final String text4 = gameEntity12.getText("familyId");
					try {
						final ConnectionManager instance3 = ConnectionManager.getInstance();
						final String gId5 = PlayerUnit.mainPlayer.getGId();
						final DataObject dataObject4 = new DataObject();
						dataObject4.put("familyId", text4);
						instance3.sendPacket(FamilyRequest.buildRequest(gId5, "confirmInviteFamily", dataObject4.toString()));
					}
					catch (Exception ex7) {
						AppLog.logException(this, ex7);
					}
				}
				return true;
			}
			if ("refusefmlInvt".equals(o)) {
				final GameEntity gameEntity13 = (GameEntity)scene12.getListener();
				if (gameEntity13 != null) {
					final String text5 = gameEntity13.getText("familyId");
					try {
						final ConnectionManager instance4 = ConnectionManager.getInstance();
						final String gId6 = PlayerUnit.mainPlayer.getGId();
						final DataObject dataObject5 = new DataObject();
						dataObject5.put("familyId", text5);
						instance4.sendPacket(FamilyRequest.buildRequest(gId6, "rejectInviteFamily", dataObject5.toString()));
					}
					catch (Exception ex8) {
						AppLog.logException(this, ex8);
					}
				}
				return true;
			}
			if ("exitfmlok".equals(o)) {
				ConnectionManager.getInstance().sendPacket(FamilyRequest.buildRequest(PlayerUnit.mainPlayer.getGId(), "exitFamily", "{}"));
				return true;
			}
			if ("benefitfmlok".equals(o)) {
				ConnectionManager.getInstance().sendPacket(FamilyRequest.buildRequest(PlayerUnit.mainPlayer.getGId(), "benefitFamily", "{}"));
				return true;
			}
		}
		if (ParkerGame.findScene("fmlypray") != null) {
			// Switches the pray screen to sky (1) or terra (2), rebuilds that list and updates the
			// header.
			if ("btnsky".equals(o)) {
				this.prayGod = 1;
				this.refreshSkyBlessList();
				this.refreshPrayInfo();
				return true;
			}
			if ("btnterra".equals(o)) {
				this.prayGod = 2;
				this.loadTerraBlesses();
				this.refreshPrayInfo();
				return true;
			}
			if ("btnlvup".equals(o)) {
				final BlessItem blessItem = (BlessItem)array[0];
				if (blessItem != null) {
					// The bless row's "id" is sent as "blessId" in the pray request.
					final String text6 = blessItem.getText("id");
					try {
						final ConnectionManager instance5 = ConnectionManager.getInstance();
						final String gId7 = PlayerUnit.mainPlayer.getGId();
						final DataObject dataObject6 = new DataObject();
						dataObject6.put("blessId", text6);
						instance5.sendPacket(FamilyRequest.buildRequest(gId7, "pray", dataObject6.toString()));
					}
					catch (Exception ex9) {
						AppLog.logException(this, ex9);
					}
					RiskSceneController.getInstance().addCountdown("pray", 2000);
				}
				return true;
			}
		}
		if (this.handleInviteAction(o, array)) {
			return true;
		}
		if (this.handleMailAction(o, array)) {
			return true;
		}
		return false;
	}

	/**
	 * Drops all cached family data. listMode, pageIndex, prayGod and dataLoaded are left as they
	 * are.
	 */
	public final void clearFamilyData() {
		if (this.familyList != null) {
			this.familyList.clear();
		}
		if (this.pendingApplies != null) {
			this.pendingApplies.clear();
		}
		if (this.pendingInvites != null) {
			this.pendingInvites.clear();
		}
		if (this.inviteCandidates != null) {
			this.inviteCandidates.clear();
		}
		this.family = null;
		this.playerFamily = null;
	}

	/**
	 * Re-labels the buttons on an already drawn family list without refetching. n must be 1, 2 or
	 * 3 and indexes the three scene names. It uses the same apply, cancel and join rules as
	 * fillFamilyList.
	 */
	public final void refreshListButtons(final int n) {
		final Widget scene = ParkerGame.findScene(new String[] {
			"allfamily", "autojoinfmly", "seachfmly"
		}[n - 1]);
		if (scene == null) {
			return;
		}
		for (Widget widget = ((FlowContainer)scene.findByName("fmlylist")).firstActiveChild(); widget != null; widget = widget.next) {
			final Applicant applicant = (Applicant)widget.getListener();
			if (applicant != null) {
				final PaddedWidget paddedWidget = (PaddedWidget)widget.findByName("fmlbtn");
				switch (n) {
					case 1:
					case 3: {
						if (this.hasAppliedTo(applicant.getGId())) {
							paddedWidget.setText(Strings.get("STR_CANCEL_APPLY"));
						}
						else {
							paddedWidget.setText(Strings.get("STR_APPLY"));
						}
						break;
					}
					case 2: {
						paddedWidget.setText(Strings.get("STR_JOIN"));
						break;
					}
				}
			}
		}
	}

	/**
	 * Replaces the stored applications. A null or empty array leaves the list empty, and null
	 * entries are skipped. Call refreshPendingPage afterwards to redraw.
	 */
	public final void setPendingApplies(final JsonArray jsonArray) {
		this.pendingApplies.clear();
		if (jsonArray == null || jsonArray.size() == 0) {
			return;
		}
		try {
			for (int i = 0; i < jsonArray.size(); ++i) {
				final DataObject object = jsonArray.getObject(i);
				if (object != null) {
					this.pendingApplies.add(object);
				}
			}
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	public final void setPlayerFamily(final DataObject playerFamily) {
		this.playerFamily = playerFamily;
	}

	/**
	 * Removes one invitation by family id, then updates the badge even when the key was absent.
	 */
	public final void removeInvite(final String key) {
		if (Utils.isNullOrEmpty(key)) {
			return;
		}
		if (this.pendingInvites.containsKey(key)) {
			this.pendingInvites.remove(key);
		}
		getInstance().updateInviteBadge();
	}

	/**
	 * Stores the invitation under its "familyId". The badge is not updated here.
	 */
	public final void addInvite(final DataObject obj) {
		if (obj != null) {
			try {
				final String string = obj.getString("familyId");
				this.pendingInvites.put(string, obj);
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
		}
	}

	/**
	 * Marks every search result whose "name" equals s as invited, and relabels the last pressed
	 * invite button.
	 */
	public final void markInvited(final String s) {
		if (!Utils.isNullOrEmpty(s) && this.inviteCandidates != null) {
			try {
				for (int i = 0; i < this.inviteCandidates.size(); ++i) {
					final DataObject dataObject = (DataObject)this.inviteCandidates.get(i);
					if (dataObject != null && s.equals(dataObject.getString("name"))) {
						dataObject.put("invited", true);
						if (this.inviteButton != null && this.inviteButton instanceof PaddedWidget) {
							this.inviteButton.setText(Strings.get("STR_INVITED"));
						}
					}
				}
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
		}
	}

	public final boolean isDataLoaded() {
		return this.dataLoaded;
	}

	public final int getListMode() {
		return this.listMode;
	}

	/**
	 * Replaces the search results with the "data" array of the reply, then redraws the invite
	 * screen if it is open.
	 */
	public final void setInviteCandidates(final DataObject obj) {
		if (this.inviteCandidates != null) {
			this.inviteCandidates.clear();
		}
		if (obj != null) {
			try {
				final JsonArray array = obj.getArray("data");
				if (array != null && array.size() > 0) {
					for (int i = 0; i < array.size(); ++i) {
						final DataObject object = array.getObject(i);
						if (object != null) {
							this.inviteCandidates.add(object);
						}
					}
				}
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
		}
		this.refreshInviteList();
	}

	public final void requestMemberInfo(final String s) {
		try {
			final ConnectionManager instance = ConnectionManager.getInstance();
			final String gId = PlayerUnit.mainPlayer.getGId();
			final DataObject dataObject = new DataObject();
			dataObject.put("avatarId", s);
			instance.sendPacket(FamilyRequest.buildRequest(gId, "getMemberInfo", dataObject.toString()));
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	public final DataObject getFamily() {
		return this.family;
	}

	/**
	 * Shows a page of all families, loading the screen first when it is not open. The screen is
	 * filled before it is released.
	 */
	public final void showAllFamilies(final DataObject obj) {
		Layer layer = null;
		final Widget scene = ParkerGame.findScene("allfamily");
		if (scene == null) {
			layer = ParkerGame.loadScreen("allfamily", null);
			this.fillFamilyList(layer, obj, 1);
			ParkerGame.releaseScreen(layer);
		}
		else {
			this.fillFamilyList(scene, obj, 1);
		}
	}

	public final void requestFamilyApplies(final String s) {
		try {
			final ConnectionManager instance = ConnectionManager.getInstance();
			final String gId = PlayerUnit.mainPlayer.getGId();
			final DataObject dataObject = new DataObject();
			dataObject.put("familyId", s);
			instance.sendPacket(FamilyRequest.buildRequest(gId, "getFamilyApplies", dataObject.toString()));
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	public final Hashtable getPendingInvites() {
		return this.pendingInvites;
	}

	public final void showAutoJoinFamilies(final DataObject obj) {
		Layer layer = null;
		final Widget scene = ParkerGame.findScene("autojoinfmly");
		if (scene != null) {
			this.fillFamilyList(scene, obj, 2);
		}
		else {
			layer = ParkerGame.loadScreen("autojoinfmly", null);
			this.fillFamilyList(layer, obj, 2);
			ParkerGame.releaseScreen(layer);
		}
	}

	/**
	 * The badge on RiskSceneController's familyTip is visible exactly while invitations are
	 * pending.
	 */
	public final void updateInviteBadge() {
		RiskSceneController.getInstance().familyTip.setVisible(this.pendingInvites.size() != 0);
	}

	public final void showSearchFamilies(final DataObject obj) {
		Layer layer = null;
		final Widget scene = ParkerGame.findScene("seachfmly");
		if (scene != null) {
			this.fillFamilyList(scene, obj, 3);
		}
		else {
			layer = ParkerGame.loadScreen("seachfmly", null);
			this.fillFamilyList(layer, obj, 3);
			ParkerGame.releaseScreen(layer);
		}
	}

	/**
	 * Shows one pending invitation, the first key the Hashtable enumeration returns, whose order
	 * Hashtable does not define. The invitation data is bound to the dialog so that agree and
	 * refuse can read "familyId". The entry stays in the table until removeInvite is called.
	 */
	public final void showNextInvite() {
		if (this.pendingInvites.size() > 0) {
			final Enumeration keys = this.pendingInvites.keys();
			try {
				if (keys.hasMoreElements()) {
					final String s = (String)keys.nextElement();
					final DataObject dataObject = (DataObject)this.pendingInvites.get(s);
					final String string = Strings.get("STR_FAMILY_INVITED");
					final String[] array = {
						Strings.get("STR_AGREE"), Strings.get("STR_REFUSE")
					};
					final Scene dialog = Strings.showDialog(string, String.format(Strings.get("STR_FAMILY_INVITED_REMIND"), GameUtils.buildServerPrefix(dataObject.getString("familyId"), dataObject.getString("familyName"))), array, new String[] {
						"agreefmlInvt", "refusefmlInvt"
					});
					final GameEntity gameEntity = new GameEntity();
					gameEntity.loadInto(dataObject, gameEntity.getMap());
					gameEntity.addChild(dialog, true);
				}
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
		}
	}

	/**
	 * Binds the reply's "data" object to the family info scene. It returns false when that scene
	 * is not open. A read error is printed and the method still returns true.
	 */
	public final boolean showFamilyData(final DataObject dataObject) {
		boolean b = true;
		final Widget scene = ParkerGame.findScene("faminfo");
		if (scene == null) {
			b = false;
		}
		else {
			try {
				final DataObject subObject = dataObject.getObject("data");
				final FamilyInfoEntry familyInfoEntry = new FamilyInfoEntry(this);
				familyInfoEntry.loadInto(subObject, familyInfoEntry.getMap());
				familyInfoEntry.addChild(scene, true);
			}
			catch (DataException ex) {
				ex.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * Opens the family screen. The management tab is visible only for a "roleFamily" above 1, and
	 * a failed read counts as 0. The first tab is then updated.
	 */
	public final void openFamilyPanel() {
		final Layer screen = ParkerGame.loadScreen("family", null);
		ParkerGame.releaseScreen(screen);
		final Widget byName = screen.findByName("fmmang");
		int int1;
		try {
			int1 = PlayerUnit.mainPlayer.getInt2("roleFamily");
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
			int1 = 0;
		}
		if (int1 > 1) {
			byName.setVisible(true);
		}
		else {
			byName.setVisible(false);
		}
		final String[] array = {
			"fminfo", "fmmemb", "fmpray", "fmlog", "fmmang"
		};
		if (array.length <= 0) {
			return;
		}
		final ContainerCell containerCell = (ContainerCell)screen.findByName(array[0]);
		if (containerCell == null) {
			return;
		}
		containerCell.update();
		containerCell.isScrollable();
	}

	// 打开祈福页
	public final boolean openPrayPanel() {
		final Layer screen = ParkerGame.loadScreen("fmlypray", null);
		ParkerGame.releaseScreen(screen);
		final String[] array = {
			"skyitem", "terraitem"
		};
		if (array.length > 0) {
			final ContainerCell containerCell = (ContainerCell)screen.findByName(array[0]);
			if (containerCell != null) {
				containerCell.update();
				containerCell.isScrollable();
			}
		}
		this.prayGod = 0;
		this.refreshPrayInfo();
		return true;
	}

	/**
	 * Writes the exploit and fame line, then the level line for the god chosen by prayGod, with
	 * the limit looked up in the temple's blessLimitDictId dictionary. The family levels default
	 * to 0 when no family record is held.
	 */
	public final void refreshPrayInfo() {
		final Widget scene = ParkerGame.findScene("fmlypray");
		if (scene == null) {
			return;
		}
		final TextLabel textLabel = (TextLabel)scene.findByName("fameinfo");
		textLabel.setText(String.valueOf(Strings.get("STR_EXPLOIT_FAMILY")) + ":" + this.getExploitFamily() + "  " + Strings.get("STR_FAME") + ":" + PlayerUnit.mainPlayer.getInt2("fameFamily"));
		final TextLabel lv = (TextLabel)scene.findByName("lv");
		try {
			int int1 = 0;
			int int2 = 0;
			if (this.family != null) {
				int1 = this.family.getInt("skyLevel");
				int2 = this.family.getInt("terraLevel");
			}
			final String string = Strings.get("STR_PRAY_LV");
			final DataObject template = GearManager.getInstance().getSeal("temple-001");
			if (template != null) {
				final String string2 = template.getString("blessLimitDictId");
				if (this.prayGod == 1) {
					lv.setText(String.format(string, Strings.get("STR_GOD_SKY"), int1, this.lookupDictValue(string2, int1)));
				}
				else {
					lv.setText(String.format(string, Strings.get("STR_GOD_TERRA"), int2, this.lookupDictValue(string2, int2)));
				}
			}
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	/**
	 * Each refresher checks its own tab, so only the tab currently shown is redrawn.
	 */
	public final void refreshAll() {
		this.refreshFamilyInfo();
		this.refreshMemberList();
		this.refreshLogs();
		this.refreshIncense();
		this.refreshAutoJoinText();
		this.refreshPendingPage();
	}

	/**
	 * Binds the family record to the info tab. The set-announcement button is visible only when
	 * the player family's "roleFamily" is above 1, and hidden when there is no player family
	 * record.
	 */
	public final void refreshFamilyInfo() {
		final Widget scene = ParkerGame.findScene("family");
		if (scene == null) {
			return;
		}
		if (!((ContainerCell)scene.findByName("fminfo")).isShown()) {
			return;
		}
		if (this.family == null) {
			AppLog.error(this, "ERROR! 家族信息为空！");
			return;
		}
		final Widget byName = scene.findByName("finfo");
		final PaddedWidget paddedWidget = (PaddedWidget)byName.findByName("btnsetann");
		try {
			final FamilyInfoEntry bindWidget = new FamilyInfoEntry(this);
			bindWidget.loadInto(this.family, bindWidget.getMap());
			bindWidget.addChild(byName, true);
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
		if (this.playerFamily != null) {
			try {
				final int int1 = this.playerFamily.getInt("roleFamily");
				paddedWidget.setVisible(false);
				if (int1 > 1) {
					paddedWidget.setVisible(true);
				}
			}
			catch (Exception ex2) {
				AppLog.logException(this, ex2);
			}
			return;
		}
		paddedWidget.setVisible(false);
	}

	/**
	 * Shows page pageIndex of the applications and reuses rows that are already on screen. When
	 * the list has shrunk past the current page, for example pageIndex 3 with 15 applications (20
	 * > 15), the page moves to the last one, 2. Rows not on the new page are removed, matching
	 * rows are kept, and only the missing entries are added.
	 */
	public final void refreshPendingPage() {
		final Widget scene = ParkerGame.findScene("family");
		if (scene == null) {
			return;
		}
		if (!((ContainerCell)scene.findByName("fmmang")).isShown()) {
			return;
		}
		final Widget byName = scene.findByName("fmang");
		final TextLabel textLabel = (TextLabel)byName.findByName("page");
		final FlowContainer flowContainer = (FlowContainer)byName.findByName("allqust");
		final int size = this.pendingApplies.size();
		final int n = size / 10 + ((size % 10 == 0) ? 0 : 1);
		int n2;
		if ((n2 = n) <= 0) {
			n2 = 1;
		}
		final Vector<DataObject> vector = new Vector<DataObject>();
		if ((this.pageIndex - 1) * 10 > size) {
			this.pageIndex = n2;
		}
		final int n3 = (this.pageIndex - 1) * 10;
		int n4 = n3 + 10;
		if (n4 > size) {
			n4 = size;
		}
		for (int i = n3; i < n4; ++i) {
			vector.addElement((DataObject)this.pendingApplies.get(i));
		}
		if (textLabel != null) {
			textLabel.setText(String.valueOf(this.pageIndex) + "/" + n2);
		}
		// Each kept widget consumes its match from the vector, so whatever is left afterwards is
		// exactly what still needs a new row.
		for (Widget widget = flowContainer.firstActiveChild(), next; widget != null; widget = next) {
			next = widget.next; // read before removeNode detaches it
			final MemberEntry memberEntry = (MemberEntry)widget.getListener();
			if (memberEntry != null && !this.removeVectorMember(memberEntry.getGId(), vector)) {
				flowContainer.removeNode(widget);
			}
		}
		if (vector.size() > 0) {
			try {
				for (int j = 0; j < vector.size(); ++j) {
					final DataObject dataObject = vector.get(j);
					if (dataObject != null) {
						final DataObject subObject = dataObject.getObject("member");
						final MemberEntry memberEntry2 = new MemberEntry(this);
						memberEntry2.loadInto(subObject, memberEntry2.getMap());
						flowContainer.addNode(memberEntry2);
					}
				}
			}
			catch (Exception ex) {
				AppLog.logException(this, ex);
			}
		}
	}

	/**
	 * Sends a family-info request for the player's familyId. It logs and returns without sending
	 * when the player has no familyId.
	 */
	public final void requestExitFamily() {
		try {
			final String text = PlayerUnit.mainPlayer.getText("familyId");
			if (Utils.isNullOrEmpty(text)) {
				AppLog.error(this, "error, familyId为null，你没有家族信息！");
				return;
			}
			ConnectionManager.getInstance().sendPacket(FamilyRequest.requestFamilyInfo(PlayerUnit.mainPlayer.getGId(), text));
		}
		catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}
}
