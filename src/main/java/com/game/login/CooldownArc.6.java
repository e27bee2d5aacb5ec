package com.game.login;

import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.data.DataRegistry;
import com.game.message.GoodsRequest;
import com.game.message.ItemRequest;
import com.game.message.ResultCache;
import com.game.core.request.RoleRequest;
import com.game.util.GameUtils;
import com.cyvetra.data.DataException;
import com.cyvetra.data.DataObject;
import com.cyvetra.util.AppLog;
import com.cyvetra.engine.core.SceneManager;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.view.EngineConstants;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.ProgressBar;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.TiledImage;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.net.Packet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// 背包与装备管理
public final class CooldownArc implements PacketHandler, ActivityListener, PacketFilter, PacketListener,
		Invoker {
	public static int pendingExpand;
	public static boolean initialized;
	public static boolean wineGuideActive;
	private TextItem selectedListItem;
	private int fundsShortfall;
	private int autoBuyFlag;
	private int actionMode;
	public int bagSize;
	public boolean hasSelectedItem;
	public String displayName;
	public int loadCount;
	private int boxSlot;
	private int superMoney;
	private String dropItemId;
	private String description;
	private PaddedWidget[] bagSlots;
	private Hashtable gearCache;
	private boolean guideActive2;
	private String guideItemId;
	private Hashtable items = new Hashtable();
	private ContainerCell[] boxPanels;
	private boolean[] equippedSlots;

	private static void purchaseItem(String itemId) {
		if (itemId != null) {
			try {
				String serverId = RiskSceneController.getInstance().getServerId();
				DataObject params = new DataObject();
				params.put("itemId", itemId);
				params.put("amount", 1);
				params.put("target", serverId);
				params.put("shopId", "shopTemplate-8");
				Packet packet = ItemRequest.createShopRequest("purchase", params.toString());
				ConnectionManager.getInstance().sendPacket(packet);
			} catch (DataException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void clearSelectedIfMatch(String itemId) {
		if (itemId.equals(this.displayName)) {
			this.displayName = null;
			this.hasSelectedItem = false;
			Widget plui = SceneManager.findScene("plui");
			if (plui != null)
				plui.close();
		}
	}

	private void removeItem(String itemId) {
		clearSelectedIfMatch(itemId);
		BagItem item = (BagItem) items.get(itemId);
		if (item == null) {
			if (this.gearCache != null)
				if ((BagItem) this.gearCache.get(itemId) == null) {
					Widget obox = SceneManager.findScene("obox");
					if (obox != null) {
						FlowContainer container = (FlowContainer) obox.findChild("tqlt");
						if (container != null) {
							ContainerCell cell = (ContainerCell) container.getSelected();
							ViewNode node = cell.getNode();
							if (node != null)
								container.removeNode(node);
						}
					}
				}
		} else if (item.getSlot() > 0) {
			boolean wasFlagged = isItemFlagged(itemId);
			items.remove(itemId);
			if (this.guideActive2 && itemId.equals(this.guideItemId))
				if (this.boxPanels[this.boxSlot] != null) {
					this.boxPanels[this.boxSlot].findChild("rect").setVisible(false);
					this.guideActive2 = false;
					this.guideItemId = null;
				}
			int slot = item.getSlot();
			setSlotIcon(item, slot - 1, null);
			this.equippedSlots[slot - 1] = false;
			if (wasFlagged) {
				String usable = findUsableName();
				if (usable == null)
					SpellBar.getInstance().sendAllEquips();
				else
					SpellBar.getInstance().setItemIcons(usable);
			}
		}
	}

	private void useItem(String itemId) {
		try {
			if (itemId != null) {
				String serverId = RiskSceneController.getInstance().getServerId();
				BagItem item = (BagItem) this.items.get(itemId);
				if (item != null) {
					DataObject params = item.getData();
					if (params != null) {
						int level = params.getInt("avatarLevel");
						if (PlayerUnit.current.getLevel() < level)
							Strings.showToast(Strings.get("STR_JBBGW"), 2000);
						else {
							String templateId = params.getString("itemId");
							String type = params.getString("type");
							String operation = params.getString("operationType");
							if ("tmp".equals(type))
								openTmpBox(itemId);
							else {
								Packet request;
								if ("box".equals(type))
									request = ItemRequest.createUseRequest(serverId, serverId, itemId);
								else if ("vehicleshape".equals(type))
									request = ItemRequest.createUseRequest(serverId, DataRegistry.getInstance()
											.getMountId(), itemId);
								else {
									if ("rune".equals(type) || "runestone".equals(type)) {
										openForge(2, false);
										return;
									}
									if ("xianjiu".equals(operation)) {
										RiskSceneController.getInstance().openWine(false, false);
										return;
									}
									if ("xianhua".equals(operation)) {
										FriendManager.getInstance().openFriendPanel(0);
										return;
									}
									if ("zuoqiduanzaodan".equals(operation)) {
										RiskSceneController.getInstance();
										RiskSceneController.showVipHint(3);
										return;
									}
									if ("zuoqitujian".equals(operation)) {
										RiskSceneController.getInstance();
										RiskSceneController.showVipHint(5);
										return;
									}
									if ("chuanyinling".equals(operation)) {
										Navigator.getInstance().openBugleDialog();
										return;
									}
									if ("prop".equals(type)) {
										if ("zuoqishengjiefu".equals(operation)) {
											RiskSceneController.getInstance();
											RiskSceneController.showVipHint(2);
											return;
										}
										if ("zuoqizhiling".equals(operation)) {
											RiskSceneController.getInstance();
											RiskSceneController.showVipHint(5);
											return;
										}
										if ("qianghuashi".equals(operation)) {
											openForge(0, false);
											return;
										}
										if ("zuoqizizhidan".equals(operation)) {
											RiskSceneController.getInstance();
											RiskSceneController.showVipHint(4);
											return;
										}
										if ("xilianshi".equals(operation)) {
											openForge(1, false);
											return;
										}
										if ("itemTemplate-43089".equals(templateId)) {
											Widget cgender = SceneManager.findScene("cgender");
											if (cgender == null)
												cgender = SceneManager.showScreen("cgender", null);
											String anim = "male";
											if ("male".equals(PlayerUnit.current.getGender())) {
												anim = "female";
												Widget male = cgender.findChild("male");
												if (male != null)
													male.setVisible(false);
											} else {
												Widget female = cgender.findChild("female");
												if (female != null)
													female.setVisible(false);
											}
											playRoleAnimation(cgender, anim, "anmt");
											return;
										}
										if ("itemTemplate-43090".equals(templateId)) {
											String data = "{}";
											Packet packet = ItemRequest.createCommand(serverId, "getAvatarOldName", data);
											ConnectionManager.getInstance().sendPacket(packet);
											return;
										}
										request = ItemRequest.createUseRequest(serverId, serverId, itemId);
									} else
										request = ItemRequest.createUseRequest(serverId, serverId, itemId);
								}
								ConnectionManager.getInstance().sendPacket(request);
							}
						}
					}
				}
			}
		} catch (DataException ex) {
			ex.printStackTrace();
		}
	}

	private EquipmentItem findGearItem(String position) {
		if ((this.items == null) || (position == null))
			return null;
		Enumeration keys = this.items.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			BagItem item = (BagItem) this.items.get(key);
			String positionType = item.getLocation();
			if (item != null) {
				int itemType = item.getSlot();
				if ((itemType == 0) && ("gear".equals(positionType))
						&& (position.equals(item.getPart())))
					return (EquipmentItem) item;
			}
		}
		return null;
	}

	public static void refreshCurrencyUi() {
		Widget jsui = SceneManager.findScene("jsui");
		if (jsui != null) {
			GameUtils.setText(jsui, "bdyb",
					Integer.toString(PlayerUnit.current.getBoundGold()));
			GameUtils.setText(jsui, "yb",
					Integer.toString(PlayerUnit.current.getGold()));
		}
	}

	private boolean isItemFlagged(String itemId) {
		BagItem item = (BagItem) this.items.get(itemId);
		if (item != null)
			return item.isFlagged();
		return false;
	}

	private void refreshEquipPanel() {
		String serverId = PlayerUnit.current.getId();
		String data = "{}";
		Packet packet = RoleRequest.createCommand(serverId, "getWorthInfo", data);
		ConnectionManager.getInstance().sendPacket(packet);
		try {
			if (false) {
				throw (DataException) null;
			}
			int atk = GearManager.getInstance().getPropertyScore(
					PlayerUnit.current.getEquipment());
			int rate = GearManager.getInstance().getPropertyScoreDelta(
					PlayerUnit.current.getEquipment());
			PlayerUnit.current.setAttribute("atk", atk);
			PlayerUnit.current.setAttribute("dfs", rate);
		} catch (DataException ex) {
			AppLog.logException(this, ex);
			ex.printStackTrace();
		}
		PlayerUnit.current.setAttribute("tclas", (Object) GameUtils.getClassLabel(LoginController.getInstance()
						.getClassType(), true));
		Layer panel = SceneManager.loadScreen("jsui", null);
		MarriageManager.getInstance().bindPanel(panel);
		PlayerUnit.current.fillPanel(panel, true);
		SceneManager.releaseScreen(panel);
		playRoleLayerAnim(panel, PlayerUnit.current.getGender(), "rlant");
		if (this.bagSlots == null)
			this.bagSlots = new PaddedWidget[8];
		for (int index = 0; index < 8; ++index) {
			this.bagSlots[index] = (PaddedWidget) panel.findChild(EQUIP_SLOTS[index]);
			TiledImage icon = (TiledImage) this.bagSlots[index]
					.findChild("icon");
			ViewNode node = new ViewNode();
			node.attach(this.bagSlots[index], true);
			this.bagSlots[index].setNode(node);
			if (icon != null) {
				Widget lock = this.bagSlots[index].findChild("lock");
				EquipmentItem item = findGearItem(EQUIP_SLOTS[index]);
				if (item != null) {
					icon.setPackPath("icon/item.tdpk");
					icon.setImageName(getItemIconPath(EQUIP_SLOTS[index], this.bagSlots[index]));
					node.put("equi", item);
					bindGearSlot(item, this.bagSlots[index]);
				} else {
					icon.setPackPath(EngineConstants.UI_ICON_PACK);
					icon.setImageName("ui_itemicon_".concat(EQUIP_SLOTS[index]));
					if (lock != null)
						lock.setVisible(false);
				}
			}
		}
		Strings.setupTabs(panel, "inner", new String[] { "equi", "raui" }, "rolt");
		if (wineGuideActive)
			setLabelText(panel.findChild("guide0"), Strings.get("STR_TO_WINE_UI"));
		refreshLayer(panel);
	}

	// 显示宝箱面板
	private void openTmpBox(String description) {
		if (description != null) {
			this.description = description;
			if (!this.hasSelectedItem) {
				if (this.gearCache != null) {
					Layer obox = SceneManager.showScreen("obox", null);
					if (obox != null) {
						FlowContainer container = (FlowContainer) obox
								.findChild("tqlt");
						if (container != null) {
							Enumeration keys = this.gearCache.keys();
							while (keys.hasMoreElements()) {
								String key = (String) keys.nextElement();
								BagItem item = (BagItem) this.gearCache
										.get(key);
								if (item != null) {
									String itemBoxId = item.getBoxId();
									if (description.equals(itemBoxId)) {
										ViewNode node = new ViewNode();
										int stack = item.getCount();
										String itemId = item.getItemId();
										String iconId = GearManager.getInstance().resolveIcon(item.getData());
										node.put("stack", stack);
										node.put("itemId", itemId);
										if (iconId != null)
											node.put("icon", iconId + ","
													+ "icon"
													+ "/" + "item" + ".tdpk");
										node.put("stack", stack);
										node.put("bagItem", item);
										ContainerCell cell = (ContainerCell) container
												.addNode(node);
										cell.setNode(node);
										if (cell != null)
											bindTmpItem(item, cell);
									}
								}
							}
						}
					}
				}
			} else
				takeAllFromTmp();
		}
	}

	private void expandBag() {
		try {
			int page = (this.bagSize - 30) / 5 + 1;
			String addBagId = "AddBagMax" + page;
			String formulaId = GameUtils.getConfig(addBagId);
			if (formulaId != null)
				if (ResultCache.hasCost(formulaId)) {
					GameUtils.showCostConfirm(GameUtils.getConfigName(addBagId),
							ResultCache.getCost(formulaId),
							Strings.get("STR_ADD_BAG_MAX"));
				} else {
					pendingExpand = 1;
					sendBagExpand(formulaId);
				}
		} catch (DataException ex) {
			ex.printStackTrace();
		}
	}

	private static void sendBagExpand(String itemId) {
		if (itemId != null) {
			try {
				ResultCache.incrementPendingCount();
				Packet packet = GoodsRequest.requestOneGoods(RiskSceneController
						.getInstance().getServerId(), itemId,
						RiskSceneController.getInstance().getServerId());
				ConnectionManager.getInstance().sendPacket(packet);
			} catch (DataException ex) {
				ex.printStackTrace();
			}
		}
	}

	private int countItemsById(String itemId) {
		Enumeration items = this.items.elements();
		int total = 0;
		while (items.hasMoreElements()) {
			BagItem item = (BagItem) items.nextElement();
			if ((itemId.equals(item.getItemId())))
				total += item.getCount();
		}
		return total;
	}

	private void dropSelectedItem() {
		try {
			if (this.dropItemId != null) {
				String serverId = RiskSceneController.getInstance().getServerId();
				String itemId = this.dropItemId;
				DataObject params = new DataObject();
				params.put("itemId", itemId);
				Strings.showLoading(true);
				Packet packet = ItemRequest.createCommand(serverId, "dropItem", params.toString());
				ConnectionManager.getInstance().sendPacket(packet);
			}
		} catch (DataException ex) {
			ex.printStackTrace();
		}
	}

	private void refreshPlusUi() {
		if ((this.hasSelectedItem) && (this.displayName != null)) {
			try {
				String serverId = RiskSceneController.getInstance().getServerId();
				Packet packet = ItemRequest.createUseRequest(serverId, serverId,
						this.displayName);
				ConnectionManager.getInstance().sendPacket(packet);
				if ((this.hasSelectedItem) && (this.displayName != null)) {
					Widget plui = SceneManager.findScene("plui");
					if (plui == null)
						plui = SceneManager.loadScreen("plui", null);
					GameUtils.setText(plui, "max", new StringBuilder().append(this.loadCount).toString());
					int count = ((BagItem) this.items.get(this.displayName)).getCount();
					GameUtils.setText(plui, "count", new StringBuilder().append(count).toString());
					((ProgressBar) plui.findChild("gaug")).setProgress(count, this.loadCount);
					SceneManager.releaseScreen((Layer) plui);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void takeAllFromTmp() {
		if (this.description != null) {
			try {
				String serverId = RiskSceneController.getInstance().getServerId();
				String boxId = this.description;
				DataObject params = new DataObject();
				params.put("boxId", boxId);
				Packet packet = ItemRequest.createCommand(serverId, "getFromTMPAll", params.toString());
				ConnectionManager.getInstance().sendPacket(packet);
			} catch (DataException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void updateEnhanceCost() {
		try {
			String formulaId = this.actionMode == 0 ? "qianghua3"
					: "xilian";
			formulaId = GameUtils.getConfig(formulaId);
			if (ResultCache.hasCost(formulaId)) {
				int cost = ResultCache.getCost(formulaId);
				this.superMoney = cost * this.fundsShortfall;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refreshEquipDetail() {
		Widget dzaui = SceneManager.findScene("dzaui");
		if (dzaui != null) {
			if (initialized) {
				Widget dzaui2 = SceneManager.findScene("dzaui");
				if (dzaui2 != null) {
					initialized = false;
					Widget guide = dzaui2.findChild("guid0");
					if (guide != null)
						guide.setVisible(false);
				}
			}
			if (this.selectedListItem != null) {
				ViewNode node = this.selectedListItem.getNode();
				if (node != null) {
					String gearId = node
							.getString("itemGId");
					if (gearId != null) {
						EquipmentItem gear = (EquipmentItem) this.items
								.get(gearId);
						int level = gear.getStrengthLevel();
						node.put("itemGId", gearId);
						node.put("level", "+"
										+ Integer.toString(level));
						node.put("strengthLv", level);
						node.put("itemGear", gear);
						fillGearDetail(gear, this.selectedListItem);
					}
				}
				this.selectedListItem.refresh();
			} else
				refreshItemList(dzaui, false);
		}
	}

	private void prevFilter() {
		this.autoBuyFlag -= 1;
		if (this.autoBuyFlag < 0)
			this.autoBuyFlag = 2;
	}

	private void nextFilter() {
		this.autoBuyFlag += 1;
		if (this.autoBuyFlag > 2)
			this.autoBuyFlag = 0;
	}

	private Vector collectFilteredItems() {
		String classType = LoginController.getInstance().getClassType();
		Vector result = new Vector();
		Enumeration keys = this.items.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			BagItem item = (BagItem) this.items.get(key);
			if ((item != null) && ((item instanceof EquipmentItem))) {
				int itemType = item.getSlot();
				switch (this.autoBuyFlag) {
				case 0:
					if ((itemType == 0) && (isListed(item.getPart())))
						result.add(key);
					break;
				case 1:
					if ((itemType == 0) && (!isListed(item.getPart())))
						result.add(key);
					break;
				case 2:
					if ((itemType > 0)
							&& ("bag".equals(item.getLocation()))
							&& (item.getItemId() != null)) {
						String className = item.getClassType();
						if (classType.equals(className)) {
							result.add(key);
						} else {
							if (GameUtils.isEmpty(className))
								result.add(key);
						}
					}
				}
			}
		}
		return result;
	}

	private int countSellable() {
		Enumeration keys = this.items.keys();
		int total = 0;
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			BagItem item = (BagItem) this.items.get(key);
			if (item != null)
				if (item.isSellable())
					total += item.getCount();
		}
		return total;
	}

	private int countLockedItems() {
		Enumeration keys = this.items.keys();
		int total = 0;
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			BagItem item = (BagItem) this.items.get(key);
			if (item != null)
				if (item.isLocked())
					total += item.getCount();
		}
		return total;
	}

	public final void setBagSize(int bagSize) {
		this.bagSize = bagSize;
	}

	public final void applyNameList(BagItem item) {
		showItemDetail(item, false, false, false, false, true);
	}

	public final void showItemWithDiscard(BagItem item, boolean usable) {
		showItemDetail(item, usable, false, false, false, false);
	}

	public final void showItemDetail(BagItem item, boolean usable, boolean showZshiButton, boolean compact, boolean showHint, boolean showAuction) {
		if (item != null) {
			DataObject params = item.getData();
			if (params != null)
				try {
					String itemType = params.getString("type");
					if ("gear".equals(itemType))
						fillGearTooltip((EquipmentItem) item, usable,
								showZshiButton, compact, showHint, showAuction);
					else {
						Widget panel = SceneManager.loadGroup(
								compact ? "fjsz" : "itmsg2", null);
						StringBuffer desc = new StringBuffer();
						StringBuffer nameLine = new StringBuffer();
						String itemName = item.getName();
						String descText = params.getString("description");
						String action = params.getString("action");
						String opType = params.getString("operationType");
						int quality = item.getQuality();
						String itemId = params.getString("itemId");
						boolean usableFlag = true;
						if ("prop".equals(itemType)) {
							if ((GameUtils.isEmpty(opType))
									&& (GameUtils.isEmpty(action)))
								if ((!"itemTemplate-43089"
										.equals(itemId))
										&& (!"itemTemplate-43090"
												.equals(itemId)))
									usableFlag = false;
						}
						if (!GameUtils.isEmpty(opType))
							usableFlag = true;
						int avatarLevel = params.getInt("avatarLevel");
						String useDesc = item.getUseDesc();
						nameLine.append(GameUtils.colorName(itemName,
								quality));
						desc.append(Strings.get("STR_PROP")).append("<br/>");
						if (!GameUtils.isEmpty(useDesc))
							desc.append("<sp ct=\"green\">").append(Strings.get("STR_USE"))
									.append(useDesc).append("</sp>")
									.append("<br/>");
						if (!GameUtils.isEmpty(descText))
							desc.append("<sp ct=\"orange\">")
									.append(Strings.get("STR_PROP_DESC"))
									.append(descText).append("</sp>")
									.append("<br/>");
						desc.append(Strings.get("STR_USE_LEVEL"))
								.append(GameUtils.compareFormat(avatarLevel,
												PlayerUnit.current
														.getLevel(),
												"<sp ct=\"white\">%s</sp>",
												"<sp ct=\"red\">%s</sp>"))
								.append("<br/>");
						int price = params.getInt("price");
						if (price > 0) {
							desc.append(Strings.get("STR_MDJG"));
							desc.append(GameUtils.formatPrice(price, true));
							desc.append("<br/>");
						} else
							GameUtils.appendLine(GameUtils
									.format(
											"<sp ct=\"red\">%s</sp>",
											Strings.get("STR_BKMD")),
									desc);
						if (item.isBound())
							GameUtils.setText(panel, "sale",
									Strings.get("STR_BNJY"));
						else {
							GearManager.getInstance();
							if (GearManager.isLargeIcon(params)) {
								GameUtils.setText(panel, "sale",
										Strings.get("STR_CAN_NOT_MAIL"));
							}
						}
						if (compact) {
							if (showHint)
								((TextLabel) panel.findChild("tjfjbt").findChild("btna"))
										.setText(Strings.get("STR_YCFJ"));
						} else {
							Widget using = panel.findChild("syon");
							using.setVisible((usable) && (usableFlag));
							Widget selling = panel.findChild("csou");
							selling.setVisible(false);
							Widget unlock = panel.findChild("zshi");
							unlock.setVisible(showZshiButton);
							Widget discard = panel.findChild("discard");
							discard.setVisible(usable);
							Widget useAll = panel.findChild("plsy");
							if ((usableFlag) && (item.getCount() > 1) && (("kepiliangshiyong".equals(opType)) || ("box"
											.equals(itemType))))
								useAll.setVisible(usable);
							else
								useAll.setVisible(false);
						}
						if (showAuction) {
							Widget auction = panel.findChild("auct");
							auction.setVisible(true);
						}
						ReflowText info = (ReflowText) panel
								.findChild("desc");
						info.setText(desc.toString());
						ReflowText name = (ReflowText) panel.findChild("name");
						name.setText(nameLine.toString());
						SceneManager.releaseActor(panel);
						if ((this.guideActive2)
								&& (this.dropItemId.equals(this.guideItemId))) {
							Widget syon = panel.findChild("syon");
							if (syon != null) {
								setLabelText(syon.findChild("guide0"), Strings.get("STR_OPEN_WINE_GIFT"));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
}
