package com.game.login;

import com.badlogic.gdx.graphics.Color;
import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.item.QualityEntry;
import com.game.message.GoodsRequest;
import com.game.util.GameUtils;
import com.cyvetra.data.DataException;
import com.cyvetra.data.DataObject;
import com.cyvetra.data.JsonArray;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.engine.widget.SelectionGroup;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.net.Packet;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CooldownArc implements PacketHandler,
		ActivityListener, PacketFilter, PacketListener, Invoker {

	public static int pendingExpand;
	public static int alertMode;
	public static int refreshCount;
	public static boolean dzOpen;
	public static int panelMode;
	public static boolean roleResetDone;
	public static boolean sellEnabled;

	private static CooldownArc instance;

	public static final int[] levelOffsets;

	public static final int[] emptyIntArray = new int[] {};

	public static final String[][] displayTags = {
			{ "itemTemplate-9303", "itemTemplate-9305", "itemTemplate-9307" },
			{ "itemTemplate-9308", "itemTemplate-9309", "itemTemplate-9310" },
			{ "itemTemplate-9320", "itemTemplate-9321", "itemTemplate-9322" },
			{ "itemTemplate-9326", "itemTemplate-9327", "itemTemplate-9328" },
			{ "itemTemplate-10602", "itemTemplate-10603", "itemTemplate-10604" },
			{ "itemTemplate-10609", "itemTemplate-10610", "itemTemplate-10611" },
			{ "itemTemplate-8922" },
			{ "itemTemplate-8921" },
			{ "itemTemplate-8920" },
			{ "itemTemplate-8919" },
			{ "itemTemplate-9085" },
			{ "itemTemplate-9086" },
			{ "itemTemplate-9087" },
			{ "itemTemplate-9088" }
	};

	static {
		levelOffsets = new int[80];
		for (int i = 0; i < 80; ++i)
			levelOffsets[i] = i + 16;
	}

	private int bagSize;
	private int defaultSlot;
	private EquipmentItem selectedGear;
	private TextItem selectedListItem;
	private EquipmentItem dstItem;
	private boolean canAfford;
	private int selectedItemId;
	private String lastMessage;
	private int fundsShortfall;
	private int confirmState;
	private String highlightedItemId;
	private int actionMode;
	private boolean isOpen;
	private boolean deferUpdates;
	private boolean autoBuy;

	public int loadCount;
	public Hashtable itemTable;
	public boolean hasSelectedItem;
	public String displayName;
	public int guideStage;

	private boolean guideActive;
	private int boxSlot;
	private String currentName;
	private int totalTime;
	private int superMoney;
	private boolean isSpecial;
	private ViewNode itemAttributes;
	private boolean dialogFinished;
	private Color defaultColor;
	private String equippedId;
	private String lastTemplateId;
	private String description;
	private String statusText;
	private PaddedWidget[] bagSlots;
	private Hashtable gearCache;
	private ContainerCell panelSlot;
	private Vector saleIds;
	private int totalPrice;
	private boolean bagFull;
	private String dropItemId;
	private boolean guideActive2;
	private String guideItemId;

	private Hashtable itemsById;

	private final byte kind;
	private final byte modeSuper;

	private String pendingId;

	private final int stateNone;
	private final int stateActive;
	private final int stateDone;

	private boolean showInitial = true;
	private boolean superMoneyOnB = true;
	private boolean superMoneyOnC = true;

	private int costBase = 50;

	private Color arcColor;
	private long deadline;
	private ArrayList candidates;

	private ContainerCell[] boxPanels;
	private boolean[] active;
	private long[] durations;
	private long[] slotDeadlines;

	public static CooldownArc getInstance() {
		if (instance == null) {
			instance = new CooldownArc();
		}
		return instance;
	}

	private CooldownArc() {
		this.deadline = System.currentTimeMillis();
		this.itemsById = new Hashtable();
		this.candidates = new ArrayList();
		this.modeSuper = 2;
		this.kind = 1;
		this.stateNone = 0;
		this.stateActive = 1;
		this.stateDone = 2;
		this.arcColor = new Color(0.6f, 0.6f, 0.6f, 0.6f);
		if (this.boxPanels == null) {
			this.boxPanels = new ContainerCell[80];
			this.active = new boolean[80];
			this.durations = new long[80];
			this.slotDeadlines = new long[80];
		}
	}

	private void showConfirmDialog() {
		String msg = null;
		switch (actionMode) {
		case 0:
			msg = Strings.get("").concat(Strings.get(""));
			break;
		case 1:
			msg = Strings.get("").concat(Strings.get(""));
			break;
		case 2:
			msg = Strings.get("").concat(Strings.get(""));
			break;
		default:
			break;
		}
		if (msg == null) {
			msg = Strings.get("");
		}
		Strings.showDialog(Strings.get(""), msg,
				new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") },
				new String[] { "", "canbd" });
	}

	private void onConfirmAction() {
		int money = PlayerUnit.mainPlayer.getSuperMoney();
		switch (this.actionMode) {
		case 0: {
			if (canAfford) {
				if (selectedGear != null) {
					sendReinforceRequest(defaultSlot, selectedGear.getId(),
							false);
				}
				break;
			}

			if (showInitial) {
				if (money >= superMoney) {
					sendReinforceRequest(defaultSlot, selectedGear.getId(),
							true);
					break;
				}
				GameUtils.showRechargeTip();
			} else {
				String msg = Strings.get("").concat(
						GameUtils.colorText("",
								superMoney + Strings.get("STR_SUPERMONEY"))).concat(
						Strings.get(""));
				Strings.showDialog(Strings.get(""), msg, new String[] {
						Strings.get(""), Strings.get("STR_CANCEL") },
						new String[] { "", "cancel" });
			}
			break;
		}

		case 1: {
			if (canAfford) {
				if (selectedGear != null) {
					sendRefineRequest(selectedGear.getId(), false);
				}
				break;
			}

			if (superMoneyOnB) {
				if (money >= superMoney) {
					sendRefineRequest(selectedGear.getId(), true);
					break;
				}

				GameUtils.showRechargeTip();
			} else {
				String msg = Strings.get("").concat(
						GameUtils.colorText("",
								superMoney + Strings.get("STR_SUPERMONEY"))).concat(
						Strings.get(""));
				Strings.showDialog(Strings.get(""), msg, new String[] {
						Strings.get(""), Strings.get("STR_CANCEL") },
						new String[] { "", "cancel" });
			}
			break;
		}

		default:
			break;
		}
	}

	private void showLevelWarning() {
		if (confirmState == 1) {
			Strings.showDialog(Strings.get(""), Strings.get(""),
					new String[] { Strings.get(""), Strings.get("") },
					new String[] { "", "" });
		}
	}

	/**
	 * 过滤掉 gearTemplate 的 rank 小于 3 的物品
	 * 
	 * @return 过滤之后的物品ID
	 */
	private Vector filterUpgradeable() {
		Vector ids = collectFilteredItems();
		EquipmentItem gear;
		DataObject gearTemplate;
		try {
			for (int i = 0; i < ids.size(); ++i) {
				String id = (String) ids.elementAt(i);
				gear = (EquipmentItem) itemsById.get(id);
				if (gear == null)
					continue;
				gearTemplate = gear.getTemplate().getObject("gearTemplate");
				if (gearTemplate != null && gearTemplate.getInt("rank") < 3) {
					ids.remove(i);
					--i;
				}
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return ids;
	}

	private void checkCostAndApply() {
		EquipmentItem target = dstItem;
		final int targetCost = target.getInlayLevel();
		final int sourceCost = selectedGear.getInlayLevel();
		if (targetCost > 0) {
			Strings.showDialog(Strings.get(""), Strings.get(""), new String[] {
					Strings.get("STR_ZY"), Strings.get("STR_CANCEL") },
					new String[] { "", "cancel" });
		} else {
			transferRunestone(sourceCost, targetCost);
		}
	}

	/**
	 * 填充同组装备列表和当前装备面板
	 */
	private void applyGearToAvatar() {
		Scene scene = ParkerGame.loadGroup("", null);
		SelectionGroup container = (SelectionGroup) scene
				.findByName("");
		container.removeAll();
		if (selectedGear != null) {
			Vector groupIds = findSameGroupNames(selectedGear);
			if (groupIds.size() > 0) {
				scene.findByName("").setVisible(false);
				ViewNode itemNode;
				String leftDesc;
				Widget widget;
				String itemId;
				EquipmentItem item;
				DataObject itemTemplate;
				for (int i = 0; i < groupIds.size(); i++) {
					itemNode = new ViewNode();
					widget = container.addChild(itemNode);
					itemId = (String) groupIds.elementAt(i);
					item = (EquipmentItem) itemsById.get(itemId);
					itemNode.setValue("itemGear", item);
					fillItemWidget(item, widget);

					itemTemplate = item.getTemplate();
					itemNode.setValue("itemTemplate", itemTemplate);
					leftDesc = GearManager.getInstance().resolveIcon(
							itemTemplate);
					if (leftDesc != null) {
						itemNode.setValue("icon", leftDesc.concat(",").concat(
								"icon/item.tdpk"));
					}
				}
			}
			String tmp = GearManager.getInstance().resolveIcon(
					selectedGear.getTemplate());
			Widget leftPanel2 = scene.findByName("");
			if (leftPanel2 != null) {
				ViewNode n = leftPanel2.getListener();
				if (n == null) {
					n = new ViewNode();
				}
				n.addChild(leftPanel2, true);
				n.setValue("icon", tmp.concat(",").concat("icon/item.tdpk"));
				fillItemWidget(selectedGear, leftPanel2);
			}
			ParkerGame.release(scene);
			setVersionDisplay(selectedGear.getInlayLevel() * 2000, scene);
		}
	}

	/**
	 * 收集符合位置、品质、等级条件的装备
	 * 
	 * @return 物品ID
	 */
	private Vector collectUnequippedNames() {
		int level = PlayerUnit.mainPlayer.getLevel();
		Vector result = new Vector();
		Enumeration enu = itemsById.elements();
		while (enu.hasMoreElements()) {
			BagItem item = (BagItem) enu.nextElement();
			if ("".equals(item.getPosition()) && item instanceof EquipmentItem
					&& item.getCategory() <= 4 && level >= item.getRequiredLevel()
					&& applyGenderChange(item) < 0
					&& ((EquipmentItem) item).getInlayLevel() <= 0) {
				String id = item.getId();
				if (!GameUtils.isEmpty(id)) {
					result.add(id);
				}
			}
		}
		return result;
	}

	private String getItemIconPath(String itemId, Widget panel) {
		EquipmentItem item = findGearItem(itemId);
		if (item != null) {
			String templateId = item.getTemplateId();
			fillItemWidget(item, panel);
			if (templateId != null) {
				return GearManager.getInstance().resolveIcon(
						GearManager.getInstance().getItemTemplates().get(templateId));
			}
		}
		return null;
	}

	/**
	 * 查找与目标物品同组的其他物品
	 * 
	 * @param gear
	 *            目标物品
	 * @return 符合的物品
	 */
	private Vector findSameGroupNames(EquipmentItem gear) {
		String classType = LoginController.getInstance().getClassType();
		Vector result = new Vector();
		Enumeration enu = itemsById.elements();
		BagItem otherGear;
		DataObject gearTemplate;
		String mask2;
		String klass;
		String id;
		try {
			while (enu.hasMoreElements()) {
				otherGear = (BagItem) enu.nextElement();
				// 物品集中存在装备以外的物品
				if (otherGear == null || !(otherGear instanceof EquipmentItem)) {
					continue;
				}
				mask2 = otherGear.getGroupKey();

				DataObject template = otherGear.getTemplate();
				if (template != null) {
					gearTemplate = template.getObject("gearTemplate");
					if (gearTemplate != null && gearTemplate.getInt("rank") < 3) {
						continue;
					}
				}

				if (!gear.getGroupKey().equals(mask2)) {
					continue;
				}

				klass = otherGear.getTemplate().getString("class");
				if (!GameUtils.isEmpty(klass) && !klass.equals(classType)) {
					continue;
				}

				id = otherGear.getId();
				if (gear.getId().equals(id)) {
					continue;
				}

				result.add(id);
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void setSlotText(int index, int value) {
		if (boxPanels[index] != null) {
			GameUtils.setLabel(boxPanels[index], "",
					Integer.toString(value));
		}
	}

	/**
	 * 把数值按两位一组拆成三段，分别设置到指定Widget
	 * 
	 * @param version
	 *            要拆分的数值
	 * @param widget
	 *            目标Widget
	 */
	private static void setVersionDisplay(final int version, Widget widget) {
		final int v1 = version / 10000;
		final int v2 = (version / 100) % 100;
		final int v3 = version % 100;
		GameUtils.setLabel(widget, "",
				Integer.toString(v1));
		GameUtils.setLabel(widget, "",
				Integer.toString(v2));
		GameUtils.setLabel(widget, "",
				Integer.toString(v3));
	}

	private static void sendReinforceRequest(final int slot,
			final String gearId, final boolean superMoney) {
		try {
			if (gearId != null) {
				Packet request;
				if (superMoney) {
					String serverId = RiskSceneController.getInstance().getServerId();
					DataObject params = new DataObject();
					params.put("multiple", slot);
					params.put("itemId", gearId);
					params.put("itemId", gearId);
					params.put("autobuy", superMoney);
					params.put("bound", false);
					request = GoodsRequest.buildRequest(serverId, "reinforce",
							params.toString());
				} else {
					String serverId = RiskSceneController.getInstance().getServerId();
					DataObject params = new DataObject();
					params.put("multiple", slot);
					params.put("itemId", gearId);
					request = GoodsRequest.buildRequest(serverId, "reinforce",
							params.toString());
				}
				if (request != null) {
					ConnectionManager.getInstance().sendPacket(request);
					Strings.setWaiting(true);
				}
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 应用边框
	 * 
	 * @param rank
	 *            边框品阶
	 * @param upgraded
	 *            为 true 时使用 "01" 样式
	 * @param pack
	 *            Widget容器
	 * @param widgetName
	 *            Widget名称
	 */
	public static void applyRectFrame(final int rank, final boolean upgraded,
			Widget pack, final String widgetName) {
		ViewNode data = pack.getListener();
		String[] names = new String[] {//
		"rect_green", //
				"rect_blue", //
				"rect_pink", //
				"rect_orange", //
				"rect_golden" //
		};
		int iRank;
		iRank = rank < 2 ? 2 : rank;
		iRank = iRank > 7 ? 7 : iRank;
		iRank -= 2;
		Widget widget = pack.findByName(widgetName);
		if (widget != null) {
			widget.setVisible(false);
			if (data != null) {
				String icon;
				if (iRank > 0) {
					iRank -= 1;
					icon = names[iRank].concat(upgraded ? "01," : ",").concat(
							GameConfig.cacheDirectory.concat(packPaths[1]));
					widget.setVisible(true);
					data.setValue(widgetName, icon);
				} else if (upgraded) {
					icon = "".concat(",").concat(
							GameConfig.cacheDirectory.concat(packPaths[1]));
					widget.setVisible(true);
					data.setValue(widgetName, icon);
				}
			}
		}
	}

	public static void buildItemTooltip(EquipmentItem item, String classType)
			throws DataException {
		String itemId = item.getTemplateId();
		DataObject itemTemplate = GearManager.getInstance().getItemTemplates()
				.get(itemId);
		if (itemTemplate != null) {
			Widget panel = ParkerGame.loadGroup("",
					null);
			StringBuffer anchor = new StringBuffer();
			StringBuffer text = new StringBuffer();
			String str = itemTemplate.getString("name");
			int strengthenLevel = item.getStrengthenLevel();
			int quality = item.getQuality();
			text.append(GameUtils.formatItemName(str, quality));
			if (strengthenLevel > 0) {
				GameUtils.appendLine(GameUtils.colorText("", "" + strengthenLevel), text);
				for (int i = 0; i < strengthenLevel; i++) {
					anchor.append("<img src=\"ui_tipsstar_01,ui/riskui\"/>");
				}
				anchor.append("");
			}

			int rank = item.getRank();
			GameUtils.appendLine(GameUtils.colorText("",
					Strings.get("").concat(Integer.toString(rank))), anchor);

			DataObject gearTemplate = itemTemplate.getObject(//
					"gearTemplate");

			// 获取部位
			if (gearTemplate != null) {
				String clst = gearTemplate.getString("slot");
				if (clst != null) {
					clst = GameUtils.getSlotName(clst);
					if (clst != null) {
						GameUtils.appendLine(Strings.get("STR_POSITION") + clst, anchor);
					}
				}
			}

			// 使用等级
			int desLevel = itemTemplate.getInt("avatarLevel");
			// 物品等级
			int playerClassLevel = itemTemplate.getInt("level");
			int mainPlayerLevel = PlayerUnit.mainPlayer.getLevel();
			if (mainPlayerLevel < desLevel) {
				GameUtils.appendLine(Strings.get("").concat(
						GameUtils.colorText("", Integer.toString(desLevel))), anchor);
			} else {
				GameUtils.appendLine(Strings.get("")
						.concat(Integer.toString(desLevel)), anchor);
			}
			String tmp = GameUtils.getClassName(classType,
					false);
			boolean classMatch = LoginController.getInstance().getClassType().equals(classType);
			boolean highlight = (GameUtils.isEmpty(classType)) ? true : classMatch;
			GameUtils.appendLine(Strings.get("STR_MP").concat(
					highlight ? tmp : GameUtils.colorText("", tmp)), anchor);

			appendRiskTip(anchor);

			GearManager gearManager = GearManager.getInstance();

			if (gearTemplate != null) {
				int gearType = gearTemplate.getInt("gearType");
				int baseValue = gearManager.getReinforceValue(playerClassLevel, gearType,
						strengthenLevel, quality);
				int pathHigh = gearTemplate.getInt("rank");

				DataObject propertyTable = gearManager.getTables()
						.getTable("Property", "Property");
				JsonArray baseProperties = gearTemplate.getArray("baseProperty");
				if (baseProperties != null) {
					DataObject valTable = gearManager.getTables()
							.getTable("PropValue", "PropValue");
					int count = baseProperties.size();
					DataObject baseProperty;
					int pathLow;
					int value;
					int maxValue;
					int avgValue;
					int nValue;
					for (int i = 0; i < count; i++) {
						baseProperty = baseProperties.getObject(i);
						pathLow = baseProperty.getInt("");
						value = baseProperty.getInt("value");

						nValue = (int) Math
								.round(value
										* gearManager.getQualityConfig("2")
												.getDouble("basePropRatio"));
						if (quality > 2) {
							maxValue = (int) Math
									.round(value
											* gearManager
													.getQualityConfig("" + quality)
													.getDouble("basePropRatio"));
						} else {
							maxValue = nValue;
						}

						if (baseValue > 0 && strengthenLevel > 0) {
							avgValue = (int) Math
									.round(baseValue
											* baseProperty.getDouble("ratio")
											/ GearManager.getPropBase(valTable, pathLow));
						} else {
							avgValue = 0;
						}

						String line = GearManager.getPropName(propertyTable, pathLow);
						line = line.concat("+".concat(Integer
								.toString(maxValue)));

						String delta = (avgValue > 0) ? (GameUtils.colorText(//
								"",//
								" +" + avgValue)) : ("");

						GameUtils.appendLine(line.concat(delta), anchor);
					}
				}

				appendRiskTip(anchor);

				QualityEntry[] qualities = item.getProperties();
				if (qualities != null) {
					DataObject gearValueTable = gearManager.getTables()
							.getTable("GearValue", "GearValue");
					DataObject propValueTable = gearManager.getTables()
							.getTable("PropValue", "PropValue");
					int path2;
					int value2;
					int maxVal;
					int len = qualities.length;
					for (int i = 0; i < len; i++) {
						path2 = qualities[i].getType();
						value2 = qualities[i].getValue();

						String propName = GearManager.getPropName(propertyTable, path2);
						String valueText = "".concat(Integer.toString(value2));
						maxVal = GearManager.getMaxGearValue(gearValueTable, propValueTable,
								playerClassLevel, gearType, path2);
						if (maxVal < value2) {
							maxVal = value2;
						}

						GameUtils.appendLine(GameUtils.colorText("",
								propName.concat(valueText).concat(
										value2 == maxVal ? Strings.get("") : "(" + maxVal + ")")),
								anchor);
					}
				}

				appendRiskTip(anchor);

				if (pathHigh >= 3) {
					String slot = gearTemplate.getString("slot");
					int value;
					int nGemType;
					String gemItemId;
					String gemName;
					String propName;
					int grade;

					for (int i = 1; i <= 4; i++) {
						gemItemId = gearManager.getGemSlotItem(slot, i);
						if (GameUtils.isEmpty(gemItemId))
							continue;
						// 宝石名
						gemName = GearManager.getGemName(gemItemId);
						// 宝石等级
						grade = item.getGemLevel(i);
						// 宝石属性类型
						propName = GearManager.getPropLabel(propertyTable,
								gearManager.getGemPropType(gemItemId));
						// 宝石属性值
						value = GearManager.getGemValue(gemItemId, grade);
						anchor.append(GameUtils.colorText("", gemName));
						appendText(anchor, Integer.toString(grade), "");

						// 按等级位数补齐空格
						nGemType = grade < 10 ? 3 : 2;
						for (int j = 0; j < nGemType; ++j) {
							anchor.append(' ');
						}
						GameUtils.appendLine(GameUtils.colorText("",
								propName.concat("+").concat(Integer.toString(value))), anchor);
					}
					appendRiskTip(anchor);
				}
			}

			// 售价
			final int sellPrice = item.getSellPrice();
			final boolean bound = item.isBound();
			if (sellPrice > 0) {
				anchor.append(Strings.get(""));
				anchor.append(GameUtils.formatPrice(sellPrice, true));
				anchor.append("");
			} else {
				GameUtils.appendLine(GameUtils.colorText("",
						Strings.get("")), anchor);
			}
			if (bound) {
				GameUtils.setLabel(panel, "",
						Strings.get(""));
			}
			panel.findByName("pdai").setVisible(false);
			panel.findByName("disboard").setVisible(false);
			panel.findByName("").setVisible(false);
			panel.findByName("csou").setVisible(false);
			panel.findByName("").setVisible(false);
			panel.findByName("syon").setVisible(false);
			panel.findByName("discard").setVisible(false);
			((ReflowText) panel
					.findByName("desc")).setText(anchor.toString());
			((ReflowText) panel
					.findByName("name")).setText(text.toString());
			ParkerGame.release(panel);

		}
	}
}
