package com.game.login;

import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.item.QualityEntry;
import com.game.message.ResultCache;
import com.game.util.GameUtils;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.AnimatedSprite;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.Option;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.SelectionGroup;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.TiledImage;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import java.util.Hashtable;
import java.util.Vector;

public final class CooldownArc implements PacketHandler, ActivityListener, PacketFilter, PacketListener, Invoker  {

	public static int		displayMode;

	private int				defaultSlot;

	/** 当前选中的装备 */
	private EquipmentItem	selectedGear;
	private TextItem selectedListItem;

	private boolean			canAfford;							// 当前资源是否足够进行强化;
	private int				fundsShortfall;								// 资源不够时,差额数量;
	private int				superMoney;									// 当前超级货币数量;
	private String			selectedItemId; // 记录当前选择的装备id	
	private boolean			isSpecial;
	private Hashtable		itemsById	= new Hashtable();
	private ContainerCell[]	boxPanels;

	/**
	 * 设置文本标签的值
	 * @param panel
	 * @param value
	 */
	public static void setLabelText(Widget panel,String value){
			if(panel != null){
				panel.setVisible(true);
				GameUtils.setChildText(panel.findByName(""), "", value);	
			}
	}

	private static void fillGearTooltip(EquipmentItem gear,
			boolean allowUseDispatch, boolean allowEquip, boolean combatMode,
			boolean inlineMode, boolean useGeneralPanel) throws DataException {
		String itemCode = gear.getItemId();
		DataObject template = GearManager.getInstance().getSkillSpellTable()
				.get(itemCode);
		if (template != null) {
			Widget tipPanel = ParkerGame.loadGroup(combatMode ? ""
					: "", null);
			StringBuffer tipBody = new StringBuffer();
			StringBuffer nameBody = new StringBuffer();
			String itemName = template.getString("name");
			int stars = gear.getStrengthLevel();
			int quality = gear.getCurrentQuality();
			nameBody.append(GameUtils.formatQualityName(itemName, quality));
			if (stars > 0) {
				GameUtils.addLine(GameUtils.colorText("", "" + stars), nameBody);
						for (int i = 0; i < stars; i++)
							tipBody.append("<img src=\"ui_tipsstar_01,ui/riskui\"/>");
						tipBody.append("");

			}

			int valueTier = gear.getValueTier();
			GameUtils.addLine(GameUtils.colorText("",Strings.get("").concat(Integer.toString(valueTier)) ), tipBody);


			DataObject gearTemplate = template.getObject("gearTemplate");
			if (gearTemplate != null) {
				String slot = gearTemplate.getString("slot");
				if (slot != null) {
					String slotName = GameUtils.getSlotName(slot);
					if (slotName != null) {
						GameUtils.addLine(Strings.get("STR_POSITION") + slotName, tipBody);
					}
				}
			}
			
			int avatarLevel = template.getInt("avatarLevel");
			int levelReq = template.getInt("level");
			if ((PlayerUnit.mainPlayer.getLevel2() < avatarLevel)) {
				GameUtils.addLine(Strings.get("").concat(GameUtils.colorText("", Integer
						.toString(avatarLevel))), tipBody);
			} else {
				GameUtils.addLine(Strings.get("")
						.concat(Integer.toString(avatarLevel)), tipBody);
			}

			String className = template.getString("class");
			String classText = GameUtils.getClassName(className, false);
			boolean isSameClass = LoginController.getInstance().getClassType()
					.equals(className);
			if (GameUtils.isEmpty(className)) {
				isSameClass = true;
			}
			GameUtils.addLine(Strings.get("STR_MP").concat(isSameClass ? classText : GameUtils.colorText("",
					classText)), tipBody);

			appendRiskTip(tipBody);
			GearManager gearMgr = GearManager.getInstance();

			if (gearTemplate != null) {
				int gearType = gearTemplate.getInt("gearType");
				int baseValue = gearMgr.calcBaseValue(levelReq, gearType, stars,
						quality);
				int rank = gearTemplate.getInt("rank");

				DataObject propDef = gearMgr.getConfigTable().get("Property",
						"Property");
				JsonArray baseProps = gearTemplate.getArray("baseProperty");
				if (baseProps != null) {
					DataObject propValDef = gearMgr.getConfigTable().get(
							"PropValue", "PropValue");

					int propCount = baseProps.size();
					for (int i = 0; i < propCount; i++) {
						DataObject prop = baseProps.getObject(i);
						int propId = prop.getInt("");
						int propAmount = prop.getInt("value");
						int base1 = (int) Math.round(propAmount
								* gearMgr.getQualityInfo(Integer.toString(2)).getDouble(
										"basePropRatio"));
						int baseProp;
						if (quality > 2) {
							baseProp = (int) Math.round(propAmount
									* gearMgr.getQualityInfo(Integer.toString(quality))
											.getDouble("basePropRatio"));
						} else
							baseProp = base1;

						int gemProp = 0;
						if (baseValue > 0 && stars > 0) {
							gemProp = (int) Math.round(baseValue
									* prop.getDouble("ratio")
									/ GearManager.getPropertyValue(propValDef, propId));
						}
						GameUtils.addLine(GearManager.getPropertyValueText(
								propDef, propId).concat(
								"+".concat(Integer.toString(baseProp)))
								.concat(
										gemProp > 0 ? (GameUtils.colorText("", " +" + gemProp))
												: ""), tipBody);
					}
				}
				appendRiskTip(tipBody);
				QualityEntry[] qualityProps = gear.getQualityProps();
				if (qualityProps != null) {
					DataObject gearValueDef = gearMgr.getConfigTable().get(
							"GearValue", "GearValue");
					DataObject propValueDef = gearMgr.getConfigTable().get(
							"PropValue", "PropValue");
					int length = qualityProps.length;
					for (int i = 0; i < length; i++) {
						int propId = qualityProps[i].getId();
						int amount = qualityProps[i].getValue();
						String propName = GearManager
								.getPropertyValueText(propDef, propId);
						String amountText = "".concat(Integer.toString(amount));
						int maxVal = GearManager.calcGearPower(gearValueDef,
								propValueDef, levelReq, gearType, propId);
						if (maxVal < amount) {
							maxVal = amount;
						}

						GameUtils.addLine(GameUtils.colorText("", propName.concat(
								amountText).concat(
								amount == maxVal ? Strings.get("") : "(" + maxVal
										+ ")")), tipBody);
					}
				}

				appendRiskTip(tipBody);

				if (rank >= 3) {
					String slot = gearTemplate.getString("slot");
					for (int i = 1; i <= 4; i++) {
						String levelValue = gearMgr.getRunestoneLevelValue(slot,
								i);
						if (!GameUtils.isEmpty(levelValue)) {
							String runestoneName = GearManager
									.getItemName(levelValue);
							int level = gear.getRunestoneLevel(i);
							String desc = GearManager.getPropertyDesc(propDef,
									gearMgr.getRunestone(levelValue));
							int propVal = GearManager.getPropertyListNum(
									levelValue, level);
							tipBody.append(GameUtils.colorText("", runestoneName));
							appendLine(tipBody, Integer.toString(level), "");
							int spaceCount = level < 10 ? 3 : 2 ;
							for (int j = 0; j < spaceCount; j++)
								tipBody.append(' ');
							GameUtils.addLine(GameUtils.colorText("", desc.concat(
									"+").concat(Integer.toString(propVal))), tipBody);
						}
					}
					appendRiskTip(tipBody);
				}

			}
			
			int price = gear.getPrice();
			boolean appendGem = gear.isBound();
			if (price > 0){
				tipBody.append(Strings.get(""));
				tipBody.append(GameUtils.formatMoney(price, true));	
				tipBody.append("");
			} else{
				GameUtils.addLine(GameUtils.colorText("", Strings.get("")), tipBody);
			}
				
			if (appendGem) {
				GameUtils.setChildText(tipPanel, "", Strings.get(""));
			}

			int slotIndex = gear.getSlotIndex();
			if (combatMode) {
				if (inlineMode) {

					Widget forgePanel = tipPanel.findByName("");
					((TextLabel) forgePanel.findByName(""))
							.setText(Strings.get(""));
				}
			} else {

				tipPanel.findByName("pdai")
						.setVisible(
								slotIndex > 0 ? (isSameClass ? allowUseDispatch
										: false) : false);
				tipPanel.findByName("disboard")
						.setVisible(
								slotIndex == 0 ? (allowUseDispatch ? true : false)
										: false);
				tipPanel.findByName("").setVisible(
						isSameClass ? (allowUseDispatch ? true : false) : false);
				tipPanel.findByName("csou")
						.setVisible(allowUseDispatch && (displayMode == 2));
				tipPanel.findByName("").setVisible(allowEquip);
				tipPanel.findByName("syon").setVisible(false);
				tipPanel.findByName("discard").setVisible(false);

			}

			if (useGeneralPanel) {
				tipPanel.findByName("auct").setVisible(true);
			}

			((ReflowText) tipPanel.findByName("desc")).setText(tipBody
					.toString());
			((ReflowText) tipPanel.findByName("name")).setText(nameBody
					.toString());

			ParkerGame.releaseActor(tipPanel);
		}
	}

	/**
	 * 设置icon
	 * @param item
	 * @param panel
	 * @param icon
	 */
	private void setSlotIcon(BagItem item, int panel, String icon) {
		if (ParkerGame
				.findScene("") != null && boxPanels[panel] != null) {
			ViewNode listenNode = boxPanels[panel].getListener();
			if (listenNode == null) {
				listenNode = new ViewNode();
				listenNode.addChild(boxPanels[panel], true);
			}

			if (icon == null) {
				listenNode.setValue("cout", "");
				boxPanels[panel].findByName("icon").setVisible(false);
				Widget lockpanel = boxPanels[panel].findByName("lock");
				if (lockpanel != null) {
					lockpanel.setVisible(false);
				}
			} else {
				boxPanels[panel].findByName("icon").setVisible(true);
				listenNode.setValue("icon",
						icon.concat(",").concat("icon/item.tdpk"));

				applyRankFrame(item, boxPanels[panel]);
			}
		}
	}
	/**
	 * 丰富根据等级设置框
	 * @param equip
	 * @param actor
	 */
	public static void applyRankFrame(BagItem equip, Widget actor) {

		if (equip != null) {
			int quality;
			boolean bound = equip.isBound();
			ViewNode listenNode = actor.getListener();
			if (equip instanceof EquipmentItem) {
				quality = ((EquipmentItem) equip).getCurrentQuality();
			}else{
				quality = equip.getQuality();
			}

			String rankRects[] = { "rect_green", "rect_blue",
					"rect_pink", "rect_orange",
					"rect_golden" };

			if (quality < 2) {
				quality = 2;
			}

			if (quality > 7) {
				quality = 7;
			}
			
			quality -= 2; //白色不含底框;

			Widget frameRect = actor.findByName("lock");

			if (frameRect != null) {
				frameRect.setVisible(false);
				if (listenNode != null){
					if (quality > 0){	
						String str = rankRects[quality - 1].concat(bound ? "01," : ",").concat(
								GameConfig.cacheDirectory.concat(RESOURCE_PACKS[1]));
						frameRect.setVisible(true);
						listenNode.setValue("lock",str);
					} else if (bound){
						String str = "".concat(",").concat(
								GameConfig.cacheDirectory.concat(RESOURCE_PACKS[1]));
						frameRect.setVisible(true);
						listenNode.setValue("lock",str);
					}
				}
			}
		}
	}

	/**
	 * 新增物品
	 * @param item
	 * @param id
	 */
	private void putItem(BagItem item, String id) {

		if (itemsById == null) {
			itemsById = new Hashtable();
		}
		itemsById.put(id, item);
	}

	/**
	 * 根据物品选中
	 * @param panel
	 * @param var
	 */
	private void populateItemView(Widget panel, ViewNode var) {
		try {
			selectedItemId = null;
			ViewNode listenNode = panel.getListener();
			if(listenNode == null){
				return;
			}

			String icon = var.getString("icon");

			listenNode.setValue("icon", icon);
			EquipmentItem item = (EquipmentItem) var.getValue("itemGear");
			applyRankFrame(item, panel
					.findByName("qhico"));

			selectedGear = item;
			isSpecial = false;
			if (item.isBound()) {
				isSpecial = true;
			}
			
			selectedItemId = var.getString("");
			listenNode.setValue("name", item.getName());
			selectedListItem = (Option) var.getValue("ListItem");

			GameUtils.setChildText(panel, "", GameUtils.getQualityColor(item
					.getCurrentQuality()));

			int strengthLv = var.getInt("strengthLv");
			listenNode.setValue("", var.getValue("level"));
			int quality = item.getCurrentQuality();
			DataObject template = (DataObject) var.getValue("itemTemplate");
			String valLabs[] = { "", "" };
			String incrLabs[] = { "adva0", "adva1" };
			String costLabs[] = { "adva2", "adva3" };

			panel.findByName(valLabs[1]).setVisible(false);
			panel.findByName(incrLabs[1]).setVisible(false);
			panel.findByName(costLabs[1]).setVisible(false);

			GearManager gm = GearManager.getInstance();

			if (template != null) {
				int avatarLevel = template.getInt("avatarLevel");
				DataObject gearTemp = template.getObject("gearTemplate");
				int rank = 1;
				
				if (gearTemp != null) {
					rank = gearTemp.getInt("rank");
					int gearType = gearTemp.getInt("gearType");
				
					JsonArray props = gearTemp.getArray("baseProperty");
					if (props != null) {
						int n = props.size();
						if (n > 2) {
							n = 2;
						}
							
						if (n > 1) {
							panel.findByName(valLabs[1])
									.setVisible(true);
							panel.findByName(incrLabs[1])
									.setVisible(true);
							panel.findByName(costLabs[1])
									.setVisible(true);
						}

						DataObject propTable = gm.getConfigTable()
								.get("Property", "Property");
						DataObject propValTable = gm.getConfigTable()
								.get("PropValue", "PropValue");

					for (int i = 0; i < n; i++) {
						DataObject prop = props.getObject(i);
						int propId = prop.getInt("");
						String propertyNam = GearManager.getPropertyValueText(
								propTable, propId);
						listenNode.setValue(valLabs[i], propertyNam);

						int val = (int) Math.round(gm
								.calcBaseValue(avatarLevel, gearType,
										strengthLv, quality)
								* prop.getDouble("ratio")
								/ GearManager
										.getPropertyValue(
												propValTable,
												prop.getInt("")));
						panel
								.findByName(
										"")
								.setVisible(true);
						listenNode
								.setValue(incrLabs[i],
										"+".concat(Integer.toString(val)));

						int key = 9;
						switch (rank) {
						case 1:
							key = 6;
							break;
						case 2:
							key = 7;
							break;
						case 3:
							key = 8;
							break;
						}

							if (key <= strengthLv) {
								listenNode
										.setValue(costLabs[i],
												Strings.get(""));

							panel
									.findByName(
											"")
									.setVisible(
											false);

						} else {
							int val2 = (int) Math.round(gm
									.calcBaseValue(avatarLevel,
											gearType,
											strengthLv + 1,
											quality)
									* prop.getDouble("ratio")
									/ GearManager
											.getPropertyValue(
													propValTable,
													prop.getInt("")));

							listenNode.setValue(costLabs[i],
									"+".concat(Integer.toString(val2)));
						}
					}
				}
				}

				int soul = countSellable(); 
				int costSoul = gm.getSoulCostAmount(strengthLv, gearTemp.getString("slot"),
						defaultSlot, rank);
				String infoText;
				if (soul > 99999){
					infoText = Integer.toString(soul / 10000).concat(Strings.get("STR_TEN_THOUSAND"))
						.concat(Integer.toString(costSoul));
				} else {
				infoText = Integer.toString(soul).concat("/")
						.concat(Integer.toString(costSoul));
				}

				TextLabel lab = (TextLabel) panel.findByName("");
				canAfford = true;
				if (soul < costSoul) {
					fundsShortfall = costSoul - soul;
					canAfford = false;
					lab.setColor(0xffff0000);
					updateEnhanceCost();
				} else {
					lab.setColor(0xff00ff00);
				}

				listenNode.setValue("", infoText);
				panel.findByName("").setVisible(
						!canAfford);
				panel.findByName("")
						.setVisible(!canAfford);
				if (!canAfford) {
					((TextLabel) panel
							.findByName(""))
							.setText(superMoney
									+ Strings.get("STR_SUPERMONEY"));
				}

				String statLabs[] = { "", "",
						"" };
				for (int i = 0; i < statLabs.length; i++) {
					int val = gm.getSoulSuccessRate(strengthLv, SOUL_OPTIONS[i],
							rank);
					String text = Integer.toString(SOUL_OPTIONS[i]).concat(
							Strings.get("")
									.concat(Integer.toString(val)))
							.concat("%")
							.concat(i == 2 ? Strings.get("") : "");
					listenNode.setValue(statLabs[i], text);
				}
			}
		} catch (Exception e) {e.printStackTrace();
		}
	}

	/**
	 * 显示当前职业的角色动画
	 * @param panel
	 * @param mode
	 * @param childName
	 */
	private static void showRoleModel(Widget panel, String mode, String childName) {
		AnimatedSprite sprite = (AnimatedSprite) panel.findByName(childName);
		if (sprite != null) {
			sprite.setVisible(true);
			String classType = LoginController.getInstance().getClassType();
			String animName = "".equals(mode) ? classType + ""
					: classType + "";
			sprite.setAnimationPath("role/".concat(animName) + ".anmt");
			AnimationModel model = sprite.getAnimation();
			if (model != null) {
				model.play(0, -1);
			}
		}
	}

	/**
	 * 刷新物品
	 * @param panel
	 * @param reset
	 */
	private void refreshItemList(Widget panel, boolean reset) {
		TextItem newItem = null;

		if (panel != null) {

			ViewNode listenNode = panel.getListener();
			if (listenNode == null) {
				listenNode = new ViewNode();
			}
			panel.setListener(listenNode);
			putForgeKeys(listenNode, 0);

			Vector items = collectFilteredItems();
			SelectionGroup list = (SelectionGroup) panel
					.findByName("");
			list.clear();

			selectedGear = null;

			String dataKey = GameUtils.getRequestKey("qianghua3");
			if (ResultCache.hasResult(dataKey)) {

				PaddedWidget gaps = (PaddedWidget) panel
						.findByName("");
				if (items.size() > 0) {
					gaps.refreshValue(true);
					for (int i = 0; i < items.size(); i++) {

						String itemId = (String) items.elementAt(i);
						String templateId = getItemCode(itemId);
						ViewNode entry = new ViewNode();
						EquipmentItem item = (EquipmentItem) itemsById
								.get(itemId);
						int strengthLv = item.getStrengthLevel();

						entry.setValue("", itemId);
						entry.setValue("itemId", templateId);

						entry.setValue("level", ("+".concat(Integer
								.toString(strengthLv))));
						entry.setInt("strengthLv", strengthLv);
						entry.setValue("itemGear", item);

						DataObject tmpl = item.getTemplate();
						entry.setValue("itemTemplate", tmpl);

						GearManager gearMgr = GearManager.getInstance();
						String icon = gearMgr.resolveIcon(tmpl);

						if (icon != null) {
							entry.setValue("icon", icon.concat(",").concat(
									"icon/item.tdpk"));
						}

						if (!reset) {

							if (itemId.equals(selectedItemId)) {

								newItem = (TextItem) list.addItem(entry);
								newItem.setListener(entry);

								applyRankFrame(item, newItem);
								entry.setValue("ListItem", newItem);
							} else {

								Widget picItem = list.addItem(entry);
								picItem.setListener(entry);
								applyRankFrame(item, picItem);
								entry.setValue("ListItem", picItem);
							}
						} else {

							Widget picItem = list.addItem(entry);
							picItem.setListener(entry);

							applyRankFrame(item, picItem);
							entry.setValue("ListItem", picItem);
						}
					}

					if (reset) {
						TextItem firstItem = (TextItem) list.getFirstItem();
						ViewNode itemView = firstItem.getListener();
						selectedGear = (EquipmentItem) itemView
								.getValue("itemGear");
						firstItem.select();

					} else if (newItem != null) {
						ViewNode itemView = newItem.getListener();
						selectedGear = (EquipmentItem) itemView
								.getValue("itemGear");
						newItem.select();
					}
				} else {
					// 无材料;
					panel.findByName("").setVisible(false);
					panel.findByName("").setVisible(false);
					
					TiledImage equip = (TiledImage) panel
							.findByName("qhico").findByName("icon");
					equip.setImagePath((String) null);
					listenNode.setValue("name", "");

					listenNode.setValue("", "");
					String[] valLabs = { "", "" };
					String[] incrLabs = { "adva0", "adva1" };
					String[] costLabs = { "adva2", "adva3" };
					for (int i = 0; i < valLabs.length; i++) {
						listenNode.setValue(valLabs[i], "");
						listenNode.setValue(incrLabs[i], "");
						listenNode.setValue(costLabs[i], "");
					}

					listenNode.setValue("", "");
					String[] statLabs = { "", "",
							"" };
					for (int i = 0; i < statLabs.length; i++) {
						listenNode.setValue(statLabs[i], "");
					}
					gaps.refreshValue(false);
				}
			} else {
				sendBagExpand(dataKey);
			}
		}
	}

}
