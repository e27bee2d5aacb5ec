package com.game.login;

import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.core.Strings;
import com.game.message.BaseRequest;
import com.game.message.BattleRequest;
import com.game.message.ShopRequest;
import com.game.util.GlyphFont;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.TemplateCatalog;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.ProgressBar;
import com.cyvetra.engine.widget.Screen;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.text.StringUtils;
import com.badlogic.gdx.graphics.Color;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The in-game HUD and world controller: the player's ids and server time, the
 * HUD screen "risk" and its panels, the scrolling system messages and the
 * request countdowns (a busy mark until the reply or the timeout).
 */
public final class RiskSceneController implements PacketListener, PacketFilter, Task {
	/** Job id of the countdown check */
	private static final int COUNTDOWN_JOB = 1;
	/** Short name of the HUD screen */
	private static final String RISK_SCREEN = "risk";
	/** Action keys of the mount panel's tabs, in tab order */
	private static final String[] VEHICLE_TABS = {"btnshow", "btnatb", "btnup", "btndz", "btnxl", "btntj"};
	/** Shop whose goods are bought (purchase shopId) */
	private static final String SHOP_ID = "shopTemplate-8";

	private static RiskSceneController instance;

	/** Logout reply goes back to the login screen only when set */
	public static boolean autoSave;
	/** Whether the player has got the first mount */
	public static boolean vehicleObtained;
	/** Target passed with mount equipment */
	public static String equipTarget;
	/** Attribute key -> display name */
	public static Hashtable attrNames = new Hashtable();
	/** Colour of a lost-power text */
	public static Color textColor = new Color(1.0F, 0.0F, 0.0F, 1.0F);
	/** Game mode; LoginController sets 2 on entering the game */
	private static int mode;

	// HUD panels, found by name in the risk screen
	public FlowContainer riskButtons;
	public Widget actionBar;
	public Widget nowPanel;
	public ProgressBar gatherBar;
	public Widget playerTargetPanel;
	public Widget targetInfoPanel;
	public Widget targetPanel;
	public Widget taskPanel;
	public Widget chatPanel;
	public Widget headPanel;
	public Widget bugleButton;
	public Widget blessTip;
	public Widget teamTip;
	public Widget familyTip;
	public Widget taskShortcut;
	public Widget messageBar;
	public Widget noticeBar;
	public Widget infoPanel;
	public Widget firstChargePanel;
	public Widget giftChainPanel;
	private Widget giftButton;

	/** Rows of the scrolling messages over infoPanel */
	final ScrollTextRow[] sideTabs = new ScrollTextRow[3];
	final GlyphFont glyphFont = GlyphFont.INSTANCE;
	/** True while the HUD is up */
	boolean loading;
	/** Set to end the message task */
	boolean needReload;
	/** Notice animation paths */
	final Vector noticeQueue = new Vector();
	/** Messages waiting for a free row */
	final Vector pendingMessages = new Vector();

	private Screen riskScreen;
	private TextSequenceTask messageTask;
	/** Command -> Long deadline of the requests waiting for their reply */
	private final Hashtable countdowns = new Hashtable();
	/** Server time minus local time, in ms */
	private long serverTimeOffset;
	private int state;
	private String avatarId;
	private String userId;
	private String classType;
	private String gender;
	private String name;
	private int level;
	private String sceneId;

	public static RiskSceneController getInstance() {
		if (instance == null) {
			instance = new RiskSceneController();
		}
		return instance;
	}

	private RiskSceneController() {
	}

	public static void setMode(int m) {
		mode = m;
	}

	/**
	 * Opens the mount panel on the given tab (0 show, 1 attributes, 2 upgrade,
	 * 3 forge, 4 purify, 5 book).
	 */
	public static void showVipHint(int tab) {
		if (ParkerGame.findScene("vhmain") == null) {
			ParkerGame.showScreen("vhmain", null);
		}
		if (tab >= 0 && tab < VEHICLE_TABS.length) {
			VehicleUiController.getInstance().invoke(VEHICLE_TABS[tab], new Object[0]);
		}
	}

	/**
	 * Opens the HUD screen and binds its panels; entering the game.
	 */
	public final void start() {
		riskScreen = ParkerGame.loadAndRegister(RISK_SCREEN, null);
		riskButtons = (FlowContainer) riskScreen.findByName("riskButtons");
		actionBar = riskScreen.findByName("actionBar");
		nowPanel = riskScreen.findByName("nowPanel");
		gatherBar = (ProgressBar) riskScreen.findByName("gatherBar");
		playerTargetPanel = riskScreen.findByName("playerTargetPanel");
		targetInfoPanel = riskScreen.findByName("targetInfoPanel");
		targetPanel = riskScreen.findByName("targetPanel");
		taskPanel = riskScreen.findByName("taskPanel");
		chatPanel = riskScreen.findByName("chatPanel");
		headPanel = riskScreen.findByName("headPanel");
		bugleButton = riskScreen.findByName("bugleButton");
		blessTip = riskScreen.findByName("blessTip");
		teamTip = riskScreen.findByName("teamTip");
		familyTip = riskScreen.findByName("familyTip");
		taskShortcut = riskScreen.findByName("taskShortcut");
		messageBar = riskScreen.findByName("messageBar");
		noticeBar = riskScreen.findByName("noticeBar");
		infoPanel = riskScreen.findByName("infoPanel");
		firstChargePanel = riskScreen.findByName("firstChargePanel");
		giftChainPanel = riskScreen.findByName("giftChainPanel");
		giftButton = riskScreen.findByName("giftButton");
		loading = true;
		// the game's action handlers (UI scripts of the HUD and its panels)
		Object[] invokers = {SpellCastPanel.getInstance(), ActivityPanel.getInstance(), CooldownArc.getInstance(),
				SpellBar.getInstance(), TaskManager.getInstance(), Navigator.getInstance(), FriendManager.getInstance(),
				MailManager.getInstance(), FamilyManager.getInstance(), MarriageManager.getInstance(),
				AuctionScreen.getInstance(), VehicleUiController.getInstance(),
				WorldMapController.getInstance()}; // the world map
		for (int i = 0; i < invokers.length; i++) {
			ParkerGame.disposeIfNeeded(invokers[i]);
		}
		SpellBar.getInstance().loadSpells(); // the spell templates of the role's class, before his SpellInt
		SpellBar.getInstance().initRiskPanel(); // the HUD's shortcut cooldown rings
		ParkerGame.disposeIfNeeded(PlayerPacketHandler.getInstance()); // the death window's buttons
		ConnectionManager.getInstance().sendPacket(BattleRequest.requestRobotConfig(getPlayerId())); // his auto-hunt settings
		if (infoPanel != null) {
			messageTask = new TextSequenceTask(this);
			messageTask.reset();
			riskScreen.addTask(messageTask);
		}
	}

	/**
	 * Drops the HUD and the session state (logout, or before entering again).
	 */
	public final void clearRiskState() {
		needReload = true;
		loading = false;
		messageTask = null;
		pendingMessages.clear();
		synchronized (countdowns) {
			countdowns.clear();
		}
		TaskWorker.instance.removeJob(this, COUNTDOWN_JOB);
		riskScreen = null;
		riskButtons = null;
		actionBar = null;
		nowPanel = null;
		gatherBar = null;
		playerTargetPanel = null;
		targetInfoPanel = null;
		targetPanel = null;
		taskPanel = null;
		chatPanel = null;
		headPanel = null;
		bugleButton = null;
		blessTip = null;
		teamTip = null;
		familyTip = null;
		taskShortcut = null;
		messageBar = null;
		noticeBar = null;
		infoPanel = null;
		firstChargePanel = null;
		giftChainPanel = null;
		giftButton = null;
		mode = 0;
		state = 0;
		serverTimeOffset = 0L;
		avatarId = null;
		userId = null;
		classType = null;
		gender = null;
		name = null;
		level = 0;
		sceneId = null;
	}

	/** Drops the queued notice animations */
	public final void refreshAkAnim() {
		noticeQueue.clear();
	}

	/** The message task is running again */
	final void resetFlag() {
		needReload = false;
	}

	/** The HUD screen, or null out of the game */
	public final Screen getMainView() {
		return riskScreen;
	}

	public final boolean isAutoMode() {
		return mode == 2;
	}

	public final boolean isExpanded() {
		return messageBar != null && messageBar.isShown();
	}

	public final boolean isMapOpen() {
		return ParkerGame.findScene("sjdt") != null;
	}

	/** In battle: the main player has a target */
	public final boolean isInBattle() {
		return PlayerUnit.mainPlayer != null && PlayerUnit.mainPlayer.getOwner() != null;
	}

	/** Death ends a running gathering */
	public final void onPlayerDeath() {
		if (gatherBar != null) {
			gatherBar.setVisible(false);
		}
	}

	public final void setGiftButton(boolean visible) {
		if (giftButton != null) {
			giftButton.setVisible(visible);
		}
	}

	// ---- session state

	public final void setState(int state) {
		this.state = state;
	}

	public final void setAvatarId(String avatarId) {
		this.avatarId = avatarId;
	}

	/** The player's avatar gId, as sent in [4] of the requests */
	public final String getPlayerId() {
		return avatarId;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final void setClassType(String classType) {
		this.classType = classType;
	}

	public final void setGender(String gender) {
		this.gender = gender;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	/** Set by the scene-entry handler */
	public final void setSceneId(String sceneId) {
		this.sceneId = sceneId;
	}

	/** Current map (scene) id; also the asset folder of the map */
	public final String getSceneId() {
		return sceneId;
	}

	// ---- server time

	public final void syncServerTime(long serverTime) {
		serverTimeOffset = serverTime - System.currentTimeMillis();
	}

	/** Server time in ms */
	public final long currentTime() {
		return System.currentTimeMillis() + serverTimeOffset;
	}

	// ---- messages

	/** Queues a (markup) line for the scrolling messages */
	public final void addMessage(String message) {
		if (message != null) {
			pendingMessages.add(message);
		}
	}

	public final void sendChat(String text, String color) {
		addMessage(StringUtils.buildXmlElement(text, "sp", new String[] {"ct", color}));
	}

	/** A system tip from the text table, in yellow */
	public final void sendYellow(String key) {
		sendChat(Strings.get(key), "yellow");
	}

	public final void sendFormattedChat(String key, Object[] args) {
		sendChat(String.format(Strings.get(key), args), "yellow");
	}

	/** Passes a game event to the registered action handlers */
	public final void notifyEvent(String event) {
		UiLoader.getCommandHandler().dispatch(event, new Object[0]);
	}

	// ---- panels

	public final void openShop() {
		try {
			ConnectionManager.getInstance().sendPacket(ShopRequest.requestShopInfo(avatarId, SHOP_ID, userId));
		} catch (DataException e) {
			e.printStackTrace();
		}
	}

	public final void openShelf(String shelfId) {
		try {
			DataObject params = new DataObject();
			params.put("currPage", 1);
			params.put("userId", userId);
			params.put("perPage", 6);
			params.put("shelfId", shelfId);
			ConnectionManager.getInstance().sendPacket(BaseRequest.buildSimpleRequest("goodsInfo", params.toString()));
		} catch (DataException e) {
			e.printStackTrace();
		}
	}

	/** Opens the wine panel; callers pass (false, false), neither flag is known, both are ignored */
	public final void openWine(boolean showGuide, boolean reload) {
		if (ParkerGame.findScene("wine") == null) {
			ParkerGame.showScreen("wine", null);
		}
	}

	/** Declining a friend request sends nothing and keeps nothing here */
	public final void removeAvatar(String avatarId) {
	}

	/** All spell templates (spells.ddf), id -> DataObject; callers filter by class */
	public final Hashtable getSpellTemplates(String roleClass) {
		Hashtable templates = new Hashtable();
		TemplateCatalog table = GearManager.getInstance().getGearCostTable();
		if (table != null) {
			Enumeration keys = table.getTemplateKeys();
			while (keys != null && keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				DataObject record = table.getRecord(key);
				if (record != null) {
					templates.put(key, record);
				}
			}
		}
		return templates;
	}

	// ---- countdowns

	/**
	 * Shows the busy mark until the reply to command arrives or millis pass.
	 */
	public final void addCountdown(String command, int millis) {
		synchronized (countdowns) {
			countdowns.put(command, Long.valueOf(System.currentTimeMillis() + millis));
		}
		Strings.setLoading(true);
		if (!TaskWorker.instance.hasJob(this, COUNTDOWN_JOB)) {
			TaskWorker.instance.scheduleWithInterval(this, COUNTDOWN_JOB, 0L, 100L);
		}
	}

	@Override
	public final boolean execute(int taskId) {
		synchronized (countdowns) {
			long now = System.currentTimeMillis();
			Enumeration keys = countdowns.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				if (((Long) countdowns.get(key)).longValue() <= now) {
					countdowns.remove(key);
				}
			}
			if (countdowns.isEmpty()) {
				Strings.setLoading(false);
				return true;
			}
			return false;
		}
	}

	@Override
	public final void onRemoved(int taskId) {
	}

	@Override
	public final boolean accepts(Packet packet) {
		try {
			return countdowns.containsKey(packet.getCommand());
		} catch (DataException e) {
			return false;
		}
	}

	@Override
	public final void onPacket(Packet packet) {
		try {
			synchronized (countdowns) {
				if (countdowns.remove(packet.getCommand()) != null && countdowns.isEmpty()) {
					Strings.setLoading(false);
				}
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
	}
}
