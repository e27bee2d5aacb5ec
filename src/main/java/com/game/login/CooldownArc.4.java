package com.game.login;

import android.os.Message;

import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.login.GameConstants;
import com.game.core.Strings;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.item.QualityEntry;
import com.game.message.GoodsRequest;
import com.game.message.ItemRequest;
import com.game.util.GameUtils;
import com.cyvetra.c.DataException;
import com.cyvetra.c.DataObject;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Option;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.SelectionGroup;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CooldownArc implements GameConstants, ActivityListener, PacketFilter, PacketListener, Invoker {
	private static final int REFINE_SLOT_COUNT = 8;

	private final byte kind;

	private Hashtable itemsById = new Hashtable();

	private int selectedIndex;

	private EquipmentItem selectedGear;
	private TextItem selectedListItem;
	
	private boolean autoBuy;
	private boolean isSpecial;

	private boolean guideActive2;
	private boolean dialogFinished;

	private boolean isOpen;
	private boolean showInitial;
	private boolean canAfford;

	private int superMoney;
	private int defaultSlot;

	private int autoBuyFlag;

	private int fundsShortfall;

	public int bagSize;

	public static final String[][] displayTags;

	private PaddedWidget[] bagSlots;
	private ContainerCell[] boxPanels;

	private int boxSlot;

	private String pendingId;
	private String lastMessage;

	private String selectedItemId;
	private String lastTemplateId;

	private String dropItemId;

	private String equippedId;

	public static boolean roleResetDone;

	public static int displayMode;

	private void initRefineView(Widget rootWidget, ViewNode viewNode) {
		if (rootWidget != null) {
			if (viewNode == null) {
				viewNode = new ViewNode();
			}
			rootWidget.setListener(viewNode);

			if (autoBuy) {
				autoBuyFlag = displayMode;
			} else {
				autoBuyFlag = 0;
			}

			String stoneIcon = GearManager.getInstance().resolveIcon(
					GearManager.getInstance().getItemTable().find("itemTemplate-6124"));
			if (stoneIcon != null) {
				viewNode.setValue("", stoneIcon.concat(",").concat("icon/item.tdpk"));
			}

			String luckIcon = GearManager.getInstance().resolveIcon(
					GearManager.getInstance().getItemTable().find("itemTemplate-170"));
			if (luckIcon != null) {
				viewNode.setValue("xlic", luckIcon.concat(",").concat("icon/item.tdpk"));
			}

			PaddedWidget checkBox = (PaddedWidget) rootWidget.findByName("");
			if (showInitial) {
				((PaddedWidget) rootWidget.findByName("")).setSelected(true);
			}
			checkBox.setSelected(true);

			defaultSlot = DEFAULT_SLOTS[0];
			applyAutoBuyState(rootWidget, !autoBuy);
		}
	}

	private static void setSlotsEnabled(Widget rootWidget, boolean flag) {
		rootWidget.findByName("").setVisible(!flag);
		rootWidget.findByName("").setVisible(flag);
		rootWidget.findByName("").setVisible(flag);
	}

	private void sendRefineRequest(String equipTag, boolean costMode) {
		try {
			if (equipTag != null) {
				pendingId = equipTag;

				Packet packet = null;

				if (costMode) {
					String serverId = (RiskSceneController.getInstance()).getServerId();

					DataObject params = new DataObject();
					params.put("itemId", equipTag);
					params.put("autobuy", costMode);
					params.put("bound", false);

					packet = GoodsRequest.buildRequest(serverId, "refine", params.toString());
				} else {
					String serverId = (RiskSceneController.getInstance()).getServerId();

					DataObject params = new DataObject();
					params.put("itemId", equipTag);

					packet = GoodsRequest.buildRequest(serverId, "refine", params.toString());
				}

				if (packet != null) {
					(ConnectionManager.getInstance()).sendPacket(packet);
					Strings.setBusy(true);
				}
			} 
		} catch (DataException e) {
			e.printStackTrace();
		} 
	}

	private boolean handleAction(Object action, Object[] args) {
		Widget rootWidget = ParkerGame.findScene("");
		if (rootWidget == null) {
			return false;
		}

		if (action.equals("equi")) {
			ViewNode viewNode = (ViewNode) args[0];
			PaddedWidget aspectWidget = (PaddedWidget) args[1];

			if (viewNode != null) {
				for (int k = 0; k < REFINE_SLOT_COUNT; k++) {
					if (bagSlots[k].isSelected()) {
						bagSlots[k].setSelected(false);
					}
				}
				aspectWidget.setSelected(true);

				EquipmentItem equipmentItem = (EquipmentItem) viewNode.getValue("equi");
				if (equipmentItem != null) {
					equippedId = equipmentItem.getTag();
					try {
						displayMode = 0;
						fillGearTooltip(equipmentItem, true, false, false, false, false);
					} catch (DataException e) {
						e.printStackTrace();
					} 
				} 
			} 
		} else if ("".equals(action)) {
			int levelWorth = GameUtils.calcLevelWorth(PlayerUnit.mainPlayer.getLevel());
			PlayerUnit.mainPlayer.setProperty("levelWorth", levelWorth);

			int wineWorth = PlayerUnit.mainPlayer.getInt2("wineWorth");
			int skillWorth = PlayerUnit.mainPlayer.getInt2("skillWorth");

			int combined = levelWorth + wineWorth + skillWorth;
			PlayerUnit.mainPlayer.setProperty("roleWorth", combined);

			int societyWorth = PlayerUnit.mainPlayer.getInt2("marriageWorth")
					+ PlayerUnit.mainPlayer.getInt2("familyBlessWorth");
			PlayerUnit.mainPlayer.setProperty("societyWorth", societyWorth);

			ParkerGame.showScreen("", PlayerUnit.mainPlayer);
		} else if ("crole".equals(action)) {
			rootWidget.removeFromParent();

			Widget tempWidget = ParkerGame.findScene("");
			Widget modalWidget = ParkerGame.findScene("");

			if (tempWidget != null) {
				tempWidget.removeFromParent();
			}

			if (modalWidget != null) {
				modalWidget.removeFromParent();
			}

			guideActive2 = false;
			roleResetDone = false;
		} else if ("marry".equals(action)) {
			MarriageManager.getInstance().showMarriageInfo();
		} else if ("".equals(action)) {
			rootWidget.removeFromParent();
			MarriageManager.getInstance().openGuideList();
		} else if (action.equals("")) {
			ViewNode viewNode = (ViewNode) args[0];
			if (viewNode != null) {
				int slotIndex = viewNode.getInt("index");
				selectedIndex = slotIndex;
				selectedIndex = slotIndex;

				for (int k = 0; k < 80; k++) {
					Widget rectWidget = boxPanels[k].findByName("rect");

					if (guideActive2 && boxSlot == k) {
					} else {
						rectWidget.setVisible(false);
					} 
				} 

				Widget rectWidget = boxPanels[slotIndex].findByName("rect");
				rectWidget.setVisible(true);

				if (slotIndex < bagSize) {
					BagItem bagItem = findItemByLevel(slotIndex + 1);
					if (bagItem != null) {
						dropItemId = bagItem.getTag();
						lastTemplateId = bagItem.getName();
						displayMode = 2;
						populateGearList(bagItem, true);
					} 
				} else {
					expandBag();
				} 
			} 
		} else if (action.equals("")) {
			try {
				String serverId = (RiskSceneController.getInstance()).getServerId();
				DataObject params = new DataObject();
				params.put("posType", "");

				Strings.setBusy(true);

				Packet packet = ItemRequest.buildRequest(serverId, "trimItems", params.toString());
				(ConnectionManager.getInstance()).sendPacket(packet);

				isOpen = true;
			} catch (DataException e) {
				e.printStackTrace();
			} 
		} else if (action.equals("")) {
			Message msg = new Message();
			Strings.getActivity().handler.sendMessage(msg);
		} else {
			return false;
		} 

		return true;
	}

	private BagItem findItemByLevel(int level) {
		if (itemsById != null) {
			Enumeration e = itemsById.keys();
			while (e.hasMoreElements()) {
				String itemId = (String) e.nextElement();
				BagItem bagItem = (BagItem) itemsById.get(itemId);
				if (bagItem != null) {
					int itemLevel = bagItem.getSlotIndex();
					if (itemLevel == level) {
						return bagItem;
					} 
				} 
			} 
		} 

		return null;
	}

	public static void applyNewName(DataObject info) {
		try {
			if (false) {
				throw (DataException) null;
			}
			String newName = info.getString("newName");

			PlayerUnit.mainPlayer.setProperty("name", (Object) newName);
			PlayerUnit.mainPlayer.setName(newName);

			RiskSceneController.autoSave = false;
			GameUtils.refreshBagView(true, true, -1);

			Strings.showMessage(Strings.getString("STR_CHANGE_NAME_INFO4"));
		} catch (DataException e) {
			e.printStackTrace();
		} 
	}

	private void updateGearDetails(Widget itemWidget, ViewNode itemNode) {
		try {
			ViewNode viewNode = (ViewNode) itemWidget.getListener();
			if (viewNode != null) {
				viewNode.setValue("icon", itemNode.getString("icon"));

				EquipmentItem equipmentItem = (EquipmentItem) itemNode.getValue("itemGear");
				Widget widget2 = itemWidget.findByName("xlico");
				applyItemFrame(equipmentItem, widget2);

				selectedGear = equipmentItem;

				isSpecial = false;
				if (equipmentItem.isBound()) {
					isSpecial = true;
				} 

				String templateId = itemNode.getString("");
				if (!templateId.equals(selectedItemId)) {
					viewNode.setValue("", "");
				} 

				selectedItemId = templateId;
				selectedListItem = (Option) itemNode.getValue("ListItem");
				lastMessage = selectedItemId;

				viewNode.setValue("", equipmentItem.getName());

				int qualityLevel = equipmentItem.getCurrentQuality();
				GameUtils.setWidgetText(itemWidget, "", GameUtils.getQualityText(qualityLevel));

				DataObject templateObj = (DataObject) itemNode.getValue("itemTemplate");
				int levelReq = templateObj.getInt("level");

				GearManager manager = GearManager.getInstance();
				if (templateObj != null) {
					DataObject gearTemplate = templateObj.getSubEntity("gearTemplate");
					DataObject propNames = (manager.getConfigTable()).lookup("Property", "Property");

					if (gearTemplate != null) {
						int gearType = gearTemplate.getInt("gearType");

						QualityEntry[] qualityProps = equipmentItem.getQualityProps();
						if (qualityProps != null) {
							DataObject gearValues = (manager.getConfigTable()).lookup("GearValue", "GearValue");
							DataObject propValues = (manager.getConfigTable()).lookup("PropValue", "PropValue");

							int propCount = qualityProps.length;
							StringBuffer stringBuffer = new StringBuffer();

							for (int k = 0; k < propCount; k++) {
								int propId = qualityProps[k].getId();
								int propValue = qualityProps[k].getValue();

								String gearValue = GearManager.getPropertyValueText(propNames, propId);
								String propValueText = "".concat(Integer.toString(propValue));

								int calcPropValue = GearManager.calcGearPower(gearValues, propValues, levelReq,
										gearType, propId);

								if (propValue == calcPropValue) {
									String string4 = GameUtils.formatLabel("", gearValue.concat(propValueText));
									String string5 = GameUtils.formatLabel("", Strings.getString(""));

									GameUtils.appendLabel(string4.concat(string5), stringBuffer);
								} else {
									String string4 = GameUtils.formatLabel("", gearValue.concat(propValueText));
									String string5 = GameUtils.formatLabel("",
											"(".concat(Integer.toString(calcPropValue)).concat(")"));

									GameUtils.appendLabel(string4.concat(string5), stringBuffer);
								} 
							} 

							// remaining unopened property slots for this quality
							int totalPropSlots = slotCounts[equipmentItem.getCurrentQuality() - 2];
							for (int n = 0; n < totalPropSlots - propCount; n++) {
								String lockTxt = GameUtils.formatLabel("", Strings.getString(""));
								GameUtils.appendLabel(lockTxt, stringBuffer);
							} 

							viewNode.setValue("", stringBuffer.toString());
						} 
					} 

					int gearScore = equipmentItem.getGearValue();
					viewNode.setValue("oldtt", Strings.getString("").concat(Integer.toString(gearScore)));

					int playerStones = countLockedItems();
					int requiredStones = manager.getGearCostAmount(qualityLevel, levelReq);

					String tempStr = "";

					if (playerStones > 99999) {
						int inWan = playerStones / 10000;

						String intToStr = Integer.toString(inWan);
						String wanStr = Strings.getString("STR_TEN_THOUSAND");
						intToStr = intToStr.concat(wanStr);

						intToStr = intToStr.concat("/");
						intToStr = intToStr.concat(Integer.toString(requiredStones));
						tempStr = intToStr;
					} else {
						String counterStr = Integer.toString(playerStones);
						counterStr = counterStr.concat("/");
						counterStr = counterStr.concat(Integer.toString(requiredStones));
						tempStr = counterStr;
					} 

					TextLabel exchangeText = (TextLabel) itemWidget.findByName("");

					canAfford = true;
					if (playerStones < requiredStones) {
						fundsShortfall = requiredStones - playerStones;
						canAfford = false;
						exchangeText.setColor(-65536);
						updateEnhanceCost();
					} else {
						exchangeText.setColor(-16711936);
					} 

					itemWidget.findByName("").setVisible(!canAfford);
					itemWidget.findByName("").setVisible(!canAfford);

					if (!canAfford) {
						((TextLabel) itemWidget.findByName("")).setText(
								String.valueOf(superMoney).concat(Strings.getString("STR_SUPERMONEY")));
					} 

					viewNode.setValue("", tempStr);
				} 
			} else {
				selectedItemId = null;
				lastMessage = null;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	private void populateItemList(Widget containerWidget, boolean attrList) {
		if (containerWidget != null) {
			ViewNode viewNode = (ViewNode) containerWidget.getListener();
			if (viewNode == null) {
				viewNode = new ViewNode();
			} 

			containerWidget.setListener(viewNode);
			populateItemView(viewNode, 2);

			Vector refineIds = filterUpgradeable();

			SelectionGroup listWidgetg = (SelectionGroup) containerWidget.findByName("");
			listWidgetg.clearChildren();

			selectedGear = null;

			PaddedWidget paddedWidget = (PaddedWidget) containerWidget.findByName("");

			if (refineIds.size() > 0) {
				paddedWidget.refreshValue(true);
				TextItem textItem2 = null;

				for (int k = 0; k < refineIds.size(); k++) {
					ViewNode viewNode2 = new ViewNode();

					String currentId = (String) refineIds.elementAt(k);
					EquipmentItem currentItem = (EquipmentItem) itemsById.get(currentId);

					viewNode2.setValue("", currentId);
					viewNode2.setValue("itemGear", currentItem);

					DataObject templateObj = currentItem.getTemplate();
					viewNode2.setValue("itemTemplate", templateObj);

					String iconPath = GearManager.getInstance().resolveIcon(templateObj);
					if (iconPath != null) {
						iconPath = iconPath.concat(",").concat("icon/item.tdpk");
						viewNode2.setValue("icon", iconPath);
					} 

					if (!attrList) {
						if (currentId.equals(selectedItemId)) {
							textItem2 = (TextItem) listWidgetg.addChild(viewNode2);
							textItem2.setListener(viewNode2);

							applyItemFrame(currentItem, textItem2);
							viewNode2.setValue("ListItem", textItem2);
						} else {
							Widget widget = listWidgetg.addChild(viewNode2);
							widget.setListener(viewNode2);

							applyItemFrame(currentItem, widget);
							viewNode2.setValue("ListItem", widget);
						} 
					} else {
						Widget widget = listWidgetg.addChild(viewNode2);
						widget.setListener(viewNode2);

						applyItemFrame(currentItem, widget);
						viewNode2.setValue("ListItem", widget);
					} 
				} 

				if (attrList) {
					dialogFinished = true;
					TextItem firstItem = (TextItem) listWidgetg.firstActiveChild();

					selectedGear = (EquipmentItem) firstItem.getListener().getValue("itemGear");
					firstItem.clearSelection();
					return;
				}
				if (textItem2 != null) {
					dialogFinished = true;
					selectedGear = (EquipmentItem) textItem2.getListener().getValue("itemGear");
					textItem2.clearSelection();
				} 
				return;
			}

			Widget widget = containerWidget.findByName("xwico");
			if (widget != null) {
				widget.findByName("icon").setVisible(false);
				widget.findByName("lock").setVisible(false);
				widget.findByName("rect").setVisible(false);
			} 

			viewNode.setValue("", "");

			FlowContainer flowWidget = (FlowContainer) containerWidget.findByName("");
			flowWidget.removeAll();

			paddedWidget.refreshValue(false);
		} 
	}
}
