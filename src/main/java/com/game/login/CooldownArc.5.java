package com.game.login;

import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.item.PlainItem;
import com.game.item.QualityEntry;
import com.game.message.ItemRequest;
import com.game.message.ResultCache;
import com.game.util.GameUtils;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.data.DataException;
import com.cyvetra.data.DataObject;
import com.cyvetra.data.JsonArray;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.CellBase;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.EditField;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.ListCell;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import java.util.Hashtable;
import java.util.Iterator;

public final class CooldownArc implements PacketHandler, ActivityListener, PacketFilter, PacketListener, Invoker {
    public static final String[][] displayTags;
    private EquipmentItem selectedGear;
    private CellBase selectedListItem;
    private boolean canAfford;
    private int fundsShortfall;
    private String selectedItemId;
    private int filterIndex;
    private int refineStep;
    private String lastMessage;
    private int actionMode;
    private boolean isSpecial;
    private String currentName;
    private int selectedIndex;
    private int superMoney;
    private ViewNode itemAttributes;
    private Hashtable gearCache;
    private ContainerCell selectedCell;
    private Hashtable itemsById = new Hashtable<>();
    private boolean superMoneyOnC;

    private boolean handleRefineEvent(Object event, Object[] args) {
        Layer layer = (Layer) ParkerGame.findWidget("");
        boolean result;
        if (layer == null) {
            result = false;
        } else if ("".equals(event)) {
            actionMode = 2;
            ViewNode rootNode = layer.getRootNode();
            if (layer != null) {
                int level = PlayerUnit.mainPlayer.getLevel();
                Widget widget1 = layer.findByName("");
                Widget widget2 = layer.findByName("");
                if (level < 43) {
                    Widget xwico = layer.findByName("xwico");
                    if (xwico != null) {
                        xwico.findByName("icon").setVisible(false);
                        xwico.findByName("lock").setVisible(false);
                        xwico.findByName("rect").setVisible(false);
                    }
                    if (widget1 != null) {
                        widget1.setVisible(true);
                    }
                    if (widget2 != null) {
                        widget2.setVisible(true);
                    }
                } else {
                    if (widget1 != null) {
                        widget1.setVisible(false);
                    }
                    if (widget2 != null) {
                        widget2.setVisible(false);
                    }
                    layer.setRootNode(rootNode == null ? new ViewNode() : rootNode);
                    if (superMoneyOnC) {
                        ((PaddedWidget) layer.findByName("")).setSelected(true);
                    }
                    filterIndex = 0;
                    populateItemList(layer, true);
                }
            }
            result = true;
        } else if (PlayerUnit.mainPlayer.getLevel() < 43 && actionMode == 2) {
            result = true;
        } else if ("".equals(event)) {
            prevFilter();
            populateItemList(layer, true);
            result = true;
        } else if ("".equals(event)) {
            nextFilter();
            populateItemList(layer, true);
            result = true;
        } else if ("xwit".equals(event)) {
            ViewNode node = (ViewNode) args[0];
            itemAttributes = node;
            ResultCache.resetPendingCount();
            ViewNode node1 = layer.getRootNode();
            if (node1 != null) {
                try {
                    if (false) {
                        throw (DataException) null;
                    }
                    node1.setValue("icon", node.getString("icon"));
                    EquipmentItem gear = (EquipmentItem) node.getValue("itemGear");
                    selectedGear = gear;
                    isSpecial = false;
                    if (gear.isBound()) {
                        isSpecial = true;
                    }
                    selectedItemId = node.getString("");
                    node1.setValue("", gear.getName());
                    DataObject data = (DataObject) node.getValue("itemTemplate");
                    GearManager gearManager = GearManager.getInstance();
                    DataObject gearTemplate = data.getObject("gearTemplate");
                    if (gearTemplate != null && gearTemplate.getInt("rank") >= 3) {
                        String slot = gearTemplate.getString("slot");

                        for (int i = 1; i <= 4; ++i) {
                            String runestoneId = gearManager.getRunestoneLevelValue(slot, i);
                            if (!GameUtils.isEmpty(runestoneId)) {
                                String itemId = GearManager.getUnboundGoodsId(runestoneId);
                                if (!ResultCache.hasResult(itemId)) {
                                    sendBagExpand(itemId);
                                }
                            }
                        }
                    }
                    if (ResultCache.getPendingCount() > 0) {
                        Strings.showLoading(true);
                    }
                } catch (DataException ex) {
                    ex.printStackTrace();
                }
            }
            // The list is only built once no goods lookups are pending.
            if (ResultCache.getPendingCount() == 0) {
                try {
                    populateGearList(layer, node);
                } catch (DataException ex) {
                    ex.printStackTrace();
                }
            }
            result = true;
        } else if ("".equals(event)) {
            showItemDetail(((ViewNode) args[0]).getString("itemId"));
            result = true;
        } else if ("".equals(event)) {
            ViewNode node = (ViewNode) args[0];
            int index = node.getInt("index");
            selectedCell = (ContainerCell) node.getValue("ListItem");
            selectedIndex = index;
            boolean parseBoolean = Boolean.parseBoolean(node.getString(""));
            boolean parseBoolean1 = Boolean.parseBoolean(node.getString("isme"));
            int value = node.getInt("");
            String string = node.getString("text");
            if (!parseBoolean) {
                if (selectedItemId != null) {
                    sendReinforceRequest(selectedItemId, superMoneyOnC, index);
                }
            } else if (superMoneyOnC) {
                if (parseBoolean1) {
                    sendReinforceRequest(selectedItemId, superMoneyOnC, index);
                } else {
                    GameUtils.showNotice();
                }
            } else {
                String message = Strings.get("");
                message = message.concat(GameUtils.formatText("", Integer.toString(value) + Strings.get("STR_SUPERMONEY")));
                message = message.concat(Strings.get("STR_DIRECT_MK"));
                Strings.showDialog(string.concat(Strings.get("STR_NO_ENOUGG")), message, new String[]{
                    Strings.get("STR_SUPERMONEY_MK"), Strings.get("STR_CANCEL")
                }, new String[]{
                    "", "calmk"
                });
            }
            result = true;
        } else if ("xwinf".equals(event)) {
            ViewNode node = (ViewNode) args[0];
            if (node != null) {
                Scene scene = ParkerGame.loadGroup("", null);
                StringBuffer buffer = new StringBuffer();
                String text = node.getString("text");
                String rsna = node.getString("rsna");
                String shortValue = node.getString("").substring(2);
                String firstValue = node.getString("");
                String secondValue = node.getString("");
                int count = node.getInt("count");
                GameUtils.setLabel(scene, "", rsna);
                GameUtils.appendText(Strings.get("") + shortValue, buffer);
                GameUtils.appendText(GameUtils.formatText("", Strings.get("") + 35), buffer);
                buffer.append("");
                GameUtils.appendText(Strings.get(""), buffer);
                GameUtils.appendText(GameUtils.formatText("", firstValue), buffer);
                buffer.append("");
                GameUtils.appendText(Strings.get(""), buffer);
                GameUtils.appendText(GameUtils.formatText("", secondValue), buffer);
                buffer.append("");
                buffer.append(Strings.get(""));
                buffer.append(GameUtils.formatText("", text + ""));
                if (Boolean.parseBoolean(node.getString(""))) {
                    buffer.append(GameUtils.formatText("", Integer.toString(count)));
                } else {
                    buffer.append(GameUtils.formatText("", Integer.toString(count)));
                }
                ((TextItem) scene.findByName("xwinf")).setText(buffer.toString());
                ParkerGame.releaseGroup(scene);
            }
            result = true;
        } else if ("".equals(event)) {
            refreshEquipDetail();
            result = true;
        } else if ("".equals(event)) {
            if (canAfford) {
                sendReinforceRequest(selectedItemId, true, selectedIndex);
            } else {
                GameUtils.showNotice();
            }
            result = true;
        } else if ("calmk".equals(event)) {
            result = true;
        } else if ("".equals(event)) {
            superMoneyOnC = ((PaddedWidget) layer.findByName("")).isSelected();
            result = true;
        } else if ("".equals(event)) {
            if (selectedGear != null) {
                try {
                    fillGearTooltip(selectedGear, false, false, false, false, false);
                } catch (DataException ex) {
                    ex.printStackTrace();
                }
            }
            result = true;
        } else if ("slsto".equals(event)) {
            if (actionMode == 0) {
                showItemDetail("");
            } else if (actionMode == 1) {
                showItemDetail("");
            }
            result = true;
        } else if ("".equals(event)) {
            GameUtils.showConfirm(Strings.get(""), "");
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    private void loadSlots(DataObject data) {
        Iterator iterator = data.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            int slotIndex = data.getObject(key).getInt("slotIndex");
            ((BagItem) itemsById.get(key)).setSlotIndex(slotIndex);
        }
    }

    private void populateGearList(Widget widget, ViewNode node) throws DataException {
        ViewNode rootNode = widget.getRootNode();
        int superMoneyNow = PlayerUnit.mainPlayer.getSuperMoney();
        if (rootNode != null) {
            EquipmentItem gear = (EquipmentItem) node.getValue("itemGear");
            selectedGear = gear;
            Widget xwico = widget.findByName("xwico");
            if (xwico != null) {
                xwico.findByName("icon").setVisible(true);
                xwico.findByName("lock").setVisible(true);
                xwico.findByName("rect").setVisible(true);
            }
            applyGearTooltip(gear, widget.findByName("xwico"));
            isSpecial = false;
            if (gear.isBound()) {
                isSpecial = true;
            }
            selectedListItem = (ListCell) node.getValue("ListItem");
            GameUtils.setLabel(widget, "", GameUtils.toIconId(gear.getCurrentQuality()));
            selectedItemId = node.getString("");
            DataObject data = (DataObject) node.getValue("itemTemplate");
            GearManager gearManager = GearManager.getInstance();
            DataObject gearTemplate = data.getObject("gearTemplate");
            DataObject propertyTable = gearManager.getConfigTable().getTable("Property", "Property");
            if (gearTemplate != null && gearTemplate.getInt("rank") >= 3) {
                String slot = gearTemplate.getString("slot");
                FlowContainer container = (FlowContainer) widget.findByName("");
                container.setText();

                for (int i = 1; i <= 4; ++i) {
                    String runestoneId = gearManager.getRunestoneLevelValue(slot, i);
                    if (!GameUtils.isEmpty(runestoneId)) {
                        String icon = GearManager.getItemIcon(runestoneId);
                        String itemId = GearManager.getUnboundGoodsId(runestoneId);
                        String itemName = GearManager.getItemName(runestoneId);
                        int currentLevel = gear.getRunestoneLevel(i);
                        if (ResultCache.hasResult(itemId)) {
                            DataObject goods = ResultCache.getResult(itemId).getObject("goods");
                            String goodsName = goods.getString("name");
                            int needCount = GearManager.getLevelUpItemNum(runestoneId, currentLevel);

                            String itemTemplateId = goods.getString("itemTemplateId");
                            int ownedCount = countItemsById(itemTemplateId);
                            int finalValue = goods.getArray("price").getObject(0).getInt("finalValue");
                            boolean shortage;
                            int shortageCost;
                            if (ownedCount < needCount) {
                                shortage = true;
                                shortageCost = (needCount - ownedCount) * finalValue;
                            } else {
                                shortage = false;
                                shortageCost = 0;
                            }
                            String desc = GearManager.getPropertyDesc(propertyTable, gearManager.getRunestone(runestoneId));

                            int valueNow = GearManager.getPropertyListNum(runestoneId, currentLevel);
                            int nextLevel = currentLevel + 1;
                            if (nextLevel > 35) {
                                nextLevel = 35;
                            }

                            int valueNext = GearManager.getPropertyListNum(runestoneId, nextLevel);

                            ViewNode entryNode = new ViewNode();
                            ContainerCell cell = (ContainerCell) container.addChild(entryNode);
                            canAfford = false;
                            entryNode.setBoolean("", shortage);
                            if (superMoneyNow >= shortageCost) {
                                entryNode.setBoolean("isme", true);
                                canAfford = true;
                            } else {
                                entryNode.setBoolean("isme", false);
                            }
                            entryNode.setValue("ListItem", cell);
                            entryNode.setInt("", shortageCost);
                            entryNode.setValue("itemId", itemTemplateId);
                            entryNode.setValue("rsna", itemName);
                            entryNode.setValue("icon", icon);
                            entryNode.setInt("index", i);
                            entryNode.setValue("", "" + currentLevel);
                            entryNode.setValue("", desc.concat("+").concat(Integer.toString(valueNow)));
                            entryNode.setValue("", desc.concat("+").concat(Integer.toString(valueNext)));
                            if (currentLevel >= 35) {
                                entryNode.setValue("", Strings.get(""));
                                cell.findByName("").setVisible(false);
                                cell.findByName("mult").setVisible(false);
                                cell.findByName("").setVisible(false);
                                cell.findByName("").setVisible(false);
                                cell.findByName("").setVisible(false);
                                cell.findByName("count").setVisible(false);
                            } else {
                                entryNode.setValue("", Strings.get(""));
                                entryNode.setValue("text", goodsName);
                                entryNode.setInt("count", needCount);
                                GameUtils.setColor(cell, "", shortageCost > 0 ? -65536 : -16711936);
                                if (shortage) {
                                    entryNode.setInt("", shortageCost);
                                    if (shortageCost > superMoneyNow) {
                                        GameUtils.setColor(cell, "", -65536);
                                    }
                                } else {
                                    GameUtils.setColor(cell, "", -16711936);
                                    cell.findByName("").setVisible(false);
                                    cell.findByName("").setVisible(false);
                                }
                            }
                        }
                    }
                }
                return;
            }
        } else {
            selectedItemId = null;
            lastMessage = null;
        }
    }

    private boolean handleNameEvent(Object event, Object[] args) {
        Widget nameWidget = ParkerGame.findWidget("cname");
        Widget genderWidget = ParkerGame.findWidget("cgender");
        boolean result;
        if (nameWidget == null && genderWidget == null) {
            result = false;
        } else if ("newname".equals(event)) {
            currentName = (String) args[0];
            result = true;
        } else if ("chname".equals(event)) {
            if (GameUtils.isEmpty(currentName)) {
                Strings.showMessage(Strings.get("STR_CHANGE_NAME_INFO0"));
            } else {
                Strings.showDialog(Strings.get("STR_NOTICE"), String.format(Strings.get("STR_CHANGE_NAME_INFO1"), currentName), new String[]{
                    Strings.get("STR_OK"), Strings.get("STR_CANCEL")
                }, new String[]{
                    "okname", "cancel"
                });
            }
            result = true;
        } else if ("okname".equals(event)) {
            String serverId = RiskSceneController.getInstance().getServerId();
            try {
                String name = currentName;
                DataObject data = new DataObject();
                data.put("newName", name);
                Packet packet = ItemRequest.buildRequest(serverId, "upAvatarName", data.toString());
                ConnectionManager.getInstance().sendPacket(packet);
            } catch (DataException ex) {
                ex.printStackTrace();
            }
            result = true;
        } else if ("oldname".equals(event)) {
            String name = (String) args[0];
            if (name != null) {
                EditField field = (EditField) nameWidget.findByName("newname");
                if (field != null) {
                    field.setText(name);
                    currentName = name;
                }
            }
            result = true;
        } else if ("chgender".equals(event)) {
            String title = Strings.get("STR_NOTICE");
            String info = Strings.get("STR_CHANGE_NAME_INFO2");
            Object[] formatArgs = new Object[1];
            String gender = PlayerUnit.mainPlayer.getGender();
            String[] options = Strings.get("STR_CHANGE_NAME_INFO3").split(";");
            String genderText;
            if (gender != null) {
                if ("male".equals(gender)) {
                    genderText = options[1];
                } else if ("female".equals(gender)) {
                    genderText = options[0];
                } else {
                    genderText = "";
                }
            } else {
                genderText = "";
            }
            formatArgs[0] = genderText;
            Strings.showDialog(title, String.format(info, formatArgs), new String[]{
                Strings.get("STR_OK"), Strings.get("STR_CANCEL")
            }, new String[]{
                "okgender", "cancel"
            });
            result = true;
        } else if ("okgender".equals(event)) {
            String serverId = RiskSceneController.getInstance().getServerId();
            String newGender = "".equals(PlayerUnit.mainPlayer.getGender()) ? "female" : "male";
            try {
                DataObject data = new DataObject();
                data.put("gender", newGender);
                Packet packet = ItemRequest.buildRequest(serverId, "changeGender", data.toString());
                ConnectionManager.getInstance().sendPacket(packet);
            } catch (DataException ex) {
                ex.printStackTrace();
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    private void cacheItem(DataObject data) {
        if (gearCache == null) {
            gearCache = new Hashtable<>();
        }
        try {
            String key = data.getString("");
            String itemId = data.getString("itemId");
            BagItem item = "gear".equals(GearManager.getInstance().getSkillSpellTable().find(itemId).getString("type"))
                    ? new EquipmentItem(data, key)
                    : new PlainItem(data, key);
            if (gearCache.get(key) == null) {
                gearCache.put(key, item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void refreshUpgrade(DataObject data) throws DataException {
        Widget widget = ParkerGame.findWidget("");
        if (widget != null) {
            ViewNode node = widget.getRootNode();
            if (node == null) {
                node = new ViewNode();
            }
            refineStep = 1;
            if (selectedGear != null) {
                int currentQuality = selectedGear.getCurrentQuality();
                String itemId = selectedGear.getItemId();
                GearManager gearManager = GearManager.getInstance();
                DataObject itemData = gearManager.getSkillSpellTable().find(itemId);
                int level = itemData.getInt("level");
                int gearType = itemData.getObject("gearTemplate").getInt("gearType");
                JsonArray newQualityProps = data.getArray("new_quality_prop");
                if (newQualityProps != null) {
                    DataObject gearValueTable = gearManager.getConfigTable().getTable("GearValue", "GearValue");
                    DataObject propValueTable = gearManager.getConfigTable().getTable("PropValue", "PropValue");
                    DataObject propertyTable = gearManager.getConfigTable().getTable("Property", "Property");
                    int count = newQualityProps.length();
                    QualityEntry[] entries = new QualityEntry[count];
                    StringBuffer buffer = new StringBuffer();

                    for (int i = 0; i < count; ++i) {
                        DataObject entryData = newQualityProps.getObject(i);
                        int entryId = entryData.getInt("");
                        int entryValue = entryData.getInt("value");
                        int entryWorth = entryData.getInt("worth");
                        entries[i] = new QualityEntry(entryId, entryWorth, entryValue);
                        String propName = GearManager.getValueOf(propertyTable, entryId);
                        String valueText = "".concat(Integer.toString(entryValue));
                        int expectedValue = GearManager.getPropertyValue(gearValueTable, propValueTable, level, gearType, entryId);
                        if (entryValue == expectedValue) {
                            GameUtils.appendText(GameUtils.formatText("", propName.concat(valueText)).concat(GameUtils.formatText("", Strings.get(""))), buffer);
                        } else {
                            GameUtils.appendText(GameUtils.formatText("", propName.concat(valueText)).concat(GameUtils.formatText("", "(" + expectedValue + ")")), buffer);
                        }
                    }
                    int newScore = gearManager.calcCombinedScore(entries, itemData, LoginController.getInstance().getClassType());
                    int maxLines = qualityLineCounts[selectedGear.getCurrentQuality() - 2];
                    // Pad the attribute list up to the line count of this quality.
                    for (int i = 0; i < maxLines - count; ++i) {
                        GameUtils.appendText(GameUtils.formatText("", Strings.get("")), buffer);
                    }
                    node.setValue("", buffer.toString());
                    double estimated = selectedGear.getEstimatedValue();
                    double score = selectedGear.getScore();
                    node.setValue("oldtt", Strings.get("").concat(Integer.toString((int) estimated)));
                    node.setValue("newtt", Strings.get("").concat(Integer.toString((int) Math.floor((estimated + newScore - score) / 50.0D))));
                }
                int countValue = countLockedItems();
                int needed = gearManager.getGearCostAmount(currentQuality, level);

                String countText;
                if (countValue > 99999) {
                    countText = Integer.toString(countValue / 10000) + Strings.get("STR_TEN_THOUSAND") + Integer.toString(needed);
                } else {
                    countText = Integer.toString(countValue) + "/" + Integer.toString(needed);
                }
                TextLabel label = (TextLabel) widget.findByName("");
                canAfford = true;
                if (countValue < needed) {
                    fundsShortfall = needed - countValue;
                    canAfford = false;
                    label.setColor(-65536);
                    requestShortfallPrice();
                } else {
                    label.setColor(-16711936);
                }
                node.setValue("", countText);
                widget.findByName("").setVisible(!canAfford);
                widget.findByName("").setVisible(!canAfford);
                if (!canAfford) {
                    ((TextLabel) widget.findByName("")).setText(Integer.toString(superMoney) + Strings.get("STR_SUPERMONEY"));
                }
                setSlotsEnabled(widget, true);
            }
            Strings.showToast(Strings.get(""), 2000);
        }
    }

    public static boolean isListed(String itemId) {
        boolean found = false;
        int length = specialItemIds.length;
        for (int i = 0; i < length; ++i) {
            if (itemId.equals(specialItemIds[i])) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static void refreshStats() {
        Widget widget = ParkerGame.findWidget("");
        if (widget != null) {
            int bound = PlayerUnit.mainPlayer.getBoundMoney();
            int token = PlayerUnit.mainPlayer.getToken();
            int superMoneyValue = PlayerUnit.mainPlayer.getSuperMoney();
            if (bound >= 0) {
                setVersionDisplay(bound, widget);
            }
            if (token >= 0) {
                GameUtils.setLabel(widget, "", Integer.toString(token));
            }
            if (superMoneyValue > 0) {
                GameUtils.setLabel(widget, "", Integer.toString(superMoneyValue));
            }
        }
    }

    public static void resetState() {
        if (PlayerUnit.mainPlayer != null) {
            PlayerUnit.mainPlayer.loadRunestone();
        }
    }
}
