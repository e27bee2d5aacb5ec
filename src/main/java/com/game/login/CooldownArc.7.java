package com.game.login;

import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.item.PlainItem;
import com.game.item.QualityEntry;
import com.game.message.ResultCache;
import com.game.util.GameUtils;
import com.cyvetra.data.DataException;
import com.cyvetra.data.DataObject;
import com.cyvetra.data.JsonArray;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.GameCore;
import com.cyvetra.engine.data.TemplateCatalog;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;
import com.cyvetra.text.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public final class CooldownArc implements PacketHandler, ActivityListener, PacketFilter, PacketListener, Invoker {

   public static final String[][] tabNames;
   public int bagSize;
   private int selectedIndex;
   private int boxSlot;
   private int actionMode;
   private boolean autoBuy;
   private ArrayList candidates;
   private Hashtable gearCache;
   private ViewNode itemAttributes;
   private Hashtable itemsById = new Hashtable();
   private TextItem selectedListItem;
   private String lastTemplateId;
   private boolean dialogFinished;
   private int confirmState;
   private boolean canAfford;
   private int costBase;
   private ContainerCell panelSlot;
   private boolean deferUpdates;
   private boolean isOpen;

   private final byte kind;

   public static int pendingExpand;
   public static int guideStage;
   public static boolean roleResetDone;
   public static boolean sellEnabled;
   private boolean bagGuideActive;
   private String guideItemId;

   @Override
   public final void onPacket(Packet packet) {
      try {
         boolean ssmFlag = true;
         int costTotal = 0;
         String cmd = packet.getCommand();
         int code = packet.getCode();
         String unlockHint = null;

         if (MapScene.mapInstance != null && code < 0) {
            DataObject payload = packet.getData();
            String errMsg = GearManager.getInstance().getErrorMessage(-code, payload);
            errMsg = StringUtils.wrap(errMsg, "sp",
               new String[]{"ct", "red"});
            RiskSceneController.getInstance().addMessage(errMsg);
            unlockHint = errMsg;
         }

         if ("itemUpdate".equals(cmd)) {
            if (code == 0) {
               DataObject payload = packet.getData();
               DataObject itemData;

               if (payload != null) {
                  itemData = payload.getObject("data");
                  if (itemData != null && "quest".equals(itemData.getString("positionType"))) {
                     return;
                  }
               }

               boolean handled = false;
               if (GameCore.findWidget("toau") != null) {
                  String itemId = payload.getString("itemId");
                  if (itemId != null && itemId.equals(AuctionScreen.getInstance().getAuctionItemId())) {
                     itemData = payload.getObject("data");
                     if (itemData != null) {
                        if (itemData.has("positionType")) {
                           if ("auction".equals(itemData.getString("positionType"))) {
                              itemsById.remove(itemId);
                              handled = true;
                           }
                        } else if (itemData.has("stack")) {
                           int addCount = itemData.getInt("stack");
                           if (addCount > 0) {
                              BagItem found = (BagItem) itemsById.get(itemId);
                              if (found != null) {
                                 found.setStack(addCount);
                                 handled = true;
                              }
                           }
                        }
                     }
                  }
               }

               if (!handled) {
                  itemData = payload.getObject("data");
                  if (itemData != null) {
                     String itemId2 = payload.getString("itemId");
                     String posType = itemData.getString("positionType");

                     if (posType != null) {
                        int slotIndex = itemData.getInt("slotIndex");
                        int stack = itemData.getInt("stack");
                        String tmplId = itemData.getString("itemId");

                        if (GameUtils.isEmpty(tmplId) && itemsById.containsKey(itemId2)) {
                           tmplId = ((BagItem) itemsById.get(itemId2)).getTemplateId();
                        }

                        TemplateCatalog catalog = GearManager.getInstance().getTemplateCatalog();
                        if (catalog != null) {
                           DataObject tmpl = catalog.getTemplate(tmplId);
                           if (tmpl != null) {
                              String tmplName = tmpl.getString("name");

                              if (itemsById.containsKey(itemId2)) {
                                 if (!GameUtils.isEmpty(tmplName)) {
                                    int stackMax = tmpl.getInt("stackMax");
                                    int oldStack = ((BagItem) itemsById.get(itemId2)).getStack();
                                    int quality = ((BagItem) itemsById.get(itemId2)).getQuality();
                                    if (stackMax > 1 && stack - oldStack > 0 && !isOpen) {
                                       StringBuffer sb = new StringBuffer();
                                       String colored = GameUtils.colorByQuality(tmplName, quality);
                                       sb.append(StringUtils.wrap(Strings.get("STR_GET_ITEM_"), "sp",
                                          new String[]{"ct", "white"}))
                                          .append(colored)
                                          .append(StringUtils.wrap("]x" + (stack - oldStack), "sp",
                                          new String[]{"ct", "white"}));
                                       RiskSceneController.getInstance().addMessage(sb.toString());
                                    }
                                 }

                                 BagItem item = (BagItem) itemsById.get(itemId2);
                                 int oldSlot = item.getSlotIndex();
                                 if (oldSlot == 0 && slotIndex > 0) {
                                    setEquipSlot(itemId2, false);
                                 }
                                 item.setStack(stack);
                                 item.setSlotIndex(slotIndex);

                                 if (posType != null) {
                                    item.setPositionType(posType);
                                    if (posType.equals("gear")) {
                                       setEquipSlot(itemId2, true);
                                       oldSlot--;
                                       setSlotIcon(item, oldSlot, null);
                                       item.setSlotIndex(0);
                                       if (candidates != null && candidates.size() != 0) {
                                          candidates.remove(0);
                                          if (candidates.size() != 0) {
                                             refreshEquipGuide(false);

                                          }
                                       }
                                    } else if (posType.equals("bag")) {
                                       String bagItemId = item.getTemplateId();
                                       DataObject tmp = GearManager.getInstance().getTemplateCatalog().getTemplate(bagItemId);
                                       setSlotIcon(item, slotIndex - 1,
                                          GearManager.getInstance().getIconName(tmp));

                                       GearManager.getInstance();
                                       if (GearManager.isStackable(tmp)) {
                                          setSlotText(slotIndex - 1, stack);
                                       }
                                    }
                                 }
                              } else {
                                 // itemId not in tracked items — new item arrived
                                 String type = tmpl.getString("type");
                                 int quality = 0;
                                 DataObject dataObj = payload.getObject("data");
                                 BagItem newItem = null;
                                 if (dataObj != null) {
                                    String positionInner = dataObj.getString("position");
                                    if (type.equals("gear")) {
                                       newItem = new EquipmentItem(dataObj, itemId2);
                                       if (positionInner != null && positionInner.startsWith("GameItem")) {
                                          DataObject gt = newItem.getData().getObject("gearTemplate");
                                          newItem.setSlot(gt.getString("slot"));
                                       }
                                       putItem(newItem, itemId2);
                                       onItemsChanged();
                                       refreshEquipGuide(true);
                                       quality = ((EquipmentItem) newItem).getGearQuality();
                                    } else {
                                       newItem = new PlainItem(dataObj, itemId2);
                                       if (positionInner != null && positionInner.startsWith("GameItem")) {
                                          newItem.setSlot("");
                                       }
                                       putItem(newItem, itemId2);
                                       onItemsChanged();
                                       quality = newItem.getQuality();

                                       if (guideStage <= 0 && "itemTemplate-43223".equals(tmplId)) {
                                          Widget bbzy = GameCore.openWidget("bbzy", null);
                                          if (bbzy != null) {
                                             Widget tip = bbzy.findChild("guide0");
                                             setLabelText(tip, Strings.get("STR_OPEN_BAG"));
                                          }
                                          bagGuideActive = true;
                                          selectedIndex = slotIndex - 1;
                                          boxSlot = slotIndex - 1;
                                          guideItemId = itemId2;
                                          TaskManager.getInstance().setAutoRun(false);
                                       }
                                    }
                                 }
                                 Layer bagUi = (Layer) GameCore.findWidget("jsui");
                                 if (bagUi != null) {
                                    DataObject tmp = GearManager.getInstance().getTemplateCatalog().getTemplate(tmplId);
                                    setSlotIcon(newItem, slotIndex - 1,
                                       GearManager.getInstance().getIconName(tmp));

                                    GearManager.getInstance();
                                    if (GearManager.isStackable(tmp)) {
                                       setSlotText(slotIndex - 1, stack);
                                    }
                                 }
                                 if (!GameUtils.isEmpty(tmplName)) {
                                    int stackMax = tmpl.getInt("stackMax");
                                    String amountLabel = stackMax > 1 ? "x" + stack : "";
                                    StringBuffer sb = new StringBuffer();
                                    String colored = GameUtils.colorByQuality(tmplName, quality);
                                    sb.append(StringUtils.wrap(Strings.get("STR_GET_ITEM_"), "sp",
                                       new String[]{"ct", "white"}))
                                       .append(colored)
                                       .append(StringUtils.wrap("]" + amountLabel, "sp",
                                       new String[]{"ct", "white"}));
                                    RiskSceneController.getInstance().addMessage(sb.toString());
                                 }
                              }

                              if (guideStage == 0 && !sellEnabled && !roleResetDone) {
                                 String opType = tmpl.getString("operationType");
                                 if ("xianjiu".equals(opType) && !roleResetDone) {
                                    Widget xjzy = GameCore.openWidget("xjzy", null);
                                    if (xjzy != null) {
                                       Widget tip = xjzy.findChild("guide0");
                                       setLabelText(tip, Strings.get("STR_OPEN_WINE"));
                                       roleResetDone = true;
                                       sellEnabled = true;
                                       TaskManager.getInstance().setAutoRun(false);
                                    }
                                 }
                              }
                           }
                        }
                     } else if (itemsById.containsKey(itemId2)) {
                        if (itemData.getArray("basePropertyAdd") != null) {
                           int level = itemData.getInt("strengthLevel");
                           EquipmentItem equip = (EquipmentItem) itemsById.get(itemId2);
                           if (equip != null) {
                              if (level > equip.getStrengthLevel()) {
                                 RiskSceneController.getInstance().handleShelfEvent("reinforce");
                              } else {
                                 RiskSceneController.getInstance().sendChat(Strings.get("STR_QHSB"),
                                    "red");
                              }
                              equip.setStrengthLevel(level);
                              refreshEquipDetail();
                           }
                        } else {
                           JsonArray qualityArray = itemData.getArray("qualityProp");
                           if (qualityArray != null) {
                              EquipmentItem equip = (EquipmentItem) itemsById.get(itemId2);
                              int qualityCount = qualityArray.size();
                              QualityEntry[] qualities = new QualityEntry[qualityCount];
                              for (; costTotal < qualityCount; costTotal++) {
                                 DataObject q = qualityArray.getObject(costTotal);
                                 int qId = q.getInt("id");
                                 int qValue = q.getInt("value");
                                 int qWorth = q.getInt("worth");
                                 qualities[costTotal] = new QualityEntry(qId, qWorth, qValue);
                              }
                              equip.setQualityProps(qualities);
                              RiskSceneController.getInstance().handleShelfEvent("reinforce");
                           } else if (itemData.has("bound")) {
                              boolean bound = itemData.getBoolean("bound");
                              if (bound) {
                                 ((BagItem) itemsById.get(itemId2)).setBound(bound);
                                 switch (actionMode) {
                                    case 0:
                                       refreshEquipDetail();
                                       break;
                                    case 1: {
                                       Widget upgradePanel = GameCore.findWidget("dzaui");
                                       if (upgradePanel != null) {
                                          if (selectedListItem != null) {
                                             ViewNode viewNode = selectedListItem.getViewNode();
                                             if (viewNode != null) {
                                                String gId = viewNode.getString("itemGId");
                                                if (gId != null) {
                                                   EquipmentItem equip = (EquipmentItem)
                                                      itemsById.get(gId);
                                                   viewNode.put("itemGear", equip);
                                                   applyRankFrame(equip, selectedListItem);
                                                }
                                                dialogFinished = true;
                                                selectedListItem.refresh();
                                                refreshRefinePanel(upgradePanel, true);
                                             }
                                          } else {
                                             refreshForgeList(upgradePanel, false, true);
                                          }
                                       }
                                       break;
                                    }
                                    case 2: {
                                       if (deferUpdates) {
                                          applyRunestoneLevels(itemId2, itemData);
                                          break;
                                       }
                                       int itemLevel = 0;
                                       try {
                                          if (itemId2 != null) {
                                             itemLevel = itemData.getInt("runestoneLevel" + costBase);
                                             EquipmentItem equip = (EquipmentItem) itemsById.get(itemId2);
                                             if (equip != null) {
                                                equip.setRunestoneLevel(costBase, itemLevel);
                                             }
                                          }
                                       } catch (Exception ex) {
                                          ex.printStackTrace();
                                       }
                                       Widget panel = GameCore.findWidget("dzaui");
                                       if (panel != null) {
                                          if (selectedListItem != null) {
                                             try {
                                                if (selectedListItem.getViewNode() != null) {
                                                   GearManager gearMgr = GearManager.getInstance();
                                                   int myMoney = PlayerUnit.mainPlayer.getGold();
                                                   EquipmentItem equip = (EquipmentItem) itemsById.get(itemId2);
                                                   if (equip != null) {
                                                      DataObject tpl = gearMgr.getConfigTable().lookup(
                                                         "Property", "Property");
                                                      String propKey = gearMgr.getRunestoneProperty(equip.getGearTemplateId(),
                                                         costBase);
                                                      if (!GameUtils.isEmpty(propKey)) {
                                                         String syKey = GearManager.getGoodsId(propKey);
                                                         if (ResultCache.contains(syKey)) {
                                                            DataObject syData = ResultCache
                                                               .get(syKey);
                                                            DataObject goodsData = syData
                                                               .getObject("goods");
                                                            int needCount = GearManager.getRequiredCount(
                                                               propKey, itemLevel);
                                                            int haveCount = countItemsById(
                                                               goodsData.getString("itemTemplateId"));
                                                            int unitPrice = goodsData.getArray(
                                                               "price").getObject(0)
                                                               .getInt("finalValue");
                                                            int deficit;
                                                            if (haveCount < needCount) {
                                                               deficit = needCount - haveCount;
                                                               costTotal = deficit * unitPrice;
                                                            } else {
                                                               ssmFlag = false;
                                                            }
                                                            String propName = GearManager.getPropertyName(tpl,
                                                               gearMgr.getPropertyId(propKey));
                                                            int curValue = GearManager.getPropertyValue(
                                                               propKey, itemLevel);
                                                            int nextLevel = itemLevel + 1;
                                                            nextLevel = nextLevel > 35
                                                               ? 35 : nextLevel;
                                                            int nextValue = GearManager.getPropertyValue(
                                                               propKey, nextLevel);
                                                            if (panelSlot != null) {
                                                               ViewNode view = panelSlot
                                                                  .getViewNode();
                                                               if (view != null) {
                                                                  canAfford = false;
                                                                  view.putFlag("ssm", ssmFlag);
                                                                  if (myMoney >= costTotal) {
                                                                     view.putFlag("isme", true);
                                                                     canAfford = true;
                                                                  } else {
                                                                     view.putFlag("isme", false);
                                                                  }
                                                                  view.put("nsmc", costTotal);
                                                                  view.put("xwlv", "Lv"
                                                                     + itemLevel);
                                                                  view.put("xwsx", propName
                                                                     .concat("+").concat(
                                                                     Integer.toString(
                                                                        curValue)));
                                                                  view.put("xwnsx", propName
                                                                     .concat("+").concat(
                                                                     Integer.toString(
                                                                        nextValue)));
                                                                  if (itemLevel >= 35) {
                                                                     view.put("xwxq",
                                                                        Strings.get(
                                                                           "STR_XWMJ"));
                                                                     panelSlot.findChild("mkbt")
                                                                        .setVisible(false);
                                                                     panelSlot.findChild("mult")
                                                                        .setVisible(false);
                                                                     panelSlot.findChild("yblb")
                                                                        .setVisible(false);
                                                                     panelSlot.findChild("ybnum")
                                                                        .setVisible(false);
                                                                     panelSlot.findChild("xwbt")
                                                                        .setVisible(false);
                                                                     panelSlot.findChild("count")
                                                                        .setVisible(false);
                                                                  } else {
                                                                     view.put("xwxq",
                                                                        Strings.get(
                                                                           "STR_XWXQ"));
                                                                     view.put("count",
                                                                        needCount);
                                                                     int color = costTotal > 0
                                                                        ? 0xFFFF0000
                                                                        : 0xFF00FF00;
                                                                     GameUtils.setTextColor(panelSlot,
                                                                        "count", color);
                                                                     if (ssmFlag) {
                                                                        panelSlot.findChild("yblb")
                                                                           .setVisible(true);
                                                                        panelSlot
                                                                           .findChild("ybnum")
                                                                           .setVisible(true);
                                                                        view.put("ybnum",
                                                                           costTotal);
                                                                        if (costTotal
                                                                           > myMoney) {
                                                                           GameUtils.setTextColor(
                                                                              panelSlot,
                                                                              "ybnum",
                                                                              0xFFFF0000);
                                                                        }
                                                                     } else {
                                                                        GameUtils.setTextColor(
                                                                           panelSlot,
                                                                           "count",
                                                                           0xFF00FF00);
                                                                        panelSlot.findChild("yblb")
                                                                           .setVisible(false);
                                                                        panelSlot.findChild("ybnum")
                                                                           .setVisible(false);
                                                                     }
                                                                  }
                                                               }
                                                            }
                                                         }
                                                      }
                                                   }
                                                }
                                             } catch (Exception ex) {
                                                ex.printStackTrace();
                                             }
                                          } else {
                                             resetRunestonePanel(panel, false);
                                          }
                                          Strings.showToast(Strings.get("STR_MKCG"), 1000);
                                       }
                                       break;
                                    }
                                 }
                              } else if (deferUpdates) {
                                 applyRunestoneLevels(itemId2, itemData);
                              }
                           } else if (itemData.has("runestoneLevel1")) {
                              if (deferUpdates) {
                                 applyRunestoneLevels(itemId2, itemData);
                              }
                           }
                        }
                     }
                  }
               }
               Strings.setLoading(false);
               VehicleUiController.getInstance().refreshAll();
            }
         } else if (cmd.equals("itemCreated")) {
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  DataObject d = payload.getObject("data");
                  if (d != null) {
                     String owner = d.getString("owner");
                     if (owner != null && owner.equals(RiskSceneController.getInstance().getPlayerId())) {
                        String posType = d.getString("positionType");
                        if ("quest".equals(posType)) {
                           return;
                        }
                        String gId = d.getString("gId");
                        if (gId == null || findItem(gId) == null) {
                           if ("bag".equals(posType)) {
                              try {
                                 String gId2 = d.getString("gId");
                                 String tmplId = d.getString("itemId");
                                 int slotIndex = d.getInt("slotIndex");
                                 int stack = d.getInt("stack");
                                 GearManager gMgr = GearManager.getInstance();
                                 TemplateCatalog cL = gMgr.getTemplateCatalog();
                                 DataObject tmp2 = cL.getTemplate(tmplId);
                                 String type2 = tmp2.getString("type");
                                 BagItem newItem;
                                 if ("gear".equals(type2)) {
                                    EquipmentItem equipNew = new EquipmentItem(d, gId2);
                                    putItem(equipNew, gId2);
                                    onItemsChanged();
                                    newItem = equipNew;
                                 } else {
                                    PlainItem plainNew = new PlainItem(d, gId2);
                                    putItem(plainNew, gId2);
                                    onItemsChanged();
                                    newItem = plainNew;
                                 }
                                 Layer bagUi = (Layer) GameCore.findWidget("jsui");
                                 if (bagUi != null) {
                                    setSlotIcon(newItem, slotIndex - 1,
                                       GearManager.getInstance().getIconName(tmp2));

                                    GearManager.getInstance();
                                    if (GearManager.isStackable(tmp2)) {
                                       setSlotText(slotIndex - 1, stack);
                                    }
                                 }
                              } catch (Exception ex) {
                                 ex.printStackTrace();
                              }
                           } else if ("tmp".equals(posType)) {
                              addTempItem(d);
                           }
                        }
                     }
                  }
               }
               Strings.setLoading(false);
               VehicleUiController.getInstance().refreshAll();
            }
         } else if (cmd.equals("gotItem")) {
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  DataObject item = payload.getObject("item");
                  String avatarName = payload.getString("avatarName");
                  String avatarId = payload.getString("avatarId");
                  boolean isOtherPlayer = false;
                  if (PlayerUnit.mainPlayer != null
                     && !PlayerUnit.mainPlayer.getId().equals(avatarId)) {
                     isOtherPlayer = true;
                  }
                  if (isOtherPlayer && item != null) {
                     String itemName = item.getString("name");
                     avatarName = GameUtils.colorize(avatarName, "green");
                     itemName = GameUtils.colorize(itemName, "yellow");
                     String msg = String.format(Strings.get("STR_GETITEM_REMIND"),
                        avatarName, itemName);
                     RiskSceneController.getInstance().sendWhisper(msg);
                  }
               }
            }
         } else if (cmd.equals("itemDestroy")) {
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  removeItem(payload.getString("itemId"));
                  MarriageManager.getInstance().setChanged(true);
                  VehicleUiController.getInstance().refreshAll();
               }
            }
            Strings.setLoading(false);
         } else if (cmd.equals("useItem")) {
            if (code == 0) {
               refreshPlusUi();
               if ("itemTemplate-178".equals(lastTemplateId)) {
                  RiskSceneController.getInstance().sendChat(Strings.get("STR_TRANSFER_COUNT_ADD_TEN"), "green");
               }
            } else {
               DataObject payload = packet.getData();
               if (payload != null) {
                  clearSelectedIfMatch(payload.getString("itemId"));
               }
               GameUtils.showError(code, Strings.get("STR_NOTICE"));
            }
            Strings.setLoading(false);
         } else if (cmd.equals("unequip")) {
            GameUtils.showError(code, Strings.get("STR_NOTICE"));
            Strings.setLoading(false);
         } else if (cmd.equals("equip")) {
            if (code == 0) {
               resetState();
            } else {
               GameUtils.showError(code, Strings.get("STR_NOTICE"));
            }
            Strings.setLoading(false);
         } else if (cmd.equals("ItemInt")) {
            if (gearCache != null) {
               gearCache.clear();
            }
            if (code == 0) {
               JsonArray items = packet.getData().getArray("items");
               CooldownArc myInstance = CooldownArc.getInstance();
               if (myInstance.itemsById == null) {
                  myInstance.itemsById = new Hashtable();
               }
               myInstance.itemsById.clear();
               if (items != null) {
                  int m = items.size();
                  for (; costTotal < m; costTotal++) {
                     DataObject item = items.getObject(costTotal);
                     String pt = item.getString("positionType");
                     if (pt == null || !pt.equals("quest")) {
                        if ("tmp".equals(pt)) {
                           addTempItem(item);
                        } else if ("gear".equals(pt) || "bag".equals(pt)) {
                           String gId = item.getString("gId");
                           String itemId = item.getString("itemId");
                           TemplateCatalog cL = GearManager.getInstance().getTemplateCatalog();
                           DataObject tmp = cL.getTemplate(itemId);
                           if (tmp != null) {
                              String type = tmp.getString("type");
                              if ("gear".equals(type)) {
                                 putItem((BagItem) new EquipmentItem(item, gId), gId);
                              } else {
                                 putItem(new PlainItem(item, gId), gId);
                              }
                           } else {
                              AppLog.error("none of itemId==" + itemId);
                           }
                        }
                     }
                  }
                  resetState();
               }
            }
         } else if (cmd.equals("trimItems")) {
            isOpen = false;
            if (code == 0) {
               DataObject payload = packet.getData();
               DataObject changedItems = payload.getObject("changed_item");
               if (changedItems != null && changedItems.size() > 0) {
                  applyChangedItems(changedItems);

                  Layer bagUi = (Layer) GameCore.findWidget("jsui");
                  if (bagUi != null) {
                     refreshRunestoneSlots(bagUi);
                  }
               }
            }
            Strings.setLoading(false);
         } else if (cmd.equals("refine")) {
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  refreshUpgrade(payload);
               }
            }
            Strings.setLoading(false);
         } else if (cmd.equals("chooseQualityProp")) {
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  int choose = payload.getInt("choose");
                  confirmState = 2;
                  Widget tipPanel = GameCore.findWidget("dzaui");
                  if (tipPanel != null) {
                     ViewNode viewNode = tipPanel.getViewNode();
                     if (viewNode == null) {
                        viewNode = new ViewNode();
                     }
                     if (choose == 0) {
                        if (selectedListItem == null) {
                           refreshForgeList(tipPanel, false, false);
                        } else {
                           ViewNode itemData = selectedListItem.getViewNode();
                           if (itemData != null) {
                              String gId = itemData.getString("itemGId");
                              if (gId != null) {
                                 EquipmentItem equip = (EquipmentItem)
                                    itemsById.get(gId);
                                 itemData.put("itemGear", equip);
                              }
                              dialogFinished = true;
                              selectedListItem.refresh();
                              refreshRefinePanel(tipPanel, false);
                           }
                        }
                     } else {
                        refreshRefinePanel(tipPanel, false);
                     }
                     viewNode.put("newtx", "");
                     viewNode.put("newtt", Strings.get("STR_NEW_PROPERTY"));
                  }
                  Strings.setLoading(false);
               }
            }
         } else if (cmd.equals("getOneGoods")) {
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  String goodsId = payload.getString("goodsId");
                  if (goodsId != null) {
                     if (!ResultCache.contains(goodsId)) {
                        ResultCache.put(goodsId, payload);
                     }
                     VehicleUiController.getInstance().refreshGoodsList();
                     VehicleUiController.getInstance().refreshGoodsPrices();
                     VehicleUiController.getInstance().refreshGoodsTabs();
                     Widget upgradePanel = GameCore.findWidget("dzaui");
                     if (upgradePanel != null) {
                        try {
                           if (ResultCache.getPendingCount() == 0) {
                              AppLog.debug("444");
                              Strings.setLoading(false);
                              if (upgradePanel != null) {
                                 switch (actionMode) {
                                    case 0:
                                       refreshItemList(upgradePanel, !autoBuy ? true : costTotal != 0);
                                       AppLog.debug("555");
                                       break;
                                    case 1:
                                       refreshForgeList(upgradePanel, true, false);
                                       break;
                                    case 2:
                                       populateGearList(upgradePanel, itemAttributes);
                                       break;
                                 }
                              }
                           }
                        } catch (Exception ex) {
                           ex.printStackTrace();
                        }
                     }
                     switch (pendingExpand) {
                        case 1:
                           expandBag();
                           break;
                     }
                     pendingExpand = -1;
                  }
               }
            }
         } else if (cmd.equals("openBoxFinished")) {
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  String itemId = payload.getString("itemId");
                  if (itemId != null) {
                     CooldownArc bag = CooldownArc.getInstance();
                     bag.onBoxOpened(itemId);
                  }
               }
            }
         } else if (cmd.equals("getFromTMPAll")) {
            if (code != 0) {
               Strings.showMessage(unlockHint);
            } else {
               Widget obox = GameCore.findWidget("obox");
               if (obox != null) {
                  obox.dismiss();
               }
            }
         }
      } catch (DataException ex) {
         ex.printStackTrace();
      }
   }

}
