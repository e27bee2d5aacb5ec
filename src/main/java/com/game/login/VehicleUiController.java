/*
 * Drives the vehicle (mount) window "vhmain" as a single shared controller: the engine calls
 * invoke with a source string and a payload, and invoke passes the event down a fixed chain of
 * handlers, stopping at the first one that reports it handled. Handlers turn clicks into requests
 * built with VehicleRequest or ShopRequest and sent through ConnectionManager. The refresh methods
 * then re-read the owned vehicle from DataRegistry and rebuild the show, upgrade, forge, purify,
 * book and equipment panels. Shared fields hold state that lasts across calls: the unsaved refine
 * result, the auto-buy and auto-run switches with their stop thresholds, the tutorial guide flags,
 * and tables of equipment rebuilt from the bag.
 */
package com.game.login;

import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.actor.PlayerStats;
import com.game.actor.PlayerUnit;
import com.game.base.GameEntity;
import com.game.config.GearManager;
import com.game.data.DataRegistry;
import com.game.data.VehicleData;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.item.QualityEntry;
import com.game.message.ShopRequest;
import com.game.message.VehicleRequest;
import com.game.util.GameUtils;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.Option;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.TextWidget;
import com.cyvetra.engine.widget.TiledImage;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.Enumeration;
import java.util.Hashtable;

public final class VehicleUiController
implements PacketHandler, ActivityListener, Invoker {

	/**
	 * Bag equipment that can go in a vehicle slot and is not worn, keyed by item gid. Only
	 * loadBagEquipments fills it. refreshBagEquipList draws it, and the "showvheqp" click looks
	 * items up in it.
	 */
	private Hashtable bagItems = new Hashtable();
	/**
	 * Created lazily by getInstance and never replaced, so every caller shares one controller and
	 * all of its state.
	 */
	private static VehicleUiController instance;
	/**
	 * Worn vehicle equipment keyed by display position (slot name). It is filled from the bag in
	 * loadBagEquipments, or from PlayerStats providers when "btnshow" runs before a vehicle is
	 * obtained. refreshEquipIcons reads it.
	 */
	Hashtable itemTemplates = new Hashtable();
	/**
	 * Maps an equipment tag to a Hashtable of base property id to computed value. It is rebuilt
	 * together with itemTemplates.
	 */
	Hashtable itemProperties = new Hashtable();
	/**
	 * Maps an equipment tag to a Hashtable of quality property id to value, copied from the item's
	 * QualityEntry array.
	 */
	Hashtable itemAttrsByGid = new Hashtable();
	/**
	 * The bag cell whose "rect" highlight is showing. When "showvheqp" selects another cell, the
	 * highlight moves from this one to the new one.
	 */
	private ContainerCell selectedEquipView = null;
	/**
	 * When false and upgrade items are short, a manual upgrade asks for confirmation first.
	 * "btnautobuy" toggles it, "autoUpGradeOk" forces it true, and stopping auto-upgrade clears
	 * it.
	 */
	private boolean autoBuyUpgrade = true;
	/**
	 * True only while an auto-upgrade started by "autoUpGradeOk" is running; any manual upgrade or
	 * "btnstopautogrd" sets it back to false. isAutoUpgrading exposes it.
	 */
	private boolean upgrading = false;
	/**
	 * Same role as autoBuyUpgrade, for the forge panel's "autobuydzd" checkbox.
	 */
	private boolean autoBuyForge = true;
	private boolean forging = false;
	/**
	 * Vehicle grade captured when auto-upgrade starts. continueAutoUpgrade keeps sending while the
	 * grade is at or below it, so a run started at grade 3 stops once the grade reads 4.
	 */
	private int autoUpgradeStopGrade;
	/**
	 * Quality captured when auto-forge starts. continueAutoForge stops once the quality rises
	 * above it.
	 */
	private int autoForgeStopQuality;
	/**
	 * Refine result the server proposed but the player has not yet saved or cancelled, set through
	 * setPendingRefine. While it is non-null the purify panel shows save and cancel instead of
	 * refine, and closing the window asks the player to save.
	 */
	private DataObject pendingVehicleData = null;
	/**
	 * Selected refine option. This class only ever assigns 0, 1 or 3, and the value indexes both
	 * optNames in refreshPurifyPanel and refineItemIds.
	 */
	private int purifyMode = 0;
	private boolean autoBuyPurify = true;
	/**
	 * Shop service ids indexed by purifyMode. sendRefine sends the chosen one as "serviceType"
	 * when the missing refine item is to be bought automatically.
	 */
	private final String[] refineItemIds = {
		"VehicleRefine1", "VehicleRefine2", "VehicleRefine3", "VehicleRefine4"
	};
	/**
	 * Set by showVehicleGuide and cleared by the guide's "gdbtnon" click. While it is set and the
	 * player is not riding, refreshVehicleShow keeps the mount-up guide visible.
	 */
	private boolean vehicleGuideShown = false;
	/**
	 * Upgrade, forge and purify guide flags, set by the matching check*Guide method. Sending the
	 * matching request clears a flag and shows the close guide once; while a flag is set, its
	 * panel shows the step hint.
	 */
	private boolean upgradeGuideFlag = false;
	private boolean forgeGuideFlag = false;
	private boolean purifyGuideFlag = false;
	/**
	 * One-shot switch that showCloseGuide reads and then clears, so the "closegd" hint is shown at
	 * most once per completed guide.
	 */
	private boolean closeGuideActive = false;
	/**
	 * Objective item key bought through the shop in handleAlertClick. activeBookName holds the
	 * book id of that purchase, and both are read and cleared only through the accessors below.
	 */
	private String activeBookId = null;
	private String activeBookName = null;

	/**
	 * Only stores the data. The purify panel shows the new values only after the next
	 * refreshPurifyPanel call.
	 */
	public final void setPendingRefine(DataObject vehicleData) {
		this.pendingVehicleData = vehicleData;
	}

	/**
	 * Opens the forge guide only when four things hold: the quest id matches, the player holds at
	 * least one "itemTemplate-143", the owned vehicle has quality 2, and the guide group is not
	 * already open. It then marks forgeGuideFlag and turns off task auto-select so the guide stays
	 * in control.
	 */
	public final void checkForgeGuide(String itemId) {
		if (!Utils.isNullOrEmpty(itemId) && "quest-003005".equals(itemId)
				&& CooldownArc.getInstance().countItem("itemTemplate-143") > 0) {
			VehicleData data = DataRegistry.getInstance().getOwnedVehicle();
			if (data != null && data.getInt2("quality") == 2
					&& ParkerGame.findScene("vhforgegd") == null) {
				Scene scene = ParkerGame.loadGroup("vhforgegd", null);
				Widget btn = scene.findByName("forgegd");
				TextLabel text = (TextLabel) btn.findByName("gdna");
				text.setText(Strings.get("STR_OPEN_VEHICLE_FORGE"));
				ParkerGame.releaseGroup(scene);
				this.forgeGuideFlag = true;
				TaskManager.getInstance().setAutoSelect(false);
			}
		}
	}

	/**
	 * Same guide pattern as checkForgeGuide. Here the trigger is that all four "IntelligencePlus"
	 * purify bonuses on the owned vehicle are zero.
	 */
	public final void checkPurifyGuide(String itemId) {
		if (!Utils.isNullOrEmpty(itemId) && "quest-003040".equals(itemId)
				&& CooldownArc.getInstance().countItem("itemTemplate-8964") > 0) {
			VehicleData data = DataRegistry.getInstance().getOwnedVehicle();
			if (data != null) {
				int damage = data.getInt("damageIntelligencePlus");
				int attack = data.getInt("attackIntelligencePlus");
				int defense = data.getInt("defenseIntelligencePlus");
				int vit = data.getInt("vitIntelligencePlus");
				// The findScene check stops a second copy of the guide group from loading when the
				// quest check runs again.
				if (damage == 0 && attack == 0 && defense == 0 && vit == 0
				&& ParkerGame.findScene("vhpurifygd") == null) {
					Scene scene = ParkerGame.loadGroup("vhpurifygd", null);
					Widget btn = scene.findByName("purifygd");
					TextLabel text = (TextLabel) btn.findByName("gdna");
					text.setText(Strings.get("STR_OPEN_VEHICLE_PURIFY"));
					ParkerGame.releaseGroup(scene);
					this.purifyGuideFlag = true;
					TaskManager.getInstance().setAutoSelect(false);
				}
			}
		}
	}

	/**
	 * Same guide pattern, shown only while the owned vehicle is at grade 1 and holds at least one
	 * "itemTemplate-43086".
	 */
	public final void checkUpgradeGuide(String itemId) {
		if (!Utils.isNullOrEmpty(itemId) && "quest-002033".equals(itemId)
				&& CooldownArc.getInstance().countItem("itemTemplate-43086") > 0) {
			VehicleData data = DataRegistry.getInstance().getOwnedVehicle();
			if (data != null && data.getInt2("grade") == 1
					&& ParkerGame.findScene("vhupdgd") == null) {
				Scene scene = ParkerGame.loadGroup("vhupdgd", null);
				Widget btn = scene.findByName("upgrdgd");
				TextLabel text = (TextLabel) btn.findByName("gdna");
				text.setText(Strings.get("STR_OPEN_VEHICLE_UPGRADE"));
				ParkerGame.releaseGroup(scene);
				this.upgradeGuideFlag = true;
				TaskManager.getInstance().setAutoSelect(false);
			}
		}
	}

	/**
	 * Does nothing unless "vhmain" is open and a vehicle is owned. When the flag is true it first
	 * binds the vehicle data to "vhshow" and plays animation action 2. It then shows either the
	 * mount or the dismount button from the player's riding state.
	 */
	public final void refreshVehicleShow(boolean autoUpgrade) {
		Widget vWg = ParkerGame.findScene("vhmain");
		if (vWg == null) {
			return;
		}
		Widget show = vWg.findByName("vhshow");
		VehicleData data = DataRegistry.getInstance().getOwnedVehicle();
		if (data == null) {
			return;
		}
		if (autoUpgrade) {
			// Binding the VehicleData as the widget's listener is what lets handleMainClick read
			// it back with getListener.
			data.addChild(show, true);
			TextWidget ani = (TextWidget) show.findByName("vhani");
			if (ani != null) {
				ani.execute(2);
			}
		}
		PaddedWidget onBtn = (PaddedWidget) show.findByName("onvh");
		PaddedWidget offBtn = (PaddedWidget) show.findByName("offvh");
		Widget bigGuide = show.findByName("onvhbigbtn");
		PlayerUnit player = PlayerUnit.mainPlayer;
		if (player.isRiding()) {
			onBtn.setVisible(false);
			offBtn.setVisible(true);
		} else {
			onBtn.setVisible(true);
			offBtn.setVisible(false);
			// The early return skips the hide below, so the large mount-up guide stays visible
			// only in the guided, not-riding case.
			if (this.vehicleGuideShown) {
				Widget onGuide = show.findByName("onvhgd");
				TextLabel text = (TextLabel) onGuide.findByName("gdna");
				text.setText(Strings.get("STR_CLICK_ONVEHICLE"));
				onGuide.setVisible(true);
				bigGuide.setVisible(true);
				return;
			}
		}
		bigGuide.setVisible(false);
	}

	/**
	 * Each stat is intelligence scaled by power plus a flat grade bonus from gradeData. The attack
	 * and defence stats use int division: power 2200, attack 500 gives 2200/11=200, then
	 * 200*500=100000, then /1000=100, plus "phyAttackPowerAdd". If any read throws, the entity
	 * comes back holding only the stats set before the failure.
	 */
	private GameEntity calcVehicleAttrs(int damage, int attack, int defense,
	int vit, int power, DataObject gradeData) {
		GameEntity attrs = new GameEntity();
		try {
			// The divisor here is 110, not 11: power 2200 with damage 500 gives 20*500/1000 = 10
			// before the flat bonus. A power below 110 makes the scaled part 0.
			attrs.setProperty("resistDamage",
					(int) Math
							.floor(power / 110 * damage / 1000
									+ gradeData.getInt("baseDamageAdd")));
			attrs.setProperty(
					"phyAttackPower",
					(int) Math
							.floor(power / 11 * attack / 1000
									+ gradeData.getInt("phyAttackPowerAdd")));
			attrs.setProperty(
					"spellAttackPower",
					(int) Math
							.floor(power / 11 * attack / 1000
									+ gradeData.getInt("spellAttackPowerAdd")));
			attrs.setProperty(
					"phyDefence",
					(int) Math
							.floor(power / 11 * defense / 1000
									+ gradeData.getInt("phyDefenceAdd")));
			attrs.setProperty(
					"spellDefence",
					(int) Math
							.floor(power / 11 * defense / 1000
									+ gradeData.getInt("spellDefenceAdd")));
			// hp and mp use double arithmetic, so nothing is truncated until the floor: power
			// 2200, vit 500 gives 2200*0.6*500/1000 = 660 hp and 220 mp before the flat bonuses.
			attrs.setProperty("hp", (int) Math.floor(power * 0.6 * vit / 1000
					+ gradeData.getInt("hpAdd")));
			attrs.setProperty("mp", (int) Math.floor(power * 0.2 * vit / 1000
					+ gradeData.getInt("mpAdd")));
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.logException(this, ex);
		}
		return attrs;
	}

	/**
	 * Shared by the forge and upgrade panels, so both show the same current stats. A missing
	 * "powerPlus" key counts as 0.
	 */
	GameEntity buildVehicleAttrs(VehicleData vehicle,
	DataObject gradeData) {
		int powerPlus = 0;
		if (vehicle.getRaw("powerPlus") != null) {
			powerPlus = vehicle.getInt("powerPlus");
		}
		// The int division makes the factor 1 below 1300 and 2 from 1300 to 2599: 1200 stays 1200,
		// while 1500 becomes 3000.
		int damage = (int) Math.floor(vehicle.getInt("damageIntelligence")
				* (vehicle.getInt("damageIntelligence") / 1300 + 1));
		int attack = (int) Math.floor(vehicle.getInt("attackIntelligence")
				* (vehicle.getInt("attackIntelligence") / 1300 + 1));
		int defense = (int) Math.floor(vehicle.getInt("defenseIntelligence")
				* (vehicle.getInt("defenseIntelligence") / 1300 + 1));
		int vit = (int) Math
				.floor(vehicle.getInt("vitIntelligence")
						* (vehicle.getInt("vitIntelligence") / 1300 + 1));
		// Effective power is base power plus the optional bonus, for example 2000 + 200 = 2200.
		return calcVehicleAttrs(damage, attack, defense, vit, vehicle
				.getInt("power")
				+ powerPlus, gradeData);
	}

	/**
	 * 预览窗口中左右切换坐骑朝向
	 */
	private static boolean handlePreview(Object src) {
		// movStatus lists the animation actions in rotation order. The loop finds where the
		// current action sits; "btnleft" steps forward and wraps 3 to 0, "btnright" steps back and
		// wraps 0 to 3. With current action 1 (position 2), left plays action 3 and right plays
		// action 0. An action not in the list counts as position 0.
		boolean handled = false;
		Widget preWg = ParkerGame.findScene("vhtjyl");
		if (preWg != null) {
			int[] movStatus = new int[] { 2, 0, 1, 3 };
			TextWidget ani = (TextWidget) preWg.findByName("previewAni");
			int current;
			int index;
			int i;
			if ("btnleft".equals(src)) {
				handled = true;
				current = ani.getData().getActionIndex();
				index = 0;
				for (i = 0; i < movStatus.length; i++) {
					if (current == movStatus[i]) {
						index = i;
					}
				}
				index++;
				ani.execute(movStatus[index > 3 ? 0 : index]);
			} else if ("btnright".equals(src)) {
				handled = true;
				current = ani.getData().getActionIndex();
				index = 0;
				for (i = 0; i < movStatus.length; i++) {
					if (current == movStatus[i]) {
						index = i;
					}
				}
				index--;
				ani.execute(movStatus[index < 0 ? 3 : index]);
			}
		}
		return handled;
	}

	/**
	 * 处理形象按钮点击事件
	 */
	private boolean handleMainClick(Object src, Object[] pars) {
		// Acts only while the "vhsbw" show tab is selected. The vehicle comes from the "vhshow"
		// listener bound by refreshVehicleShow(true). If no data is bound, the error is logged and
		// the click is still reported handled so no later handler runs.
		boolean handled = false;
		Widget vWg = ParkerGame.findScene("vhmain");
		if (vWg != null) {
			ContainerCell offShow = (ContainerCell) vWg.findByName("vhsbw");
			if (offShow.isSelected()) {
				VehicleData data = (VehicleData) vWg.findByName("vhshow").getListener();

				if (data == null) {

					Exception exception = new NullPointerException();
					AppLog.logException(this, "坐骑数据为空", exception);
					return true;
				} else if ("gdbtnon".equals(src)) {
					// 引导按钮点击上下坐骑
					this.vehicleGuideShown = false;
					sendOnVehicle(data.getGId());
					vWg.removeFromParent();
					handled = true;
				} else if ("btnon".equals(src)) {// 点击上下坐骑
					sendOnVehicle(data.getGId());
					handled = true;
				} else if ("btnoff".equals(src)) {
					// 下坐骑,发消息
					String vehicleId = data.getGId();
					try {
						ConnectionManager conn = ConnectionManager.getInstance();
						PlayerUnit player = PlayerUnit.mainPlayer;
						String uid = player.getGId();
						DataObject pars1 = new DataObject();
						pars1.put("vehicleId", vehicleId);
						Packet p = VehicleRequest.buildRequest(uid,
								"offVehicle", pars1.toString());
						conn.sendPacket(p);
					} catch (Exception ex) {
						ex.printStackTrace();
						AppLog.logException(this, ex);
					}
					handled = true;
				} else if ("btnname".equals(src)) {
					// 修改坐骑名称
					Widget nameChange = ParkerGame.findScene("vhcmm");
					if (nameChange != null) {
						nameChange.removeFromParent();
					} else {
						Layer layer = ParkerGame.loadScreen("vhcmm", null);
						ParkerGame.releaseScreen(layer);
						data.addChild(layer, true);
					}
					handled = true;
				} else if ("showexpwd".equals(src)) {
					// 经验详情
					Widget expTip = ParkerGame.findScene("vhexptp");
					if (expTip != null) {
						expTip.removeFromParent();
					} else {
						Layer layer = ParkerGame.loadScreen("vhexptp", null);
						ParkerGame.releaseScreen(layer);
						data.addChild(layer, true);
					}
					handled = true;
				} else if ("showvheqp".equals(src)) {
					// The payload holds the cell's bound GameEntity and the cell itself. The
					// highlight moves from the old selection to this cell before the bag item is
					// looked up by gid and shown.
					GameEntity dt = (GameEntity) pars[0];
					ContainerCell cell = (ContainerCell) pars[1];
					if (dt == null)
						return true;
					if (this.selectedEquipView != null) {
						this.selectedEquipView.findByName("rect").setVisible(false);
					}
					this.selectedEquipView = cell;
					if (cell != null) {
						cell.findByName("rect").setVisible(true);
					}
					String gId = dt.getGId();
					BagItem item = (BagItem) this.bagItems.get(gId);
					CooldownArc.getInstance().setLastAction(gId);
					CooldownArc.getInstance().showItemWithDiscard(item, true);
					handled = true;
				} else if ("btnoneqp".equals(src)) {
					// The entity comes from the equipment slot binding: "other" 0 comes from
					// refreshEquipIcons (the player's own item, shown with a discard option), and
					// 1 comes from the "btnshow" preview path, which builds a tooltip against
					// RiskSceneController.equipTarget instead.
					GameEntity et = (GameEntity) pars[0];
					if (et == null)
						return true;
					BagItem item = (BagItem) et.getRaw("vheqItem");
					if (item == null)
						return true;
					int other = et.getInt("other");
					String gId = item.getTag();
					CooldownArc.getInstance().setEquippedId(gId);
					if (other == 0) {
						CooldownArc.getInstance().showItemWithDiscard(item, true);
					} else {
						try {
							CooldownArc.getInstance().buildItemTooltip((EquipmentItem) item,
									RiskSceneController.equipTarget);
						} catch (DataException ex) {
							ex.printStackTrace();
						}
					}
					handled = true;
				}
			}
		}
		return handled;
	}

	/**
	 * 处理激活图鉴
	 */
	private boolean handleActiveBook(Object src) {
		// Reports false when the activation window is closed, so invoke tries the next handler.
		// The book can be activated directly when the player holds at least "value" of the first
		// objective item, or when the book has no "icon" shop entry. Otherwise a confirmation
		// shows the cost in super money; its OK option "autoActiveBookOk" is handled by
		// handleAlertClick.
		boolean handled = false;
		Widget activeWg = ParkerGame.findScene("activejh");
		if (activeWg == null) {
			return false;
		} else if ("btnactvit".equals(src)) {
			handled = true;

			BookCard tag = (BookCard) activeWg.getListener();
			String bkid = tag.getBookId();
			DataObject ef = GearManager.getInstance().getSkillEffect(bkid);
			if (ef == null)
				return true;
			try {
				String icon = ef.getString("icon");
				String activeService = ef.getString("activeService");
				int coastSum = 0;
				boolean isEnough = false;
				int exSuperMoney = 0;
				// The cost adds the activeService price and, below, the icon goods price: for
				// example 20 + 30 gives a dialog showing 50.
				if (!Utils.isNullOrEmpty(activeService)) {
					exSuperMoney = GameUtils.countUnboundGoods(activeService);
					coastSum += exSuperMoney;
				}
				JsonArray objects = ef.getArray("objectives");
				// With no objectives isEnough stays false, so activation then depends only on
				// whether "icon" is empty.
				if (objects != null && objects.size() > 0) {
					DataObject obj = objects.getObject(0);
					String itemId = obj.getString("key");
					int number = obj.getInt("value");
					if (Utils.isNullOrEmpty(itemId)) {
						isEnough = false;
					} else {
						CooldownArc arc = CooldownArc.getInstance();
						int num = arc.countItem(itemId);
						if (num >= number) {
							isEnough = true;
						}
					}
				}
				if (isEnough) {
					activateBook(bkid);
				} else {
					if (Utils.isNullOrEmpty(icon)) {
						activateBook(bkid);
					}
					else {
						int superMoney = 0;
						if (!Utils.isNullOrEmpty(icon)) {
							superMoney = GameUtils.countGoodsItem(icon);
						}
						String msg = Strings.get("STR_NO_REVIVE_ITEM");
						msg = new StringBuilder().append(msg)
								.append("<br/>").append(
								Strings.get("STR_PAY_CONFIRM")).toString();
						coastSum += superMoney;
						String useStr = new StringBuilder().append(coastSum)
								.append(Strings.get("STR_SUPERMONEY"))
								.toString();

						// The two joined strings carry the format slot that the cost text fills.
						msg = String.format(msg, useStr);
						String[] optList = new String[] { "autoActiveBookOk",
								"autoActiveBookCancel" };
						String[] strArr = new String[] {
								Strings.get("STR_OK"),
								Strings.get("STR_CANCEL") };

						// The dialog is attached to the book card, which handleAlertClick later
						// reads back from the alert's listener.
						tag.addChild(Strings.showDialog(
								Strings.get("STR_OPTION_CONFIRM"), msg,
								strArr, optList), true);
					}
				}
			} catch (Exception ex) {
				AppLog.logException(this, ex);
				ex.printStackTrace();
			}
		}
		return handled;
	}

	/**
	 * 处理图鉴点击事件
	 */
	private boolean handleTujianClick(Object src, Object[] pars) {
		// Acts only while the "vhbtj" book tab is selected. Each BookCard arrives as payload[0].
		// The preview and activation windows toggle closed when they are already open.
		boolean handled = false;
		Widget vWg = ParkerGame.findScene("vhmain");
		if (vWg != null) {
			ContainerCell book = (ContainerCell) vWg.findByName("vhbtj");
			if (book.isSelected()) {
				if ("btnprevw".equals(src)) {
					BookCard tag = (BookCard) pars[0];
					Widget tujWg = ParkerGame.findScene("vhtjyl");
					if (tujWg != null) {
						tujWg.removeFromParent();
					} else {
						Scene scene = ParkerGame.loadGroup("vhtjyl", null);
						ParkerGame.releaseGroup(scene);
						tag.addChild(scene, true);
						TextWidget ani = (TextWidget) scene
								.findByName("previewAni");
						if (ani != null) {
							ani.execute(2);
						}
					}
					handled = true;
				} else if ("btnactive".equals(src)) {// 激活图鉴
					BookCard tag = (BookCard) pars[0];
					Widget activeWg = ParkerGame.findScene("activejh");
					if (activeWg != null) {
						activeWg.removeFromParent();
					} else {
						// Loads the activation window and shows the icon of the first objective
						// item, the item the book consumes.
						Layer layer = ParkerGame.loadScreen("activejh", null);
						ParkerGame.releaseScreen(layer);
						tag.addChild(layer, true);
						TiledImage icon = (TiledImage) layer
								.findByName("itmicon");
						if (icon != null) {
							DataObject data = GearManager.getInstance()
									.getSkillEffect(tag.getBookId());
							if (data != null) {
								try {
									JsonArray objects = data
											.getArray("objectives");
									if (objects != null
											&& objects.size() > 0) {
										String key = objects.getObject(0)
												.getString("key");
										GearManager mgr = GearManager
												.getInstance();
										String tFile = mgr
												.resolveIcon(GearManager
														.getInstance()
														.getSkillSpellTable()
														.getRecord(key));
										icon
												.setImageSuffix("icon/item.tdpk");
										icon.setImageName(tFile);
									}
									String bookIcon = data
											.getString("icon");
									if (!Utils.isNullOrEmpty(bookIcon)) {
										GameUtils.countGoodsItem(bookIcon);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
									AppLog.logException(this, ex);
								}
							}
						}
					}
					handled = true;
				} else if ("btnuseit".equals(src)) {
					// 使用坐骑形象发送消息
					BookCard tag = (BookCard) pars[0];
					if (tag != null) {
						String bookId = tag.getBookId();
						// "vehicleBook-00000" is the card refreshBookPanel adds for the vehicle's
						// current temporary appearance. Using it sends a shape change with "on";
						// any other book sends "useVehicleBook" with its id.
						if (bookId.equals("vehicleBook-00000")) {
							String vehicleId = DataRegistry.getInstance()
									.getOwnedVehicleId();
							try {
								ConnectionManager.getInstance().sendPacket(
										VehicleRequest.requestChangeVehicleShape(
												PlayerUnit.mainPlayer.getGId(),
												vehicleId, "on"));
							} catch (Exception e) {
								e.printStackTrace();
								AppLog.logException(this, e);
							}
						} else {
							try {
								ConnectionManager conn = ConnectionManager
										.getInstance();
								PlayerUnit player = PlayerUnit.mainPlayer;
								String uid = player.getGId();

								DataObject pars1 = new DataObject();
								pars1.put("bookId", bookId);
								Packet p = VehicleRequest
										.buildRequest(
												uid,
												"useVehicleBook",
												pars1.toString());
								conn.sendPacket(p);
							} catch (Exception ex) {
								ex.printStackTrace();
								AppLog.logException(this, ex);
							}
						}
					}
					handled = true;
				}
			}
		}
		return handled;
	}

	/**
	 * 点击确定激活图鉴，发送购买请求
	 */
	private boolean handleAlertClick(Object src) {
		// Acts only on "autoActiveBookOk" while an "alert" scene exists. It buys one unit of the
		// book's first objective item from shop template "shopTemplate-127", paying through the
		// book's icon goods, and records which item and book were bought.
		boolean handled = false;
		Widget alert = ParkerGame.findScene("alert");
		if (alert != null) {
			if ("autoActiveBookOk".equals(src)) {
				BookCard tag = (BookCard) alert.getListener();
				String bkid = tag.getBookId();
				DataObject ef = GearManager.getInstance().getSkillEffect(bkid);
				if (ef == null)
					return true;
				try {
					String icon = ef.getString("icon");
					JsonArray objects = ef.getArray("objectives");
					if (objects != null && objects.size() > 0) {
						DataObject obj = objects.getObject(0);
						this.activeBookId = obj.getString("key");
						PlayerUnit unit = PlayerUnit.mainPlayer;
						Packet p = ShopRequest.requestBuyGoods(1, icon, unit
								.getGId(), "shopTemplate-127", activeBookId, null);
						ConnectionManager.getInstance().sendPacket(p);

						// Stored only after the packet is sent, so if an earlier step throws,
						// activeBookName keeps its old value.
						this.activeBookName = bkid;
					}
				} catch (DataException ex) {
					ex.printStackTrace();
					AppLog.logException(this, ex);
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * 上坐骑
	 */
	private void sendOnVehicle(String vehicleId) {
		// Sends "onVehicle" for the given vehicle. Failures are logged and not rethrown, which
		// matches the other send helpers.
		try {
			ConnectionManager conn = ConnectionManager.getInstance();
			PlayerUnit player = PlayerUnit.mainPlayer;
			String uid = player.getGId();
			DataObject pars = new DataObject();
			pars.put("vehicleId", vehicleId);
			Packet p = VehicleRequest.buildRequest(uid, "onVehicle", pars.toString());
			conn.sendPacket(p);
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.logException(this, ex);
		}
	}

	/**
	 * 精炼
	 */
	private void sendRefine(String vehicleId, int refineType, String serviceId) {
		// "grade" carries the refine mode (0, 1 or 3), not the vehicle grade. "serviceType" is
		// added only when the caller passes a service id, which happens only when the missing
		// refine item is to be bought.
		try {
			ConnectionManager conn = ConnectionManager.getInstance();
			PlayerUnit player = PlayerUnit.mainPlayer;
			String uid = player.getGId();
			String src = player.getGId();
			DataObject pars = new DataObject();
			pars.put("bound", false);
			pars.put("vehicleId", vehicleId);
			pars.put("grade", refineType);
			pars.put("src", src);
			if (!Utils.isNullOrEmpty(serviceId)) {
				pars.put("serviceType", serviceId);
			}
			Packet p = VehicleRequest.buildRequest(uid,
					"refineVehicle", pars.toString());
			conn.sendPacket(p);
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.logException(this, ex);
		}
	}

	/**
	 * 取消精炼
	 */
	private void sendCancelRefine(String vehicleId) {
		// Discards the pending refine result on the server. Callers clear pendingVehicleData
		// themselves before calling this.
		try {
			ConnectionManager conn = ConnectionManager.getInstance();
			PlayerUnit player = PlayerUnit.mainPlayer;
			String uid = player.getGId();
			String src = player.getGId();
			DataObject pars = new DataObject();
			pars.put("vehicleId", vehicleId);
			pars.put("src", src);
			Packet p = VehicleRequest.buildRequest(uid,
					"cancelRefineVehicle", pars.toString());
			conn.sendPacket(p);
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.logException(this, ex);
		}
	}

	/**
	 * 确认精炼
	 */
	private void sendConfirmRefine(String vehicleId) {
		// Keeps the pending refine result on the server. Like the cancel helper, it does not touch
		// local state.
		try {
			ConnectionManager conn = ConnectionManager.getInstance();

			PlayerUnit player = PlayerUnit.mainPlayer;
			String uid = player.getGId();
			String src = player.getGId();

			DataObject pars = new DataObject();
			pars.put("vehicleId", vehicleId);
			pars.put("src", src);

			Packet p = VehicleRequest.buildRequest(uid,
					"confirmRefineVehicle", pars
							.toString());
			conn.sendPacket(p);
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.logException(this, ex);
		}
	}

	/**
	 * 处理精炼点击事件
	 */
	private boolean handleVehiclePurify(Object arg0) {
		// Returns false until the purify tab is selected, a vehicle is owned and
		// refreshPurifyPanel has bound its GameEntity to "vhpurify". After that every recognised
		// id returns true and anything else returns false. Mode buttons only change purifyMode and
		// redraw.
		boolean handled = true;
		Widget vWg = ParkerGame.findScene("vhmain");
		if (vWg == null) {
			return false;
		}
		ContainerCell book = (ContainerCell) vWg.findByName("vhbxl");
		if (!book.isSelected()) {
			return false;
		}
		String vehicleId = DataRegistry.getInstance().getOwnedVehicleId();
		if (Utils.isNullOrEmpty(vehicleId)) {
			return false;
		}
		Widget zjWg = vWg.findByName("vhpurify");
		GameEntity et = (GameEntity) zjWg.getListener();
		if (et == null) {
			return false;
		}
		if ("btnzjzzd1".equals(arg0)) {
			purifyMode = 0;
			refreshPurifyPanel();
		} else if ("btnzjzzd2".equals(arg0)) {
			purifyMode = 1;
			refreshPurifyPanel();
		} else if ("btnzjzzd3".equals(arg0)) {
			purifyMode = 3;
			refreshPurifyPanel();
		} else if ("btnautobuyzzd".equals(arg0)) {
			autoBuyPurify = !autoBuyPurify;
			refreshPurifyPanel();
		} else if ("btndopurify".equals(arg0)) {
			// needSuperMoney comes from the last refreshPurifyPanel. A positive value means the
			// selected refine item is missing: with auto-buy off the player confirms first
			// ("mPurifyOk"), and with it on the request is sent with the matching service id.
			int needSuperMoney = et.getInt("needSuperMoney");
			if (needSuperMoney > 0) {
				if (!autoBuyPurify) {
					String msg = new StringBuilder().append(needSuperMoney)
							.append(Strings.get("STR_SUPERMONEY")).toString();
					msg = GameUtils.buildXmlTag(msg, "yellow");
					msg = String.format(Strings
							.get("STR_USE_SUPERMONEY_CONFIRM"), "", "<br/>",
							msg);
					String[] optList = new String[] { "mPurifyOk",
							"mPurifyCancel" };
					String[] strArr = new String[] { Strings.get("STR_OK"),
							Strings.get("STR_CANCEL") };
					Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"), msg, strArr,
							optList);
				} else {
					sendRefine(vehicleId, purifyMode, this.refineItemIds[purifyMode]);
				}
			} else {
				sendRefine(vehicleId, purifyMode, null);
			}
		} else if ("mPurifyOk".equals(arg0)) {
			sendRefine(vehicleId, purifyMode, this.refineItemIds[purifyMode]);
		} else if ("btncancel".equals(arg0) || "btnsave".equals(arg0)) {
			VehicleData vehicle = DataRegistry.getInstance().getOwnedVehicle();
			if (vehicle == null) {
				return false;
			}
			int zqItl = vehicle.getInt("damageIntelligencePlus");
			int gjItl = vehicle.getInt2("attackIntelligencePlus");
			int fyItl = vehicle.getInt2("defenseIntelligencePlus");
			int tlItl = vehicle.getInt2("vitIntelligencePlus");

			// Compares the total of the four current bonuses with the total of the pending ones.
			// If reading the pending values fails, newSum falls back to 0.
			int oldSum = zqItl + gjItl + fyItl + tlItl;
			int newSum;
			try {
				newSum = pendingVehicleData.getInt("damageIntelligencePlus")
						+ pendingVehicleData.getInt("attackIntelligencePlus")
						+ pendingVehicleData.getInt("defenseIntelligencePlus")
						+ pendingVehicleData.getInt("vitIntelligencePlus");
			} catch (Exception ex) {
				ex.printStackTrace();
				AppLog.logException(this, ex);
				newSum = 0;
			}

			if ("btncancel".equals(arg0)) {
				// Cancelling a better result asks first. For example, old 40 and new 55 shows the
				// dialog, and "mNoSaveOk" then discards it. When new is equal or lower, the result
				// is dropped at once and the purify guide ends.
				if (newSum > oldSum) {
					String msg = Strings
							.get("STR_VEHICLE_PURIFY_CANCEL_CONFIRM");
					String[] optList = new String[] { "mNoSaveOk",
							"mNoSaveCancel" };
					String[] strArr = new String[] { Strings.get("STR_OK"),
							Strings.get("STR_CANCEL") };
					Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"), msg,
							strArr, optList);
					return true;
				} else {
					pendingVehicleData = null;
					sendCancelRefine(vehicleId);
					if (this.purifyGuideFlag) {
						this.closeGuideActive = true;
						this.purifyGuideFlag = false;
						showCloseGuide();
					}
					refreshPurifyPanel();
				}
			}
			if ("btnsave".equals(arg0)) {
				// Saving a worse result asks first. For example, old 40 and new 32 shows the
				// dialog, and "mSaveOk" then confirms it. An equal or higher result is saved at
				// once.
				if (newSum < oldSum) {
					String msg = Strings.get("STR_VEHICLE_PURIFY_SAVE_CONFIRM");
					String[] optList = new String[] { "mSaveOk", "mSaveCancel" };
					String[] strArr = new String[] { Strings.get("STR_OK"),
							Strings.get("STR_CANCEL") };
					Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"), msg,
							strArr, optList);
				} else {
					pendingVehicleData = null;
					sendConfirmRefine(vehicleId);
					if (this.purifyGuideFlag) {
						this.closeGuideActive = true;
						this.purifyGuideFlag = false;
						showCloseGuide();
					}
					refreshPurifyPanel();
				}
			}
		} else if ("mNoSaveOk".equals(arg0)) {
			pendingVehicleData = null;
			sendCancelRefine(vehicleId);
			refreshPurifyPanel();
		} else if ("mSaveOk".equals(arg0)) {
			pendingVehicleData = null;
			sendConfirmRefine(vehicleId);
			refreshPurifyPanel();
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * 坐骑锻造
	 */
	private void sendUpgradeQuality(String vehicleId, String serviceId) {
		// Sends "upVehicleQuality" (forge). The service id lets the server buy a missing forge
		// item. If the forge guide is active it ends here, and the close hint is shown.
		try {
			ConnectionManager conn = ConnectionManager.getInstance();
			PlayerUnit player = PlayerUnit.mainPlayer;
			String uid = player.getGId();
			DataObject pars = new DataObject();
			pars.put("vehicleId", vehicleId);
			if (!Utils.isNullOrEmpty((String) serviceId)) {
				pars.put("serviceType", serviceId);
			}
			String serviceId1 = null;
			if (!Utils.isNullOrEmpty((String) serviceId1)) {
				pars.put("serviceType1", serviceId1);
			}
			Packet p = VehicleRequest.buildRequest(uid,
					"upVehicleQuality", pars.toString());
			conn.sendPacket(p);

			if (this.forgeGuideFlag) {
				this.closeGuideActive = true;
				this.forgeGuideFlag = false;
				showCloseGuide();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.logException(this, ex);
		}
	}

	/**
	 * 坐骑升级
	 */
	private void sendUpgradeGrade(String vehicleId, boolean autoBuy) {
		// Sends "upVehicleGrade" with the auto-buy choice. An active upgrade guide ends here the
		// same way the forge guide does.
		try {
			ConnectionManager conn = ConnectionManager.getInstance();
			PlayerUnit player = PlayerUnit.mainPlayer;
			String uid = player.getGId();
			DataObject pars = new DataObject();
			pars.put("vehicleId", vehicleId);
			pars.put("bound", false);
			pars.put("autoBuy", autoBuy);
			Packet p = VehicleRequest.buildRequest(uid,
					"upVehicleGrade", pars.toString());
			conn.sendPacket(p);

			if (this.upgradeGuideFlag) {
				this.closeGuideActive = true;
				this.upgradeGuideFlag = false;
				showCloseGuide();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.logException(this, ex);
		}
	}

	/**
	 * 激活图鉴
	 */
	public final void activateBook(String bookId) {
		// Sends "activeVehicleBook" for the given book id. Both handleActiveBook paths and
		// external callers use it.
		try {
			ConnectionManager conn = ConnectionManager.getInstance();
			PlayerUnit player = PlayerUnit.mainPlayer;
			String uid = player.getGId();
			DataObject pars = new DataObject();
			pars.put("bookId", bookId);
			Packet p = VehicleRequest.buildRequest(uid,
					"activeVehicleBook", pars.toString());
			conn.sendPacket(p);
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.logException(this, ex);
		}
	}

	/**
	 * 修改坐骑名称
	 */
	public final void renameVehicle(String alertId, String alertItemId) {
		// The first argument is sent as the vehicle id and the second as the new name.
		try {
			ConnectionManager conn = ConnectionManager.getInstance();
			PlayerUnit player = PlayerUnit.mainPlayer;
			String uid = player.getGId();
			DataObject pars = new DataObject();
			pars.put("vehicleId", alertId);
			pars.put("name", alertItemId);

			Packet p = VehicleRequest.buildRequest(uid,
					"changeVehicleName", pars.toString());
			conn.sendPacket(p);
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.logException(this, ex);
		}
	}

	/**
	 * Closes the rename window if it is open and does nothing otherwise.
	 */
	public static void closeRenameDialog() {
		Widget textWg = ParkerGame.findScene("vhcmm");
		if (textWg != null) {
			textWg.removeFromParent();
		}
	}

	/**
	 * Redraws the forge tab only while "vhbdz" is selected and a vehicle is owned. It shows
	 * current stats, the gain from the next quality, the forge item count against the requirement,
	 * the super money needed to cover any shortfall, and the lucky rate. The ForgePanel bound to
	 * "vhforge" is created on the first call and reused afterwards.
	 */
	public final void refreshForgePanel() {
		Widget vWg = ParkerGame.findScene("vhmain");
		if (vWg == null) {
			return;
		}
		ContainerCell book = (ContainerCell) vWg.findByName("vhbdz");
		if (!book.isSelected()) {
			return;
		}
		Widget forWg = vWg.findByName("vhforge");

		VehicleData data = DataRegistry.getInstance().getOwnedVehicle();
		if (data == null) {
			return;
		}
		int needNum = 0;
		int needMoney = 0;
		int allNum = 0;

		int grade = data.getInt2("grade");
		int quality = data.getInt2("quality");
		int movSpeed = data.getLevel();
		try {
			DataObject vehicleGrade = GearManager.getInstance()
					.getVehicleGrade(
							String.valueOf(grade));

			GameEntity curAttrs = buildVehicleAttrs(data, vehicleGrade);

			DataObject nextQuality = GearManager.getInstance()
					.getQualityInfo(String.valueOf(quality + 1));
			boolean maxLevel = false;
			// At the top quality there is no next record, so the next power equals the current
			// power and every "+N" delta reads +0.
			if (nextQuality == null) {
				maxLevel = true;
			}

			ForgePanel text = (ForgePanel) forWg.getListener();
			int isNew = 0;
			if (text == null) {
				text = new ForgePanel(this);
				isNew = 0;
			} else {
				isNew = 1;
			}

			text.setProperty("resistDamage", curAttrs.getInt2("resistDamage"));
			text.setProperty("phyAttackPower", curAttrs
					.getInt2("phyAttackPower"));
			text.setProperty("spellAttackPower", curAttrs
					.getInt2("spellAttackPower"));
			text.setProperty("phyDefence", curAttrs.getInt2("phyDefence"));
			text.setProperty("spellDefence", curAttrs.getInt2("spellDefence"));
			text.setProperty("hp", curAttrs.getInt2("hp"));
			text.setProperty("quality", GameUtils.getLevelName(quality));
			text.setProperty("srcquality", GameUtils.getLevelName(quality));

			int powerPlus = 0;
			if (data.getRaw("powerPlus") != null) {
				powerPlus = data.getInt("powerPlus");
			}
			int damage = (int) Math.floor(data.getInt("damageIntelligence")
					* (data.getInt("damageIntelligence") / 1300 + 1));
			int attack = (int) Math.floor(data.getInt("attackIntelligence")
					* (data.getInt("attackIntelligence") / 1300 + 1));
			int defense = (int) Math.floor(data.getInt("defenseIntelligence")
					* (data.getInt("defenseIntelligence") / 1300 + 1));
			int vit = (int) Math.floor(data.getInt("vitIntelligence")
					* (data.getInt("vitIntelligence") / 1300 + 1));

			int nextPower = 0;
			if (nextQuality == null) {
				nextPower = data.getInt("power") + powerPlus;
			} else {
				// Next power is rebuilt from the grade's base power. For example, basePower 1000 +
				// powerPlus 50 + growth rate 20*(level 10 - 1) = 1230.
				nextPower = vehicleGrade.getInt("basePower") + powerPlus
						+ nextQuality.getInt("vehicleGrowthRate")
						* (movSpeed - 1);
			}

			GameEntity nextAttrs = calcVehicleAttrs(damage, attack,
					defense, vit, nextPower, vehicleGrade);

			text.setProperty("resistDamagePlus", "+"
					+ (nextAttrs.getInt2("resistDamage") - curAttrs
							.getInt2("resistDamage")));
			text.setProperty("phyAttackPowerPlus", "+"
					+ (nextAttrs.getInt2("phyAttackPower") - curAttrs
							.getInt2("phyAttackPower")));
			text.setProperty("spellAttackPowerPlus", "+"
					+ (nextAttrs.getInt2("spellAttackPower") - curAttrs
							.getInt2("spellAttackPower")));
			text.setProperty("phyDefencePlus", "+"
					+ (nextAttrs.getInt2("phyDefence") - curAttrs
							.getInt2("phyDefence")));
			text.setProperty("spellDefencePlus", "+"
					+ (nextAttrs.getInt2("spellDefence") - curAttrs
							.getInt2("spellDefence")));
			text.setProperty("hpPlus", "+"
					+ (nextAttrs.getInt2("hp") - curAttrs.getInt2("hp")));

			// Quality names are capped at 7, so a vehicle at quality 7 shows 7 as both its current
			// and next quality.
			text.setProperty("qualityResult", GameUtils.getLevelName(
					quality + 1 > 7 ? 7 : quality + 1));
			text.setProperty("descquality", GameUtils.getLevelName(
					quality + 1 > 7 ? 7 : quality + 1));

			// Only a newly created panel needs binding; a reused one is already the "vhforge"
			// listener.
			if (isNew == 0) {
				text.addChild(forWg, true);
			}

			TextWidget ani = (TextWidget) forWg.findByName("vhfgani");
			if (ani != null) {
				ani.execute(2);
			}

			// The next quality's "vehicleCost" is used as the number of forge items required. It
			// stays 0 at max quality.
			if (maxLevel == false) {
				needMoney = nextQuality.getInt("vehicleCost");
			}

			CooldownArc arc = CooldownArc.getInstance();
			int itemNum = arc.countItem("itemTemplate-143");
			allNum = itemNum;
			needNum = needMoney;
			String typedNum = new StringBuilder().append(allNum).append("/")
					.append(needNum).toString();
			// A shortfall turns the "have/need" text red. For example, holding 3 of 5 shows a red
			// "3/5".
			if (allNum < needNum) {
				typedNum = GameUtils.buildXmlTag(typedNum, "red");
			}
			text.setProperty("itemdzdnum", typedNum);
			text.setProperty("needItemNum", needNum);
			text.setProperty("allItemNum", allNum);

			TiledImage icon = (TiledImage) forWg.findByName("dzdicon");
			if (icon != null) {
				GearManager mgr = GearManager.getInstance();
				String tFile = mgr.resolveIcon(GearManager.getInstance()
						.getSkillSpellTable().getRecord("itemTemplate-143"));
				icon.setImageSuffix("icon/item.tdpk");
				icon.setImageName(tFile);
			}

			int superMoney = 0;
			// The shortfall is priced per item: 2 missing items at 10 each show 20 super money.
			// Nothing is shown when the price lookup returns 0.
			if (needNum > allNum) {
				int em = GameUtils.countUnboundGoods("VehicleForge1");
				if (em > 0) {
					superMoney = (needNum - allNum) * em;
				}
			}
			typedNum = new StringBuilder().append(superMoney).append(
					Strings.get("STR_SUPERMONEY")).toString();
			text.setProperty("spmoney", typedNum);

			// The lucky rate is read from the next quality's record (quality + 1) using the
			// vehicle's forge failure count.
			int luckyRate = quality + 1;
			int failTimes = data.getInt("upStarFailTimes");
			double per = calcLuckyRate(failTimes, luckyRate);
			text.setProperty("fgluckyrate", (int) Math.floor(per));
			text.setProperty("fgfullLuckyrt", 100);
			Object ratio = text.combine("fgluckyrate", "fgfullLuckyrt");
			text.setProperty("fglucknum", ratio);
			text.setProperty("fgluckValue", ratio);

			PaddedWidget autobuy = (PaddedWidget) forWg.findByName("autobuydzd");
			autobuy.setSelected(this.autoBuyForge);

			Widget guide = forWg.findByName("fgguide");
			if (this.forgeGuideFlag) {
				guide.setVisible(true);
				TextLabel text2 = (TextLabel) guide.findByName("gdna");
				text2.setText(Strings.get("STR_CLICK_TO_FORGE"));
			} else {
				guide.setVisible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException(this, e);
		}
	}

	/**
	 * Returns 0 when there are no failures, quality is not positive, or the quality record is
	 * missing. The curve rises from 0 to 100 as failTimes approaches min+1+(1-base)/fix. With min
	 * 4, base 0.5 and fix 0.25 the divisor is 7, and failTimes 7 gives sin(1.5*π/3) = 1, so 100.
	 * Beyond that it falls again; at 14, sin(2.5*π/3) = 0.5 gives 0.
	 */
	private double calcLuckyRate(int failTimes, int quality) {
		double per = 0;
		if (failTimes > 0 && quality > 0) {
			try {
				DataObject ob = GearManager.getInstance().getQualityInfo(String.valueOf(quality));
				if (ob != null) {
					GameEntity dt = new GameEntity();
					dt.loadInto(ob, dt.getMap());
					double fixRate = dt.getDouble("vehicleSuccessRateFix");
					double baseRate = dt.getDouble("vehicleBaseSuccessRate");
					double sectionFailTime = dt.getInt("vehicleFailTimesMin");

					// 60 度为一个周期单位
					per = Math.sin((failTimes
							/ (sectionFailTime + 1 + (1 - baseRate) / fixRate) + 0.5)
							* 1.0471975511965976) * 2 - 1;
					per = Math.abs(per * 100);
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.logException(this, e);
			}
		}
		return per;
	}

	/**
	 * Read-only views of the auto-run flags for code outside this class.
	 */
	public final boolean isAutoUpgrading() {
		return this.upgrading;
	}

	public final boolean isAutoForging() {
		return this.forging;
	}

	/**
	 * Redraws the upgrade tab only while "vhbup" is selected and a vehicle is owned. At max grade
	 * the next-grade data falls back to the current grade, so every delta is 0 and the item
	 * requirement is 0. The VehicleAppearanceField bound to "vhupgrade" is created once and
	 * reused.
	 */
	public final void refreshUpgradePanel() {
		Widget vWg = ParkerGame.findScene("vhmain");
		if (vWg == null) {
			return;
		}
		ContainerCell book = (ContainerCell) vWg.findByName("vhbup");
		if (!book.isSelected()) {
			return;
		}
		Widget upWg = vWg.findByName("vhupgrade");

		VehicleData data = DataRegistry.getInstance().getOwnedVehicle();
		if (data == null) {
			return;
		}
		int needNum = 0;
		int allNum = 0;
		int grade = data.getInt2("grade");
		try {
			DataObject vehicleGrade = GearManager.getInstance()
					.getVehicleGrade(
							String.valueOf(grade));
			DataObject vehicleNextGrade = GearManager.getInstance()
					.getVehicleGrade(
							String.valueOf(grade + 1));
			boolean maxLevel = false;
			if (vehicleNextGrade == null) {
				maxLevel = true;
			}

			GameEntity curInfo = new GameEntity();
			GameEntity nextInfo = new GameEntity();
			curInfo.loadInto(vehicleGrade, curInfo.getMap());
			if (maxLevel) {
				nextInfo.loadInto(vehicleGrade,
						nextInfo.getMap());
			} else {
				nextInfo.loadInto(vehicleNextGrade,
						nextInfo.getMap());
			}

			GameEntity curAttrs = buildVehicleAttrs(data, vehicleGrade);

			GameEntity nextAttrs;
			if (maxLevel) {
				nextAttrs = buildVehicleAttrs(data, vehicleGrade);
			} else {
				nextAttrs = buildVehicleAttrs(data, vehicleNextGrade);
			}

			double srcMovSpeed = 0;
			double destMovSpeed = 0;
			String offAppearance = data.getString("offAppearance");
			// A non-empty "offAppearance" adds the vehicle's "speedPlus" to both speeds. For
			// example, 0.2 + 0.1 + 0.05 = 35%, and with a next speedAdd of 0.15 the gain reads 5%.
			if (!Utils.isNullOrEmpty(offAppearance)) {
				double baseMovSpeed = data.getDouble("speed")
						+ curInfo.getDouble("speedAdd");
				srcMovSpeed = data.getDouble("speedPlus")
						+ baseMovSpeed;

				destMovSpeed = data.getDouble("speed")
						+ nextInfo.getDouble("speedAdd")
						+ data.getDouble("speedPlus");
			} else {
				double baseMovSpeed = data.getDouble("speed");
				srcMovSpeed = curInfo.getDouble("speedAdd")
						+ baseMovSpeed;

				destMovSpeed = data.getDouble("speed")
						+ nextInfo.getDouble("speedAdd");
			}

			// Items needed come from the next grade's "consumeItemNum" and are counted against
			// "itemTemplate-43086" in the bag.
			needNum = nextInfo.getInt("consumeItemNum");
			if (maxLevel) {
				needNum = 0;
			}
			allNum = CooldownArc.getInstance().countItem("itemTemplate-43086");

			VehicleAppearanceField text = (VehicleAppearanceField) upWg.getListener();
			boolean oldForm = false;
			if (text == null) {
				text = new VehicleAppearanceField(this);
				oldForm = false;
			} else {
				oldForm = true;
			}

			text.setProperty("srcspeed", new StringBuilder().append(
					(int) Math.floor(srcMovSpeed * 100)).append("%").toString());
			text.setProperty("resistDamage", curAttrs.getInt2("resistDamage"));
			text.setProperty("phyAttackPower", curAttrs
					.getInt2("phyAttackPower"));
			text.setProperty("spellAttackPower", curAttrs
					.getInt2("spellAttackPower"));
			text.setProperty("phyDefence", curAttrs.getInt2("phyDefence"));
			text.setProperty("spellDefence", curAttrs.getInt2("spellDefence"));
			text.setProperty("hp", curAttrs.getInt2("hp"));
			text.setProperty("srcsign", curInfo.getName());

			text.setProperty("speedPlus", new StringBuilder().append(
					(int) (Math.floor(destMovSpeed * 100) - Math
							.floor(srcMovSpeed * 100))).append("%").toString());
			text.setProperty("resistDamagePlus", "+"
					+ (nextAttrs.getInt2("resistDamage") - curAttrs
							.getInt2("resistDamage")));
			text.setProperty("phyAttackPowerPlus", "+"
					+ (nextAttrs.getInt2("phyAttackPower") - curAttrs
							.getInt2("phyAttackPower")));
			text.setProperty("spellAttackPowerPlus", "+"
					+ (nextAttrs.getInt2("spellAttackPower") - curAttrs
							.getInt2("spellAttackPower")));
			text.setProperty("phyDefencePlus", "+"
					+ (nextAttrs.getInt2("phyDefence") - curAttrs
							.getInt2("phyDefence")));
			text.setProperty("spellDefencePlus", "+"
					+ (nextAttrs.getInt2("spellDefence") - curAttrs
							.getInt2("spellDefence")));
			text.setProperty("hpPlus", "+"
					+ (nextAttrs.getInt2("hp") - curAttrs.getInt2("hp")));
			text.setProperty("descsign", nextInfo.getName());

			text.setProperty("needItemNum", needNum);
			text.setProperty("allItemNum", allNum);
			String typedNum = new StringBuilder().append(allNum).append("/")
					.append(needNum).toString();
			if (allNum < needNum) {
				typedNum = GameUtils.buildXmlTag(typedNum, "red");
			}
			text.setProperty("itemnum", typedNum);
			if (!oldForm) {
				text.addChild(upWg, true);
			}

			TiledImage icon = (TiledImage) upWg.findByName("itemicon");
			if (icon != null) {
				GearManager mgr = GearManager.getInstance();
				String tFile = mgr.resolveIcon(GearManager.getInstance()
						.getSkillSpellTable().getRecord("itemTemplate-43086"));
				icon.setImageSuffix("icon/item.tdpk");
				icon.setImageName(tFile);
			}

			TextWidget ani = (TextWidget) upWg.findByName("vhupani");
			if (ani != null) {
				ani.execute(2);
			}

			int superMoney = 0;
			// Same shortfall pricing as the forge panel, using the "zuoqishengjie" goods price per
			// missing item.
			if (needNum > allNum) {
				int em = GameUtils.countUnboundGoods("zuoqishengjie");
				if (em > 0) {
					superMoney = (needNum - allNum) * em;
				}
			}
			typedNum = new StringBuilder().append(superMoney).append(
					Strings.get("STR_SUPERMONEY")).toString();
			text.setProperty("spmoney", typedNum);

			int upGradeFailTimes = data
					.getInt("upGradeFailTimes");
			double per = 0;
			// Same curve as calcLuckyRate. Here the fields come from the next grade record under
			// the names baseFailTimes, baseRate and fixRate.
			if (upGradeFailTimes > 0) {
				per = Math.sin((upGradeFailTimes
						/ (nextInfo.getDouble("baseFailTimes") + 1
								+ (1 - nextInfo.getDouble("baseRate"))
								/ nextInfo.getDouble("fixRate")) + 0.5)
						* 1.0471975511965976) * 2 - 1;
				per = Math.abs(per * 100);
			}
			text.setProperty("luckyrate", (int) Math.floor(per));
			text.setProperty("fullLuckyrate", 100);
			Object ratio = text.combine("luckyrate", "fullLuckyrate");
			text.setProperty("luckynum", ratio);
			text.setProperty("luckyvalue", ratio);

			PaddedWidget autobuy = (PaddedWidget) upWg.findByName("autobuy");
			autobuy.setSelected(autoBuyUpgrade);

			Widget upBtn = upWg.findByName("upgd");
			if (this.upgradeGuideFlag) {
				upBtn.setVisible(true);
				TextLabel btnName = (TextLabel) upBtn
						.findByName("gdna");
				btnName.setText(Strings.get("STR_CLICK_TO_UPGRADE"));
			} else {
				upBtn.setVisible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException(this, e);
		}
	}

	/**
	 * Redraws the purify tab only while "vhbxl" is selected and a vehicle is owned. A new
	 * GameEntity is bound to "vhpurify" on every call, and handleVehiclePurify reads
	 * "needSuperMoney" from it. The panel shows current bonuses, pending bonuses if any, refine
	 * item counts, the super money cost and the selected mode.
	 */
	public final void refreshPurifyPanel() {
		Widget vWg = ParkerGame.findScene("vhmain");
		if (vWg == null) {
			return;
		}
		ContainerCell book = (ContainerCell) vWg.findByName("vhbxl");
		if (!book.isSelected()) {
			return;
		}
		Widget zjWg = vWg.findByName("vhpurify");
		VehicleData data = DataRegistry.getInstance().getOwnedVehicle();
		if (data == null) {
			return;
		}
		PaddedWidget btn3 = (PaddedWidget) zjWg
				.findByName("zjzzd3");
		PaddedWidget btnDo = (PaddedWidget) zjWg
				.findByName("dopurify");
		PaddedWidget btnCancel = (PaddedWidget) zjWg
				.findByName("cancel");
		PaddedWidget btnSave = (PaddedWidget) zjWg
				.findByName("save");
		Widget guide = zjWg.findByName("btnpurifygd");
		Widget guide2 = zjWg.findByName("btnsavegd");

		// Indexed by purifyMode; position 2 is blank and only 0, 1 and 3 are used.
		String[] optNames = new String[] { "zjzzd1", "zjzzd2", "", "zjzzd3" };

		try {
			GameEntity et = new GameEntity();
			int zqItl = data.getInt("damageIntelligencePlus");
			int gjItl = data.getInt("attackIntelligencePlus");
			int fyItl = data.getInt("defenseIntelligencePlus");
			int tlItl = data.getInt("vitIntelligencePlus");

			et.setProperty("damageitl", zqItl);
			et.setProperty("attackitl", gjItl);
			et.setProperty("defitl", fyItl);
			et.setProperty("vititl", tlItl);

			// With no pending result, the "new" column repeats the current values in the default
			// label colour and only the refine button is shown.
			if (this.pendingVehicleData == null) {
				et.setProperty("newdamageitl", zqItl);
				et.setProperty("newattackitl", gjItl);
				et.setProperty("newdefitl", fyItl);
				et.setProperty("newvititl", tlItl);

				GameUtils.setLabelInt(zjWg, "newdamageitl", -256);
				GameUtils.setLabelInt(zjWg, "newattackitl", -256);
				GameUtils.setLabelInt(zjWg, "newdefitl", -256);
				GameUtils.setLabelInt(zjWg, "newvititl", -256);

				btnDo.setVisible(true);
				btnCancel.setVisible(false);
				btnSave.setVisible(false);

				if (this.purifyGuideFlag) {
					guide.setVisible(true);
					TextLabel text = (TextLabel) guide.findByName("gdna");
					text.setText(Strings.get("STR_CLICK_TO_PURIFY"));
					guide2.setVisible(false);
				} else {
					guide.setVisible(false);
					guide2.setVisible(false);
				}
			} else {
				int zqItlNew = pendingVehicleData.getInt("damageIntelligencePlus");
				int gjItlNew = pendingVehicleData.getInt("attackIntelligencePlus");
				int fyItlNew = pendingVehicleData.getInt("defenseIntelligencePlus");
				int tlItlNew = pendingVehicleData.getInt("vitIntelligencePlus");

				et.setProperty("newdamageitl", zqItlNew);
				et.setProperty("newattackitl", gjItlNew);
				et.setProperty("newdefitl", fyItlNew);
				et.setProperty("newvititl", tlItlNew);

				// 变低显示红色，变高显示绿色
				if (zqItlNew < zqItl) {
					GameUtils.setLabelInt(zjWg, "newdamageitl", -65536);
				} else if (zqItlNew > zqItl) {
					GameUtils.setLabelInt(zjWg, "newdamageitl", -16711936);
				}

				if (gjItlNew < gjItl) {
					GameUtils.setLabelInt(zjWg, "newattackitl", -65536);
				} else if (gjItlNew > gjItl) {
					GameUtils.setLabelInt(zjWg, "newattackitl", -16711936);
				}

				if (fyItlNew < fyItl) {
					GameUtils.setLabelInt(zjWg, "newdefitl", -65536);
				} else if (fyItlNew > fyItl) {
					GameUtils.setLabelInt(zjWg, "newdefitl", -16711936);
				}

				if (tlItlNew < tlItl) {
					GameUtils.setLabelInt(zjWg, "newvititl", -65536);
				} else if (tlItlNew > tlItl) {
					GameUtils.setLabelInt(zjWg, "newvititl", -16711936);
				}

				btnDo.setVisible(false);
				btnCancel.setVisible(true);
				btnSave.setVisible(true);

				if (this.purifyGuideFlag) {
					guide.setVisible(false);
					guide2.setVisible(true);
					TextLabel text = (TextLabel) guide2
							.findByName("gdna");
					text.setText(Strings.get("STR_CLICK_TO_SAVE_PURIFY"));
				} else {
					guide.setVisible(false);
					guide2.setVisible(false);
				}
			}
			et.addChild(zjWg, true);

			// The VIP record for the player's level decides whether the super refine option
			// "zjzzd3" is visible. A missing record leaves its visibility unchanged.
			int maxLevel = PlayerUnit.mainPlayer.getInt("vipLevel");
			DataObject vipLevelData = GearManager.getInstance().getVipInfo(maxLevel);
			if (vipLevelData != null) {
				btn3.setVisible(vipLevelData.getBoolean("useSuperVehicleRefine"));
			}

			CooldownArc arc = CooldownArc.getInstance();
			int zzd1 = arc.countItem("itemTemplate-8964");
			int zzd2 = arc.countItem("itemTemplate-8965");
			int zzd3 = arc.countItem("itemTemplate-43008");
			String numTyped1 = new StringBuilder().append(zzd1).append("/1")
					.toString();
			String numTyped2 = new StringBuilder().append(zzd2).append("/1")
					.toString();
			String numTyped3 = new StringBuilder().append(zzd3).append("/1")
					.toString();
			// Each option shows "count/1": green when at least one is held, red when none.
			if (zzd1 > 0) {
				numTyped1 = GameUtils.buildXmlTag(numTyped1, "green");
			} else {
				numTyped1 = GameUtils.buildXmlTag(numTyped1, "red");
			}
			if (zzd2 > 0) {
				numTyped2 = GameUtils.buildXmlTag(numTyped2, "green");
			} else {
				numTyped2 = GameUtils.buildXmlTag(numTyped2, "red");
			}
			if (zzd3 > 0) {
				numTyped3 = GameUtils.buildXmlTag(numTyped3, "green");
			} else {
				numTyped3 = GameUtils.buildXmlTag(numTyped3, "red");
			}
			et.setProperty(optNames[0], new StringBuilder().append(
					Strings.get("STR_VEHICLE_ZZD")).append(
					numTyped1).toString());
			et.setProperty(optNames[1], new StringBuilder().append(
					Strings.get("STR_VEHICLE_SENIOR_ZZD")).append(
					numTyped2).toString());
			et.setProperty(optNames[3], String.format(Strings
					.get("STR_VEHICLE_SUPER_ZZD"), numTyped3));

			Option opt = (Option) zjWg
					.findByName(optNames[purifyMode]);
			opt.setSelected(true);

			int needMoney = 0;
			// A cost appears only when the selected mode's item count is 0. It is one unit's
			// price, for example 10 super money for mode 0 with no "itemTemplate-8964".
			switch (purifyMode) {
			case 0:
				if (zzd1 <= 0) {
					needMoney = GameUtils.countUnboundGoods("VehicleRefine1") * 1;
				}
				break;
			case 1:
				if (zzd2 <= 0) {
					needMoney = GameUtils.countUnboundGoods("VehicleRefine2") * 1;
				}
				break;
			case 3:
				if (zzd3 <= 0) {
					needMoney = GameUtils.countUnboundGoods("VehicleRefine3") * 1;
				}
				break;
			default:
				break;
			}
			et.setProperty("autobuyzzd", new StringBuilder().append(needMoney).append(
					Strings.get("STR_SUPERMONEY")).toString());
			et.setProperty("needSuperMoney", needMoney);

			// During the purify guide, the mode-selection hint is shown only while a mode other
			// than 0 is selected.
			if (this.purifyGuideFlag) {
				Widget guide3 = zjWg.findByName("btnslctgd");
				if (purifyMode > 0) {
					guide3.setVisible(true);
					TextLabel text = (TextLabel) guide3
							.findByName("gdna");
					text.setText(Strings.get("STR_SELECT_PURIFY_MODE"));
				} else {
					guide3.setVisible(false);
				}
			}
			PaddedWidget autobuy = (PaddedWidget) zjWg
					.findByName("autobuyzzd");
			autobuy.setSelected(autoBuyPurify);

		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.logException(this, ex);
		}
	}

	/**
	 * Synchronized so two callers cannot rebuild the "vhpic" list at once. The method clears the
	 * list and adds one BookCard per book from DataRegistry: status 4 shows the use button, and
	 * any other status shows the activate button, glowing when the player holds enough of the
	 * first objective item. A card for the vehicle's current temporary appearance is appended
	 * last.
	 */
	public final synchronized void refreshBookPanel() {
		Widget vWg = ParkerGame.findScene("vhmain");
		if (vWg == null) {
			return;
		}
		ContainerCell book = (ContainerCell) vWg.findByName("vhbtj");
		if (!book.isSelected()) {
			return;
		}
		FlowContainer allBook = (FlowContainer) vWg
				.findByName("vhbook").findByName("vhpic");
		allBook.removeAll();
		Enumeration books = DataRegistry.getInstance().getBooks().elements();

		while (books.hasMoreElements()) {
			DataObject book2 = (DataObject) books.nextElement();
			if (book2 != null) {
				BookCard tag = new BookCard(this);
				tag.loadInto(book2, tag.getMap());
				Widget item = allBook.addNode(tag);

				TextWidget ani = (TextWidget) item.findByName("ani");
				if (ani != null) {
					ani.execute(2);
					float sc = 0.6f;
					ParkerGame game = ParkerGame.getInstance();
					if (game.isXhdpi()) {
						sc = 0.8f;
					}
					ani.setScale(sc);
				}

				PaddedWidget use1 = (PaddedWidget) item
						.findByName("useit");
				PaddedWidget use2 = (PaddedWidget) item
						.findByName("activeit");

				Widget anmt = use2.findByName("anmt");
				anmt.setVisible(false);

				String bkid = tag.getBookId();
				DataObject ef = GearManager.getInstance().getSkillEffect(bkid);
				boolean canexAble = false;
				if (ef != null) {
					try {
						JsonArray objects = ef
								.getArray("objectives");
						boolean isEnough = false;
						if (objects != null && objects.size() > 0) {
							DataObject obj = objects.getObject(0);
							String itemId = obj.getString("key");
							int number = obj.getInt("value");
							if (!Utils.isNullOrEmpty(itemId)) {
								CooldownArc arc = CooldownArc
										.getInstance();
								int num = arc.countItem(itemId);

								if (num >= number) {
									isEnough = true;
								} else {
									isEnough = false;
								}
							}
						}
						if (isEnough) {
							canexAble = true;
						}
					} catch (Exception ex) {
						AppLog.logException(this, ex);
						ex.printStackTrace();
					}
				}
				int status = tag.getInt("status");
				int awardAdd = 0;
				// Status 4 is the only status that switches a card to the use button and recolours
				// its attribute line.
				if (status == 4) {
					awardAdd = 999290;
					use1.setVisible(true);
					use2.setVisible(false);
					GameUtils.setLabelInt(item, "atradd", awardAdd);
				} else {
					use1.setVisible(false);
					use2.setVisible(true);
					if (canexAble) {
						anmt.setVisible(true);
					}
				}
			}
		}

		VehicleData vehicle = DataRegistry.getInstance().getOwnedVehicle();
		if (vehicle != null) {
			String useBook = vehicle.getString("offAppearance");
			// Appearance names are given a ".anmt" suffix if they lack one, so "horse" becomes
			// "vehicle/horse.anmt" in the card's animation properties.
			if (!useBook.endsWith(".anmt")) {
				useBook = new StringBuilder().append(useBook)
						.append(".anmt").toString();
			}
			String useName = vehicle.getString("tempName");
			Object useNum = vehicle.getRaw("duration");
			int tujianType = vehicle.getInt("tempPowerPlus");
			// Only a positive tempPowerPlus adds the extra card. Its book id is zero-padded to
			// five digits: 12 becomes "vehicleBook-00012".
			if (tujianType > 0) {
				String awardAdd = "";
				String bookId = String.format("vehicleBook-%05d", tujianType); // as vehicleBook.ddf's keys
				try {
					DataObject book3 = GearManager.getInstance().getSkillEffect(bookId);
					// If that book record is missing, the method returns here and the extra card
					// is not added.
					if (book3 == null) {
						AppLog.warn(this, "无此图鉴版本，bookId = " + bookId);
						return;
					}
					JsonArray rewards = book3.getArray("reward");
					// The extra card's attribute text is "name+value" from the first reward, and
					// stays empty when the attribute has no display name.
					if (rewards != null && rewards.size() > 0) {
						DataObject obj = rewards.getObject(0);
						int rewardNum = obj.getInt("value");
						String key = obj.getString("attr");
						String awardName = (String) RiskSceneController.attrNames.get(key);
						if (!Utils.isNullOrEmpty(awardName)) {
							awardAdd = new StringBuilder().append(awardName)
									.append("+").append(rewardNum).toString();
						}
					}
				} catch (Exception ex) {
					AppLog.logException(this, ex);
				}

				long usetime = 0l;
				// "duration" may arrive as a Long or an Integer, so both are widened to long
				// before formatting.
				if (useNum instanceof Long) {
					usetime = ((Long) useNum).longValue();
				} else {
					usetime = ((Integer) useNum).longValue();
				}
				if (!Utils.isNullOrEmpty(useBook)) {
					BookCard tag = new BookCard(this);
					tag.setProperty("bookId", "vehicleBook-00000");
					tag.setProperty("usetime", GameUtils.formatDuration((int) usetime));
					tag.setProperty("ani", "vehicle/".concat(String.valueOf(useBook)));
					tag.setProperty("previewAni", "vehicle/".concat(String
							.valueOf(useBook)));
					tag.setProperty("vhname", useName);
					tag.setProperty("status", 4);
					tag.setProperty("atradd", awardAdd);
					Widget item = allBook.addNode(tag);
					GameUtils.setLabelInt(item, "atradd", 999290);

					TextWidget ani = (TextWidget) item.findByName("ani");
					if (ani != null) {
						ani.execute(2);
						float sc = 0.6f;
						ParkerGame game = ParkerGame.getInstance();
						if (game.isXhdpi()) {
							sc = 0.8f;
						}
						ani.setScale(sc);
					}
					PaddedWidget use1 = (PaddedWidget) item
							.findByName("useit");
					PaddedWidget use2 = (PaddedWidget) item
							.findByName("activeit");
					use1.setVisible(true);
					use2.setVisible(false);
				}
			}
		}

	}

	/**
	 * Called to continue an auto-upgrade run and expects an owned vehicle. Once the grade passes
	 * autoUpgradeStopGrade, the auto button returns and auto-buy is cleared. Otherwise another
	 * upgrade is sent with the current auto-buy setting.
	 */
	public final void continueAutoUpgrade() {
		VehicleData vehicle = DataRegistry.getInstance().getOwnedVehicle();
		int grade = vehicle.getInt2("grade");
		if (grade > this.autoUpgradeStopGrade) {
			this.autoBuyUpgrade = false;
			setButtonEnabled("autoupgrd", true);
			Widget vWg = ParkerGame.findScene("vhmain");
			if (vWg != null) {
				vWg.findByName("autoupgrd").setVisible(true);
				vWg.findByName("stopautogrd").setVisible(false);
				setButtonEnabled("stopautogrd", false);
			}
		} else {
			try {
				String vehicleId = vehicle.getGId();
				if (!Utils.isNullOrEmpty(vehicleId)) {
					sendUpgradeGrade(vehicleId, autoBuyUpgrade);
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.logException(this, e);
			}
		}
	}

	/**
	 * Forge counterpart of continueAutoUpgrade, stopping once quality passes autoForgeStopQuality
	 * and sending "VehicleForge1" otherwise.
	 */
	public final void continueAutoForge() {
		VehicleData vehicle = DataRegistry.getInstance().getOwnedVehicle();
		int grade = vehicle.getInt2("quality");
		if (grade > this.autoForgeStopQuality) {
			setButtonEnabled("autoforge", true);
			Widget vWg = ParkerGame.findScene("vhmain");
			if (vWg != null) {
				vWg.findByName("autoforge").setVisible(true);
				vWg.findByName("stopautoforge").setVisible(false);
				setButtonEnabled("stopautogrd", false);
			}
		} else {
			try {
				String vehicleId = vehicle.getGId();
				if (!Utils.isNullOrEmpty(vehicleId)) {
					sendUpgradeQuality(vehicleId, "VehicleForge1");
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.logException(this, e);
			}
		}
	}

	/**
	 * The order matters: the bag tables must be reloaded before the list and the slot icons are
	 * drawn from them.
	 */
	public final void refreshEquipments() {
		Widget vWg = ParkerGame.findScene("vhmain");
		if (vWg != null) {
			loadBagEquipments();
			refreshBagEquipList(vWg, false);
			refreshEquipIcons(vWg);
		}
	}

	/**
	 * Returns early, leaving the tables unchanged, when the bag has no item table. Otherwise it
	 * clears all four tables and sorts each EquipmentItem whose display position is a
	 * VEHICLE_EQUIP_SLOTS entry. Slot index 0 means worn: it goes into itemTemplates with its
	 * quality and computed base properties. Items in the "bag" with a positive slot index go into
	 * bagItems; anything else is skipped.
	 */
	public final void loadBagEquipments() {
		Hashtable trayItems = CooldownArc.getInstance().getItems();
		if (trayItems == null) {
			return;
		}
		if (this.itemTemplates != null) {
			this.itemTemplates.clear();
		}
		if (this.bagItems != null) {
			this.bagItems.clear();
		}
		if (this.itemProperties != null) {
			this.itemProperties.clear();
		}
		if (this.itemAttrsByGid != null) {
			this.itemAttrsByGid.clear();
		}
		Enumeration ale = trayItems.keys();
		String gId;
		BagItem item;
		EquipmentItem equip;
		while (ale.hasMoreElements()) {
			gId = (String) ale.nextElement();
			item = (BagItem) trayItems.get(gId);
			if (!(item instanceof EquipmentItem)) {
				continue;
			}
			equip = (EquipmentItem) item;
			boolean isEquipment = false;
			if (equip == null) {
				isEquipment = false;
			} else {
				String displayPosition = equip.getDisplayPosition();
				if (!Utils.isNullOrEmpty(displayPosition)) {
					boolean flag = false;
					for (int i = 0; i < VEHICLE_EQUIP_SLOTS.length; i++) {
						if (displayPosition.equals(VEHICLE_EQUIP_SLOTS[i])) {
							flag = true;
							break;
						}
					}
					isEquipment = flag;
				} else {
					isEquipment = false;
				}
			}

			if (isEquipment) {
				if (equip.getSlotIndex() == 0) {
					String pos = equip.getDisplayPosition();
					this.itemTemplates.put(pos, equip);
					QualityEntry[] attrs = equip.getQualityProps();
					if (attrs != null && attrs.length > 0) {
						Hashtable org = new Hashtable();
						for (int i = 0; i < attrs.length; i++) {
							org.put(attrs[i].getId(), attrs[i]
									.getValue());
						}
						this.itemAttrsByGid.put(
								equip.getTag(), org);
					}
					// A failure reading an item's templates is logged and skips only that item's
					// property table; the loop goes on.
					try {
						String id = equip.getItemId();
						GearManager mgr = GearManager.getInstance();
						DataObject effect = mgr
								.getSkillSpellTable().getRecord(id);
						DataObject geartemplate = effect
								.getObject("gearTemplate");
						JsonArray basePro = geartemplate
								.getArray("baseProperty");
						DataObject propTemplate = mgr
								.getConfigTable().getRecordFrom(
										"PropValue", "PropValue");
						int gearBasePow = mgr.calcBaseValue(
								effect.getInt("level"),
								geartemplate
										.getInt("gearType"),
								equip.getStrengthLevel(),
								equip.getQuality());
						int proSize = basePro.size();
						Hashtable templatePro = new Hashtable();
						for (int j = 0; j < proSize; j++) {
							DataObject obj = basePro.getObject(j);
							int val = obj.getInt("value");
							int propId = obj.getInt("id");
							// The base ratio comes from quality "2" and is replaced by the item's
							// own quality ratio when quality is non-zero. For example, value 100
							// with ratio 1.2 gives 120.
							int propVal = (int) Math.round(val
									* mgr.getQualityInfo("2")
											.getFloat("basePropRatio"));
							if (equip.getQuality() != 0) {
								propVal = (int) Math
										.round(val
												* mgr
														.getQualityInfo(
																Integer
																		.toString(equip
																				.getQuality()))
														.getFloat(
																"basePropRatio"));
							}
							// Strengthened items add round(ratio*gearBasePow/property value). For
							// example, 0.5*400/20 = 10, giving 130.
							if (gearBasePow > 0 && equip.getStrengthLevel() > 0) {
								propVal = (int) ((float) propVal + Math
										.round(obj.getFloat("ratio")
												* gearBasePow
												/ GearManager
														.getPropertyValue(
																propTemplate,
																propId)));
							}
							templatePro.put(propId, propVal);
						}
						this.itemProperties
								.put(equip.getTag(), templatePro);
					} catch (Exception ex) {
						ex.printStackTrace();
						AppLog.logException(this, ex);
					}
					continue;
				} else if (equip.getPositionType().equals("bag")
						&& equip.getSlotIndex() > 0) {
					this.bagItems.put(gId, equip);
				}
			}
		}
	}

	/**
	 * Accessors for the last shop-backed book activation recorded by handleAlertClick.
	 */
	public final void clearActiveBookId() {
		this.activeBookId = null;
	}

	public final String getActiveBookId() {
		return this.activeBookId;
	}

	public final void clearActiveBookName() {
		this.activeBookName = null;
	}

	public final String getActiveBookName() {
		return this.activeBookName;
	}

	/**
	 * Loads the get-vehicle guide once and sets vehicleGuideShown, which refreshVehicleShow and
	 * the "gdbtnon" click read later.
	 */
	public final void showVehicleGuide() {
		if (ParkerGame.findScene("vehicleguide") == null) {
			Widget vehicleGuide = ParkerGame.loadGroup("vehicleguide", null);
			Widget vitWg = vehicleGuide.findByName("vhgd");
			TextLabel text = (TextLabel) vitWg.findByName("gdna");
			text.setText(Strings.get("STR_CLICK_GETVEHICLE"));
			ParkerGame.releaseActor(vehicleGuide);
			this.vehicleGuideShown = true;
		}
	}

	/**
	 * 刷新已装备的坐骑装备图标
	 */
	private void refreshEquipIcons(Widget vWg) {
		PaddedWidget equipItem;
		GameEntity et;
		BagItem itemEntity = null;
		for (int i = 0; i < VEHICLE_EQUIP_SLOTS.length; i++) {
			String slot = VEHICLE_EQUIP_SLOTS[i];
			equipItem = (PaddedWidget) vWg.findByName(slot);
			et = new GameEntity();
			itemEntity = (BagItem) this.itemTemplates
					.get(slot);

			et.addChild(equipItem, true);
			TiledImage icon = (TiledImage) equipItem
					.findByName("icon");
			Widget cover = equipItem
					.findByName("lock");
			if (icon != null) {
				if (itemEntity != null) {
					GearManager mgr = GearManager.getInstance();
					String resourceId = itemEntity
							.getItemId();
					String tFile = mgr.resolveIcon(GearManager.getInstance()
							.getSkillSpellTable().getRecord(resourceId));

					icon.setImageSuffix("icon/item.tdpk");
					icon.setImageName(tFile);
					et.setProperty("vheqItem", itemEntity);
					et.setProperty("other", 0);

					equipItem.findByName("cout").setVisible(false);

					CooldownArc coolAcr = CooldownArc.getInstance();
					coolAcr
							.applyRankFrame(
									itemEntity,
									equipItem);
				} else {
					icon.setImageSuffix(UiLoader.resourcePath);
					icon.setImageName("ui_itemicon_"
							.concat(VEHICLE_EQUIP_SLOTS[i]));
					if (cover != null) {
						cover.setVisible(false);
					}
				}
			}
		}
	}

	/**
	 * 将背包中的数据添加到显示列表
	 * @param isNew
	 */
	private void refreshBagEquipList(Widget leftWg, boolean isNew) {
		// Rebuilds the bag list from bagItems. With isNew true the current highlight is cleared
		// first. Each entry gets a cell before the record checks, so an item with no record or no
		// icon still leaves an empty cell in the list.
		FlowContainer itemList = (FlowContainer) leftWg.findByName("vhequip");
		itemList.removeAll();

		if (isNew) {
			Widget vew;
			if (selectedEquipView != null) {
				vew = selectedEquipView;
				if (vew != null) {
					vew.findByName("rect").setVisible(false);
				}
				selectedEquipView = null;
			}
		}
		Enumeration elements = bagItems.elements();

		while (elements.hasMoreElements()) {

			GameEntity et;
			ContainerCell tri;
			BagItem bagItem = (BagItem) elements
					.nextElement();
			et = new GameEntity();

			tri = (ContainerCell) itemList.addEmptyChild();

			Widget rect = tri.findByName("rect");
			rect.setVisible(false);
			et.addChild(tri, true);

			if (bagItem == null) {
				continue;
			}
			String id = bagItem.getItemId();
			// Binds the item's tag as "gId" on the cell entity; "showvheqp" uses it to find the
			// item in bagItems.
			et.setProperty("gId", bagItem.getTag());

			GearManager mgr = GearManager.getInstance();
			DataObject itemData = mgr.getSkillSpellTable().getRecord(id);
			if (itemData == null) {
				continue;
			}
			String pThumb = mgr.resolveIcon(itemData);

			if (tri != null) {
				TiledImage icon = (TiledImage) tri
						.findByName("icon");
				Widget cover = tri
						.findByName("lock");

				if (pThumb == null) {
					TextLabel countLabel = (TextLabel) tri
							.findByName("cout");
					countLabel.setText((String) null);

					icon.setImageName((String) null);
					if (cover != null) {
						cover.setVisible(false);
					}
					continue;
				}

				icon.setImageSuffix("icon/item.tdpk");
				icon.setImageName(pThumb);

				CooldownArc coolAcr = CooldownArc.getInstance();
				coolAcr.applyRankFrame(bagItem,
						tri);
			}
		}
	}

	/**
	 * Static so other classes can toggle buttons. Only "upgrd" and "autoupgrd" in the upgrade
	 * layer and "mnforge" and "autoforge" in the forge layer are changed; any other id is ignored.
	 */
	public static void setButtonEnabled(String uiId, boolean check) {
		if (Utils.isNullOrEmpty(uiId)) {
			return;
		}
		Widget vWg = ParkerGame.findScene("vhmain");
		if (vWg == null) {
			return;
		}

		Widget upLayer;
		PaddedWidget upBtn;
		PaddedWidget upBtn2;

		Widget zjLayer;
		PaddedWidget zjBtn;
		PaddedWidget zjBtn2;

		upLayer = vWg.findByName("vhupgrade");

		if (uiId.equals("upgrd")) {
			upBtn = (PaddedWidget) upLayer
					.findByName(uiId);
			upBtn.setEnabled(check);
		} else if (uiId.equals("autoupgrd")) {
			upBtn2 = (PaddedWidget) upLayer
					.findByName(uiId);
			upBtn2.setEnabled(check);
		}

		zjLayer = vWg.findByName("vhforge");

		if (uiId.equals("mnforge")) {
			zjBtn = (PaddedWidget) zjLayer
					.findByName(uiId);
			zjBtn.setEnabled(check);
		} else if (uiId.equals("autoforge")) {
			zjBtn2 = (PaddedWidget) zjLayer
					.findByName(uiId);
			zjBtn2.setEnabled(check);
		}

	}

	/**
	 * The chain order is fixed: tab and show buttons, the show tab, rename, upgrade, forge,
	 * purify, the close-save dialog, books, preview, activation, guides, then alerts. Each later
	 * block runs only while handled is still false, so an id claimed early never reaches a later
	 * handler. Returns whether any block consumed the event.
	 */
	@Override
	public final boolean invoke(Object src, Object[] payload) {
		boolean handled = false;

		if ("vhmain".equals(src)) { // the HUD's mount button
			RiskSceneController.showVipHint(0);
			return true;
		}
		Widget vWg = ParkerGame.findScene("vhmain");
		if (vWg != null) {
			if ("btnshow".equals(src)) {
				handled = true;
				// Before a vehicle is obtained, the show tab previews the player's worn equipment
				// from PlayerStats with "other" 1. Icons are set as "file,suffix" properties and
				// both mount buttons are disabled. After a vehicle is obtained, the normal show,
				// bag list and slot icons are drawn.
				if (!RiskSceneController.vehicleObtained) {
					Widget equipItem;
					GameEntity et;
					if (this.itemTemplates != null) {
						this.itemTemplates.clear();
					}
					if (this.itemProperties != null) {
						this.itemProperties.clear();
					}
					if (this.itemAttrsByGid != null) {
						this.itemAttrsByGid.clear();
					}

					PlayerStats player = PlayerStats.getInstance();
					for (int i = 0; i < VEHICLE_EQUIP_SLOTS.length; i++) {
						EquipmentItem equip = player.findProvider(VEHICLE_EQUIP_SLOTS[i]);
						if (equip != null) {
							String pos = equip.getDisplayPosition();
							this.itemTemplates.put(pos, equip);

							QualityEntry[] attrs = equip.getQualityProps();
							if (attrs != null && attrs.length > 0) {
								Hashtable org = new Hashtable();
								for (int k = 0; k < attrs.length; k++) {
									org.put(attrs[k]
											.getId(), attrs[k]
											.getValue());
								}
								this.itemAttrsByGid
										.put(equip.getTag(), org);
							}

							try {
								String id = equip.getItemId();
								GearManager mgr = GearManager
										.getInstance();
								DataObject effect = mgr
										.getSkillSpellTable().getRecord(id);
								DataObject gearTemplate = effect
										.getObject("gearTemplate");
								JsonArray basePro = gearTemplate
										.getArray("baseProperty");
								DataObject propTemplate = mgr
										.getConfigTable().getRecordFrom(
												"PropValue",
												"PropValue");
								int gearBasePow = mgr
										.calcBaseValue(effect
												.getInt("level"),
												gearTemplate
														.getInt("gearType"),
												equip
														.getStrengthLevel(),
												equip
														.getQuality());
								int proSize = basePro
										.size();
								Hashtable templatePro = new Hashtable();
								for (int j = 0; j < proSize; j++) {
									DataObject obj = basePro
											.getObject(j);
									int val = obj.getInt("value");
									int propId = obj.getInt("id");
									int propVal = (int) Math
											.round(val
													* mgr
															.getQualityInfo(
																	"2")
															.getFloat(
																	"basePropRatio"));
									if (equip
											.getQuality() != 0) {
										propVal = (int) Math
												.round(val
														* mgr
																.getQualityInfo(
																		Integer
																				.toString(equip
																						.getQuality()))
																.getFloat(
																		"basePropRatio"));
									}
									if (gearBasePow > 0
											&& equip
													.getStrengthLevel() > 0) {
										propVal = (int) ((float) propVal + Math
												.round(obj
														.getFloat("ratio")
														* gearBasePow
														/ GearManager
																.getPropertyValue(
																		propTemplate,
																		propId)));
									}
									templatePro
											.put(
													propId,
													propVal);
								}
								this.itemProperties
										.put(
												equip
														.getTag(),
												templatePro);
							} catch (Exception ex) {
								ex.printStackTrace();
								AppLog.logException(this, ex);
							}
						}
					}

					EquipmentItem itemEntity2 = null;
					PlayerStats core = PlayerStats.getInstance();

					for (int i = 0; i < VEHICLE_EQUIP_SLOTS.length; i++) {
						equipItem = vWg.findByName(VEHICLE_EQUIP_SLOTS[i]);
						et = new GameEntity();
						itemEntity2 = core.findProvider(VEHICLE_EQUIP_SLOTS[i]);

						et.addChild(equipItem, true);
						Widget cover = equipItem
								.findByName("lock");

						if (itemEntity2 != null) {
							GearManager mgr = GearManager.getInstance();
							String resourceId = itemEntity2
									.getItemId();
							String tFile = mgr.resolveIcon(GearManager
									.getInstance().getSkillSpellTable()
									.getRecord(resourceId));

							et.setProperty("icon", new StringBuilder().append(tFile)
									.append(",icon/item.tdpk")
									.toString());
							et.setProperty("vheqItem", itemEntity2);
							et.setProperty("other", 1);

							equipItem.findByName("cout").setVisible(false);

							CooldownArc coolAcr = CooldownArc
									.getInstance();
							coolAcr
									.applyRankFrame(
											itemEntity2,
											equipItem);
						} else {
							et.setProperty("icon", new StringBuilder().append(
									UiLoader.resourcePath).append(",")
									.append(
											"ui_itemicon_".concat(VEHICLE_EQUIP_SLOTS[i]))
									.toString());
							if (cover != null) {
								cover.setVisible(false);
							}
						}
					}

					Widget uiPanel;
					Widget vewMain = ParkerGame.findScene("vhmain");
					if (vewMain != null) {
						uiPanel = vewMain.findByName("vhshow");
						if (uiPanel != null) {
							PaddedWidget onBtn = (PaddedWidget) uiPanel
									.findByName("onvh");
							PaddedWidget offBtn = (PaddedWidget) uiPanel
									.findByName("offvh");

							onBtn.setEnabled(false);
							offBtn.setEnabled(false);
							uiPanel.findByName("onvhbigbtn").setVisible(false);
						}
					}
				} else {
					refreshVehicleShow(true);
					refreshBagEquipList(vWg, true);
					refreshEquipIcons(vWg);
				}
			} else if ("btnatb".equals(src)) {
				Widget atbWg = vWg.findByName("vhatb");
				if (atbWg != null) {
					if (RiskSceneController.vehicleObtained) {
						new AtbPanelAdvanced(this)
								.addChild(atbWg, true);
					} else {
						new VehicleStatsField(this)
								.addChild(atbWg, true);
					}
				}
				handled = true;
			} else if ("btnup".equals(src)) {// 升级
				refreshUpgradePanel();
				handled = true;
			} else if ("btndz".equals(src)) {// 锻造
				refreshForgePanel();
				handled = true;
			} else if ("btnxl".equals(src)) {// 淬炼
				refreshPurifyPanel();
				handled = true;
			} else if ("btntj".equals(src)) {// 图鉴
				// Requests the book list from the server, then redraws at once from the book data
				// DataRegistry already holds.
				ConnectionManager.getInstance().sendPacket(VehicleRequest.requestVehicleBook(PlayerUnit.mainPlayer.getGId()));
				refreshBookPanel();
				handled = true;
			} else if ("clsvhview".equals(src)) {// 点击关闭按钮，有未保存的精炼数据时提示保存
				// Only prompts when a refine result is pending. The save or cancel choice comes
				// back as "mClsVhSave" or "mClsVhCancel", handled further down.
				if (pendingVehicleData != null) {
					String msg = Strings.get("STR_CLOSE_VEHILEVIEW_CONFIRM");
					String[] optList = new String[] { "mClsVhSave",
							"mClsVhCancel" };
					String[] strArr = new String[] { Strings.get("STR_SAVE"),
							Strings.get("STR_CANCEL") };
					Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"), msg,
							strArr, optList);
				}

				handled = true;
			}
		}

		if (handled) {

		} else if (handleMainClick(src, payload)) {
			handled = true;
		} else {
			Widget textWg = ParkerGame.findScene("vhcmm");
			if (textWg != null) {
				if ("btnrnmok".equals(src)) {
					handled = true;
					VehicleData data = (VehicleData) textWg.getListener();
					PaddedWidget okBtn = (PaddedWidget) textWg
							.findByName("butnok");
					// payload[0] carries the typed name. An empty name shows a toast; otherwise
					// the rename is sent and OK is disabled.
					String vWg3 = (String) payload[0];
					if (Utils.isNullOrEmpty(vWg3)) {
						Strings.showToast(Strings.get("STR_INPUT_VEHICLE_NAME"));
					} else {
						renameVehicle(data.getGId(), vWg3);
						okBtn.setEnabled(false);
					}
				}
			}
		}

		if (handled) {

		} else {
			Widget vehicleWg = ParkerGame.findScene("vhmain");
			if (vehicleWg != null) {
				// Upgrade clicks act only while "vhbup" is selected, refreshUpgradePanel has bound
				// its panel, and a vehicle is owned. The counts checked here are the ones stored
				// at the last redraw.
				ContainerCell book = (ContainerCell) vehicleWg.findByName("vhbup");
				if (book.isSelected()) {
					VehicleAppearanceField text = (VehicleAppearanceField) vehicleWg.findByName("vhupgrade").getListener();
					if (text != null) {
						String vehicleId = DataRegistry.getInstance().getOwnedVehicleId();
						if (!Utils.isNullOrEmpty(vehicleId)) {
							if ("btnautobuy".equals(src)) {
								handled = true;
								autoBuyUpgrade = !autoBuyUpgrade;
								refreshUpgradePanel();
							} else if ("btnupgrade".equals(src)) {
								handled = true;
								int needNum = text.getInt("needItemNum");
								int allNum = text.getInt("allItemNum");
								// A confirmation appears only when auto-buy is off and the items
								// are short. Otherwise the upgrade is sent directly and the run is
								// marked manual.
								if (autoBuyUpgrade == false && needNum > allNum) {
									String msg = text.getString("spmoney");
									msg = GameUtils.buildXmlTag(msg, "yellow");
									msg = String.format(Strings
											.get("STR_USE_SUPERMONEY_CONFIRM"),
											Strings
													.get("STR_ITEM_ZUOQISHENGJIE"),
											"<br/>", msg);
									String[] optList = new String[] {
											"mUpGradeOk", "mUpGradeCancel" };
									String[] strArr = new String[] {
											Strings.get("STR_OK"),
											Strings.get("STR_CANCEL") };
									Strings.showDialog(Strings
											.get("STR_OPTION_CONFIRM"), msg,
											strArr, optList);
								} else {
									setButtonEnabled("upgrd", false);
									sendUpgradeGrade(vehicleId, autoBuyUpgrade);
									upgrading = false;
								}
							} else if ("btnautoupgrade".equals(src)) {
								String msg = Strings
										.get("STR_AUTO_UPVEHICLEGRADE_CONFIRM");
								msg = String.format(msg, "<br/>", "<br/>",
										"<br/>", "<br/>");
								String[] optList = new String[] {
										"autoUpGradeOk", "autoUpGradeCancel" };
								String[] strArr = new String[] {
										Strings.get("STR_OK"),
										Strings.get("STR_CANCEL") };
								Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"),
										msg, strArr, optList);
								handled = true;
							} else if ("mUpGradeOk".equals(src)) {
								handled = true;
								setButtonEnabled("upgrd", false);
								sendUpgradeGrade(vehicleId, true);
								upgrading = false;
							} else if ("autoUpGradeOk".equals(src)) {
								// Starting auto-upgrade forces auto-buy on, swaps the auto button
								// for stop, and records the current grade as the stop threshold
								// that continueAutoUpgrade reads.
								this.autoBuyUpgrade = true;// 自动购买
								VehicleData vehicle = DataRegistry.getInstance()
										.getOwnedVehicle();
								setButtonEnabled("autoupgrd", false);
								vehicleWg.findByName("autoupgrd").setVisible(false);
								vehicleWg.findByName("stopautogrd").setVisible(true);
								upgrading = true;
								this.autoUpgradeStopGrade = vehicle
										.getInt2("grade");
								sendUpgradeGrade(vehicleId, autoBuyUpgrade);
								handled = true;
							} else if ("sjjs".equals(src)) {
								GameUtils.showItemDescription(Strings.get("STR_ZJSJJS"),
										"zqsjjs");
								handled = true;
							} else if ("btnstopautogrd".equals(src)) {
								this.autoBuyUpgrade = false;
								this.upgrading = false;
								vehicleWg.findByName("autoupgrd").setVisible(true);
								vehicleWg.findByName("stopautogrd").setVisible(false);
								setButtonEnabled("stopautogrd", false);
								setButtonEnabled("autoupgrd", true);
								handled = true;
							}
						}
					}
				}
			}
		}

		if (handled) {

		} else {
			Widget vehicleWg = ParkerGame.findScene("vhmain");
			if (vehicleWg != null) {
				// Forge clicks follow the same rules as upgrade, gated on "vhbdz" and the bound
				// ForgePanel.
				ContainerCell book = (ContainerCell) vehicleWg.findByName("vhbdz");
				if (book.isSelected()) {
					ForgePanel text = (ForgePanel) vehicleWg.findByName("vhforge").getListener();
					if (text != null) {
						String vehicleId = DataRegistry.getInstance().getOwnedVehicleId();
						if (!Utils.isNullOrEmpty(vehicleId)) {
							if ("btnforge".equals(src)) {
								handled = true;
								int needNum = text.getInt("needItemNum");
								int allNum = text.getInt("allItemNum");
								if (autoBuyForge == false && needNum > allNum) {
									String msg = text.getString("spmoney");
									msg = GameUtils.buildXmlTag(msg, "yellow");
									msg = String
											.format(
													Strings
															.get("STR_USE_SUPERMONEY_CONFIRM"),
													"", "<br/>", msg);
									String[] optList = new String[] {
											"mforgeOk", "mforgeCancel" };
									String[] strArr = new String[] {
											Strings.get("STR_OK"),
											Strings.get("STR_CANCEL") };
									Strings.showDialog(Strings
											.get("STR_OPTION_CONFIRM"), msg,
											strArr, optList);
								} else {
									setButtonEnabled("mnforge", false);
									sendUpgradeQuality(vehicleId,
											"VehicleForge1");
									forging = false;
								}
							} else if ("btnautoforge".equals(src)) {
								String msg = Strings
										.get("STR_AUTO_FORGE_CONFIRM");
								msg = String.format(msg, "<br/>", "<br/>");
								String[] optList = new String[] {
										"autoForgeOk", "autoForgeCancel" };
								String[] strArr = new String[] {
										Strings.get("STR_OK"),
										Strings.get("STR_CANCEL") };
								Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"),
										msg, strArr, optList);
								handled = true;
							} else if ("mforgeOk".equals(src)) {
								setButtonEnabled("mnforge", false);
								sendUpgradeQuality(vehicleId, "VehicleForge1");
								forging = false;
								handled = true;
							} else if ("autoForgeOk".equals(src)) {
								VehicleData vehicle = DataRegistry.getInstance()
										.getOwnedVehicle();
								setButtonEnabled("autoforge", false);
								vehicleWg.findByName("autoforge").setVisible(false);
								vehicleWg.findByName("stopautoforge").setVisible(true);
								this.forging = true;
								handled = true;
								this.autoBuyForge = true;
								this.autoForgeStopQuality = vehicle
										.getInt2("quality");
								sendUpgradeQuality(vehicleId, "VehicleForge1");
							} else if ("btnautobuydzd".equals(src)) {
								handled = true;
								autoBuyForge = !autoBuyForge;
								refreshForgePanel();
							} else if ("dzjs".equals(src)) {
								GameUtils.showItemDescription(Strings.get("STR_ZJDZJS"),
										"zqdzjs");
								handled = true;
							} else if ("btnstopautoforge".equals(src)) {
								this.autoBuyForge = false;
								this.forging = false;
								setButtonEnabled("autoforge", true);
								vehicleWg.findByName("autoforge").setVisible(true);
								vehicleWg.findByName("stopautoforge").setVisible(false);
								setButtonEnabled("stopautogrd", false);
							}
						}
					}
				}
			}
		}

		if (handled) {

		} else {
			handled = handleVehiclePurify(src);
		}

		if (handled) {

		} else {
			String vehicleId = DataRegistry.getInstance().getOwnedVehicleId();
			if (!Utils.isNullOrEmpty(vehicleId)) {
				// Answers from the close prompt: either choice clears the pending result and tells
				// the server to keep or drop it.
				if ("mClsVhSave".equals(src)) {
					pendingVehicleData = null;
					sendConfirmRefine(vehicleId);
					handled = true;
				} else if ("mClsVhCancel".equals(src)) {
					pendingVehicleData = null;
					sendCancelRefine(vehicleId);
					handled = true;
				}
			}
		}

		if (handled) {

		} else if (handleTujianClick(src, payload)) {
			handled = true;
		} else if (handlePreview(src)) {
			handled = true;
		} else if (handleActiveBook(src)) {
			handled = true;
		} else {
			Widget vitWg = ParkerGame.findScene("vehicleguide");
			if (vitWg != null) {
				// With the vehicle window open, claiming the vehicle marks it obtained and reruns
				// the show tab's enter script so it redraws. Without the window, the guide closes
				// and showVipHint(0) is called instead.
				if ("btngetVehicle".equals(src)) {
					Widget vehicleWg = ParkerGame.findScene("vhmain");
					if (vehicleWg != null) {
						RiskSceneController.vehicleObtained = true;

						ContainerCell book = (ContainerCell) vehicleWg
								.findByName("vhsbw");
						if (book != null) {
							book.runEnterScript();
							book.update();
						}
						vitWg.removeFromParent();
					} else {
						vitWg.removeFromParent();

						RiskSceneController.getInstance();
						RiskSceneController.showVipHint(0);
					}
					handled = true;
				}
			}
		}

		if (handled) {

		} else {
			Widget upWg = ParkerGame.findScene("vhupdgd");
			if (upWg != null) {
				// Each guide button below closes the vehicle window if it is open and calls
				// showVipHint with that guide's own code.
				if ("btnvhupdgd".equals(src)) {
					Widget vehicleWg = ParkerGame.findScene("vhmain");
					if (vehicleWg != null) {
						vehicleWg.removeFromParent();
					}
					RiskSceneController.getInstance();
					RiskSceneController.showVipHint(2);
					handled = true;
				}
			}
		}

		if (handled) {

		} else {
			Widget forgegd = ParkerGame.findScene("vhforgegd");
			if (forgegd != null) {
				if ("btnforgegd".equals(src)) {
					Widget vehicleWg = ParkerGame.findScene("vhmain");
					if (vehicleWg != null) {
						vehicleWg.removeFromParent();
					}
					RiskSceneController.getInstance();
					RiskSceneController.showVipHint(3);
					handled = true;
				}
			}
		}

		if (handled) {

		} else {
			Widget purifygd = ParkerGame.findScene("vhpurifygd");
			if (purifygd != null) {
				if ("btnpurifygd".equals(src)) {
					Widget vehicleWg = ParkerGame.findScene("vhmain");
					if (vehicleWg != null) {
						vehicleWg.removeFromParent();
					}
					RiskSceneController.getInstance();
					RiskSceneController.showVipHint(4);
					handled = true;
				}
			}
		}

		if (handled) {

		} else {
			// Alert answers are tried last, and only "autoActiveBookOk" is consumed there.
			handled = handleAlertClick(src);
		}

		return handled;
	}

	/**
	 * Closes the vehicle window if it is open and does nothing otherwise.
	 */
	public static void closeVehicleMain() {
		Widget cls = ParkerGame.findScene("vhmain");
		if (cls == null) {
			return;
		}
		cls.removeFromParent();
	}

	/**
	 * Shows the "closegd" hint only when closeGuideActive is set and the window is open, then
	 * clears the switch. If the window is closed, the switch stays set.
	 */
	private void showCloseGuide() {
		Widget vWg = ParkerGame.findScene("vhmain");
		if (vWg == null)
			return;
		if (this.closeGuideActive) {
			Widget textWg = vWg.findByName("closegd");
			textWg.setVisible(true);
			TextLabel text = (TextLabel) textWg.findByName("gdna");
			text.setText(Strings.get("STR_CLICK_BACK"));

			this.closeGuideActive = false;
		}
	}

	/**
	 * Not synchronized, so the shared instance is expected to be first created from a single
	 * thread.
	 */
	public static VehicleUiController getInstance() {
		if (instance == null) {
			instance = new VehicleUiController();
		}
		return instance;
	}

	private VehicleUiController() {
	}
}
