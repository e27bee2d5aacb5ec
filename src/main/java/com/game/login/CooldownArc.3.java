package com.game.login;

import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.message.GoodsRequest;
import com.game.message.ItemRequest;
import com.game.message.ResultCache;
import com.game.util.GameUtils;
import com.cyvetra.data.DataException;
import com.cyvetra.data.DataObject;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.SceneManager;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.ui.widget.ListContainer;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.ScrollPane;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.TextWidget;
import com.cyvetra.engine.widget.TiledImage;
import com.cyvetra.engine.ui.widget.Widget;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CooldownArc implements PacketHandler, ActivityListener, PacketFilter, PacketListener, Invoker {
    public static final int[] levelOffsets = new int[80];
    public static final String[][] displayTags;
    private Hashtable items = new Hashtable<>();
    private int selectedIndex;
    private EquipmentItem selectedGear;
    private TextItem selectedListItem;
    private EquipmentItem dstItem;
    private int pendingIndex;
    private String itemId;
    private int iconSource;
    private int forgeTab;
    private boolean forgeOpened;
    private boolean dialogFinished;
    public int bagSize;
    private int lastSelectedIndex;
    private boolean deferUpdates;
    private boolean selected;
    private boolean highlightSelection;
    private String focusItemId;
    private final byte typeCode;
    private ArrayList candidates;
    private ContainerCell[] boxCells;
    public static int guideStage;

    private static void sendChooseQuality(String suffix, int qual) {
        String cid;

        if (suffix != null) {
            try {
                cid = RiskSceneController.getInstance().getServerId();
                DataObject params = new DataObject();
                params.put("itemId", suffix);
                params.put("choose", qual);
                Packet pk = GoodsRequest.buildRequest(cid, "chooseQualityProp", params.toString());
                ConnectionManager.getInstance().sendPacket(pk);
                Strings.setWaiting(true);
            } catch (DataException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshForgeList(Widget forgePanel, boolean fromChat, boolean includeAllItems) {
        ViewNode data;

        if (forgePanel != null) {
            data = forgePanel.getListener();
            if (data == null) {
                data = new ViewNode();
            }
            forgePanel.setListener(data);
            setSlotsEnabled(forgePanel, includeAllItems);
            putForgeKeys(data, 1);
            Vector forgeItems = collectFilteredItems();
            int i = 0;

            // drop items whose quality is already at the top tier
            while (i < forgeItems.size()) {
                if (((EquipmentItem) this.items.get(forgeItems.elementAt(i))).getCurrentQuality() == 2) {
                    forgeItems.remove(i);
                    i--;
                }
                i++;
            }

            ListContainer forgeList = (ListContainer) forgePanel.findByName("");
            forgeList.clear();
            this.selectedGear = null;
            String forgeItemId = GameUtils.getLocalized("xilian");
            if (!ResultCache.hasResult(forgeItemId)) {
                openTmpBox(forgeItemId);
            } else {
                PaddedWidget titleBar = (PaddedWidget) forgePanel.findByName("");

                if (forgeItems.size() > 0) {
                    titleBar.refreshValue(true);
                    TextItem firstItemView = null;
                    i = 0;

                    while (i < forgeItems.size()) {
                        ViewNode cellData = new ViewNode();
                        String itemId = (String) forgeItems.elementAt(i);
                        EquipmentItem equipItem = (EquipmentItem) this.items.get(itemId);
                        cellData.setValue("", itemId);
                        cellData.setValue("itemGear", equipItem);
                        DataObject template = equipItem.getTemplate();
                        cellData.setValue("itemTemplate", template);
                        String iconPath = GearManager.getInstance().resolveIcon(template);

                        if (iconPath != null) {
                            cellData.setValue("icon", iconPath.concat(",").concat("icon/item.tdpk"));
                        }

                        Widget itemView;

                        if (fromChat) {
                            itemView = forgeList.instantiate(cellData);
                            itemView.setListener(cellData);
                            fillGearView(equipItem, itemView);
                            cellData.setValue("ListItem", itemView);
                        } else if (itemId.equals(this.itemId)) {
                            firstItemView = (TextItem) forgeList.instantiate(cellData);
                            firstItemView.setListener(cellData);
                            fillGearView(equipItem, firstItemView);
                            cellData.setValue("ListItem", firstItemView);
                        } else {
                            itemView = forgeList.instantiate(cellData);
                            itemView.setListener(cellData);
                            fillGearView(equipItem, itemView);
                            cellData.setValue("ListItem", itemView);
                        }

                        ++i;
                    }

                    if (fromChat) {
                        this.dialogFinished = true;
                        TextItem markedItem = (TextItem) forgeList.firstActiveChild();
                        this.selectedGear = (EquipmentItem) markedItem.getListener().getValue("itemGear");
                        markedItem.isScrollable();
                    } else if (firstItemView != null) {
                        this.dialogFinished = true;
                        this.selectedGear = (EquipmentItem) firstItemView.getListener().getValue("itemGear");
                        firstItemView.isScrollable();
                    }
                } else {
                    forgePanel.findByName("").setVisible(false);
                    forgePanel.findByName("").setVisible(false);
                    ((TiledImage) forgePanel.findByName("xlico").findByName("icon")).setImagePath((String) null);
                    data.setValue("", "");
                    data.setValue("", "");
                    data.setValue("", "");
                    data.setValue("", "");
                    titleBar.refreshValue(false);
                }

            }
        }
    }

    private void refreshRunestoneSlots(Layer runestoneScreen) {
        int i;

        SceneManager.releaseScreen(runestoneScreen);
        FlowContainer boxGrid = (FlowContainer) runestoneScreen.findByName("");
        int rowHeight = 60;
        ViewNode boxItemData;

        if (boxGrid != null) {
            boxGrid.clearChildren();
            i = 0;

            while (i < 80) {
                this.boxCells[i] = (ContainerCell) boxGrid.addEmptyChild();
                Widget border = this.boxCells[i].findByName("rect");
                rowHeight = border.getHeight();
                TextItem hitZone = (TextItem) this.boxCells[i].findByName("");
                hitZone.setHandler(levelOffsets[i], MapScene.sceneHandler);
                boxItemData = new ViewNode();
                boxItemData.setValue("index", i);
                this.boxCells[i].setListener(boxItemData);
                boxItemData.addChild(this.boxCells[i], true);

                if (i < this.bagSize) {
                    BagItem boxItem = findItemByLevel(i + 1);

                    if (boxItem != null) {
                        DataObject template = boxItem.getTemplate();

                        if (template != null) {
                            String iconPath = GearManager.getInstance().resolveIcon(template);
                            GearManager.getInstance();

                            if (GearManager.isStackable(template)) {
                                boxItemData.setValue("cout", boxItem.getStack());
                            }

                            boxItemData.setValue("icon", iconPath.concat(",").concat("icon/item.tdpk"));
                            applyRankFrame(boxItem, this.boxCells[i]);
                        } else {
                            AppLog.warn("没有找到相应的itemId：");
                        }
                    }
                } else {
                    boxItemData.setValue("icon", "ui_locked".concat(",").concat("icon/item.tdpk"));
                }

                border.setVisible(false);
                ++i;
            }

            Widget scrollContainer;

            if (this.highlightSelection) {
                if (this.focusItemId != null) {
                    this.lastSelectedIndex = this.selectedIndex = ((BagItem) this.items.get(this.focusItemId)).getSlotIndex() - 1;
                }

                Widget border = this.boxCells[this.selectedIndex].findByName("rect");
                if (border != null) {
                    border.setVisible(true);
                    TextWidget animWidget = (TextWidget) this.boxCells[this.selectedIndex].findByName("rect");
                    animWidget.setText("uiani/uitx1.anmt");
                    AnimationModel anim = animWidget.getData();

                    if (anim != null) {
                        anim.setAction(0, -1);
                    }
                }

                // scroll so that the selected row is visible (5 cells per row)
                scrollContainer = SceneManager.findScene("");
                if (scrollContainer != null) {
                    int row = this.selectedIndex / 5;
                    if (row > 2) {
                        ScrollPane scrollPane = (ScrollPane) scrollContainer.findByName("iner");
                        if (scrollPane != null) {
                            rowHeight += 6;
                            scrollPane.centerOn(rowHeight * row);
                        }
                    }
                }
            }
        }

        setVersionDisplay(PlayerUnit.mainPlayer.getPowerLevel(), runestoneScreen);
        GameUtils.setLabel(runestoneScreen, "", Integer.toString(PlayerUnit.mainPlayer.getCurrentValue()));
        GameUtils.setLabel(runestoneScreen, "", Integer.toString(PlayerUnit.mainPlayer.getMaxValue()));
        GameUtils.refreshLayout();
    }

    private void putForgeKeys(ViewNode forgeSettings, int forgeType) {
        String imgKey = "";
        String titleSuffix = "";

        switch (forgeType) {
            case 0:
                titleSuffix = "";
                break;
            case 1:
                titleSuffix = "";
                break;
            case 2:
                titleSuffix = "";
                break;
            default:
                break;
        }

        switch (this.iconSource) {
            case 0:
                SpellBar.getInstance();
                imgKey = SpellBar.getFaceIcon();
                forgeSettings.setValue(titleSuffix, imgKey);
                break;
            case 1:
                imgKey = "" + GameConfig.resourcePrefix.concat(iconPaths[1]);
                forgeSettings.setValue(titleSuffix, imgKey);
                break;
            case 2:
                imgKey = "" + GameConfig.resourcePrefix.concat(iconPaths[1]);
                forgeSettings.setValue(titleSuffix, imgKey);
                break;
            default:
                break;
        }

    }

    public static void showItemDetail(String itemId) {
        try {
            DataObject item = GearManager.getInstance().getSkillSpellTable().findById(itemId);

            if (item != null) {
                Widget tipPanel = SceneManager.loadGroup("", null);
                StringBuffer descBuf = new StringBuffer();
                StringBuffer nameBuf = new StringBuffer();
                String uDesc = item.getString("description");
                String uMemo = item.getString("useDescription");
                nameBuf.append(GameUtils.colorName(item.getString("name"), item.getInt("quality")));
                int reqLevel = item.getInt("avatarLevel");
                descBuf.append(Strings.text("STR_PROP")).append("");
                String hint;

                if (!GameUtils.isEmpty(uMemo)) {
                    hint = Strings.text("STR_USE");
                    descBuf.append("").append(hint).append(uMemo).append("");
                }

                if (!GameUtils.isEmpty(uDesc)) {
                    hint = Strings.text("STR_PROP_DESC");
                    descBuf.append("<sp ct=\"orange\">").append(hint).append(uDesc).append("");
                }

                hint = Strings.text("STR_USE_LEVEL");
                descBuf.append(hint).append(GameUtils.formatLevel(reqLevel, PlayerUnit.mainPlayer.getLevel(), "", "")).append("");
                int price = item.getInt("price");

                if (price > 0) {
                    hint = Strings.text("");
                    descBuf.append(hint);
                    descBuf.append(GameUtils.formatPrice(price, true));
                    descBuf.append("");
                } else {
                    hint = Strings.text("");
                    GameUtils.appendText(GameUtils.wrapText("", hint), descBuf);
                }

                tipPanel.findByName("syon").setVisible(false);
                tipPanel.findByName("csou").setVisible(false);
                tipPanel.findByName("").setVisible(false);
                tipPanel.findByName("discard").setVisible(false);
                tipPanel.findByName("plsy").setVisible(false);
                ReflowText descText = (ReflowText) tipPanel.findByName("desc");
                descText.setText(descBuf.toString());
                ReflowText nameText = (ReflowText) tipPanel.findByName("name");
                nameText.setText(nameBuf.toString());
                SceneManager.releaseActor(tipPanel);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void applyRunestoneLevels(String itemId, DataObject packet) {
        if (itemId != null) {
            try {
                EquipmentItem equip = (EquipmentItem) this.items.get(itemId);
                if (equip != null) {
                    int i = 1;

                    while (i <= 4) {
                        int factor = packet.getInt("runestoneLevel" + i);
                        equip.setRunestoneLevel(i, factor);
                        ++i;
                    }

                    Strings.showTip(Strings.text(""), 2000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Widget gearScreen = SceneManager.findScene("");
        if (gearScreen != null) {
            ViewNode listData;
            String sector;

            if (this.selectedListItem != null) {
                if (itemId.equals(this.itemId)) {
                    listData = this.selectedListItem.getListener();
                    if (listData != null) {
                        sector = listData.getString("");
                        if (sector != null) {
                            EquipmentItem cd = (EquipmentItem) this.items.get(sector);
                            listData.setValue("", sector);
                            listData.setValue("itemGear", cd);
                            fillGearView(cd, this.selectedListItem);
                        }
                    }

                    this.selectedListItem.isScrollable();
                }
            } else {
                setupItemViewRefresh(gearScreen, false);
            }
        }

    }

    private void setEquipSlot(String itemStr, boolean isEquip) {
        Widget gearScreen = SceneManager.findScene("");

        if (gearScreen != null) {
            BagItem item = (BagItem) this.items.get(itemStr);
            String slotId = item.getDisplayPosition();
            int i = 0;

            while (i < 8) {
                if (equipSlots[i].equals(slotId)) {
                    PaddedWidget slotWidget = (PaddedWidget) gearScreen.findByName(equipSlots[i]);
                    TiledImage slotImage = (TiledImage) slotWidget.findByName("icon");
                    if (slotImage != null) {
                        if (isEquip) {
                            slotImage.setImageSuffix("icon/item.tdpk");
                            slotImage.setImagePath(this.putSlotIcon(equipSlots[i], slotWidget));
                            ViewNode slotData = slotWidget.getListener();
                            if (slotData == null) {
                                slotData = new ViewNode();
                            }

                            slotWidget.setListener(slotData);
                            slotData.addChild(slotWidget, true);
                            applyRankFrame(item, slotWidget);
                            slotData.setValue("equi", item);
                            slotWidget.setSelected(false);
                        } else {
                            slotWidget.setSelected(false);
                            slotImage.setImageSuffix(UiLoader.resourcePath);
                            slotImage.setImagePath("ui_itemicon_".concat(equipSlots[i]));
                            slotWidget.setListener((ViewNode) null);
                            Widget lockWidget = slotWidget.findByName("lock");
                            if (lockWidget != null) {
                                lockWidget.setVisible(false);
                            }
                        }
                        break;
                    }
                }

                ++i;
            }
        }

    }

    private static void sendRunestoneLevelUp(String itemId, boolean wizardStone, int useAutoBuy) {
        if (itemId != null) {
            try {
                String cid = RiskSceneController.getInstance().getServerId();
                String objectName = RiskSceneController.getInstance().getServerId();
                DataObject params = new DataObject();
                params.put("src", objectName);
                params.put("itemId", itemId);
                params.put("autoBuy", wizardStone);
                params.put("runestoneIndex", useAutoBuy);
                Packet pk = GoodsRequest.buildRequest(cid, "runestoneLevelUp", params.toString());
                ConnectionManager.getInstance().sendPacket(pk);
                Strings.setWaiting(true);
            } catch (DataException e) {
                e.printStackTrace();
            }
        }

    }

    private static final void appendRiskTip(StringBuffer buf) {
        buf.append("<img src=\"ui_tipsline_01,ui/riskui\"/>");
        buf.append("");
    }

    private static final void appendLine(StringBuffer buf, String left, String right) {
        buf.append(GameUtils.wrapText(right, "".concat(left).concat(")")));
    }

    private void refreshEquipGuide(boolean needSort) {
        boolean needFlicker = false;
        BagItem candidate = null;
        int score = 0;
        int myLevel = PlayerUnit.mainPlayer.getLevel();
        if (myLevel <= 120) {
            int reqLevel;
            String pos;
            String className;
            String gearTag;
            if (needSort) {
                if (this.candidates != null) {
                    this.candidates.clear();
                } else {
                    this.candidates = new ArrayList<>();
                }

                Enumeration itemEnumerator = this.items.elements();
                className = LoginController.getInstance().getClassType();

                while (itemEnumerator.hasMoreElements()) {
                    BagItem item = (BagItem) itemEnumerator.nextElement();
                    if (item != null && item instanceof EquipmentItem && "".equals(item.getPositionType())) {
                        reqLevel = item.getAvatarLevel();
                        if (reqLevel > 0 && PlayerUnit.mainPlayer.getLevel() >= reqLevel) {
                            pos = item.getClassName();
                            if (GameUtils.isEmpty(pos) || className.equals(pos)) {
                                int delta = this.calcPowerGain(item);
                                if (delta > 0) {
                                    this.candidates.add((EquipmentItem) item);
                                }
                            }
                        }
                    }
                }

                // keep one candidate per item and per gear group, preferring the higher value tier
                int i = 0;

                while (i < this.candidates.size()) {
                    EquipmentItem equip0 = (EquipmentItem) this.candidates.get(i);
                    gearTag = equip0.getGroupKey();
                    String slot0 = equip0.getTag();

                    for (int j = i + 1; j < this.candidates.size(); ++j) {
                        EquipmentItem equip1 = (EquipmentItem) this.candidates.get(j);
                        String gearTag2 = equip1.getGroupKey();
                        String slot1 = equip1.getTag();
                        if (slot0.equals(slot1)) {
                            this.candidates.remove(i);
                            --i;
                            break;
                        }

                        if (gearTag != null && gearTag.equals(gearTag2)) {
                            int val = equip0.getValueTier() - equip1.getValueTier();
                            if (val < 0) {
                                this.candidates.remove(i);
                                --i;
                                break;
                            }

                            this.candidates.remove(j);
                            --j;
                        }
                    }

                    ++i;
                }
            }

            if (this.candidates != null && this.candidates.size() != 0) {
                candidate = (BagItem) this.candidates.get(0);
                if (candidate != null) {
                    score = this.calcPowerGain(candidate);
                    if (score <= 0) {
                        return;
                    }

                    if (myLevel <= 7) {
                        needFlicker = true;
                    }

                    ViewNode data = new ViewNode();
                    Layer guideScreen = SceneManager.showScreen("guide", data);
                    if (guideScreen != null) {
                        Widget flickerWidget = guideScreen.findByName("alert");
                        if (flickerWidget != null) {
                            flickerWidget.setVisible(needFlicker);
                            flickerWidget.findByName("").setVisible(needFlicker);
                        }

                        data.addChild(guideScreen, true);
                        data.setValue("type", "equip");
                        data.setValue("item", candidate);
                        data.setValue("power", "+" + score);
                        data.setValue("", Strings.text("STR_ZB"));
                        data.setValue("", Strings.text(""));
                        Widget frameWidget = guideScreen.findByName("item");
                        if (frameWidget != null) {
                            applyRankFrame(candidate, frameWidget);
                        }

                        String templateId = candidate.getItemId();
                        if (templateId != null) {
                            DataObject itemData = GearManager.getInstance().getSkillSpellTable().findById(templateId);
                            pos = GearManager.getInstance().resolveIcon(itemData);
                            if (pos != null) {
                                data.setValue("icon", pos + ",icon/item.tdpk");
                            }
                        }

                        PaddedWidget buttonWidget = (PaddedWidget) guideScreen.findByName("");
                        if (buttonWidget != null) {
                            className = Strings.text("STR_ZB");
                            buttonWidget.setText(className);
                            TextWidget animWidget = (TextWidget) buttonWidget.findByName("anmt");
                            if (animWidget != null) {
                                animWidget.setVisible(true);
                            }
                        }
                    }

                }
            }
        }
    }

    public static void applyGenderChange(DataObject packet) {
        try {
            if (false) {
                throw (DataException) null;
            }
            String gender = packet.getString("gender");
            PlayerUnit.mainPlayer.setProperty("gender", (Object) gender);
            LoginController.getInstance().setGender(gender);
            RiskSceneController.autoSave = false;
            GameUtils.refreshView(true, true, -1);
            Strings.showTip(Strings.text("STR_CHANGE_NAME_INFO4"));
        } catch (DataException de) {
            de.printStackTrace();
        }
    }

    private boolean openForge(int forgeType, boolean showGuide) {
        this.selected = false;
        Widget forgeScreen = SceneManager.findScene("");
        if (forgeScreen != null) {
            forgeScreen.removeFromParent();
        } else {
            this.forgeTab = 0;
            ViewNode forgeData = new ViewNode();
            Layer xilian = SceneManager.showScreen("", forgeData);
            this.setupItemView(xilian, forgeData);
            this.forgeOpened = true;
            ContainerCell mcx = (ContainerCell) ((FlowContainer) xilian.findByName("")).getLastChild();
            if (forgeType == 1) {
                mcx = (ContainerCell) mcx.next;
            } else if (forgeType == 2) {
                mcx = (ContainerCell) ((FlowContainer) xilian.findByName("")).getFirstChild();
            }

            if (mcx != null) {
                mcx.update();
                mcx.isScrollable();
            }

            if (showGuide) {
                Widget guid0 = xilian.findByName("guid0");
                if (guid0 != null) {
                    guid0.setVisible(true);
                    TextLabel sure0 = (TextLabel) guid0.findByName("");
                    sure0.setText(Strings.text("STR_CLICK_FORGE"));
                }
            }
        }

        return true;
    }

    private boolean handleGuideAction(Object motion) {
        boolean handled = false;
        Widget guideWidget = SceneManager.findScene("guide");
        ViewNode data;
        String type;

        if (guideWidget != null) {
            data = guideWidget.getListener();
            if ("".equals(motion)) {
                if (data != null) {
                    type = data.getString("type");
                    if (type != null) {
                        Packet pk;

                        if (type.equals("equip")) {
                            EquipmentItem equipItem = (EquipmentItem) data.getValue("item");

                            if (equipItem != null) {
                                String tag = equipItem.getTag();
                                if (tag != null && tag != null) {
                                    try {
                                        pk = ItemRequest.requestEquip(RiskSceneController.getInstance().getServerId(), tag);
                                        ConnectionManager.getInstance().sendPacket(pk);
                                    } catch (DataException de) {
                                        de.printStackTrace();
                                    }
                                }
                            }
                        } else if (type.equals("spell")) {
                            String spellId = data.getString("spellId");
                            if (spellId != null) {
                                SpellBar.getInstance();
                                SpellBar.sendLearn(spellId);
                            }
                        }

                        guideWidget.removeFromParent();
                    }
                }

                handled = true;
            } else if ("itembt".equals(motion)) {
                if (data != null) {
                    type = data.getString("type");
                    if (type != null) {
                        if (type.equals("equip")) {
                            EquipmentItem candidate = (EquipmentItem) data.getValue("item");
                            if (candidate != null) {
                                try {
                                    this.fillGearTooltip(candidate, false, false, false, false, false);
                                } catch (DataException de) {
                                    de.printStackTrace();
                                }
                            }
                        } else {
                            type.equals("spell");
                        }
                    }
                }

                handled = true;
            } else if ("cguide".equals(motion)) {
                if (this.candidates != null) {
                    this.candidates.clear();
                }

                SpellBar sp = SpellBar.getInstance();
                sp.clearLearnQueue();
                handled = true;
            }
        }

        return handled;
    }

    private int calcPowerGain(BagItem candidate) {
        String itemType = candidate.getPositionType();

        if (!"".equals(itemType) || !(candidate instanceof EquipmentItem)) {
            return 0;
        }

        EquipmentItem item = (EquipmentItem) candidate;
        int score = item.getValueTier();
        String posType = item.getDisplayPosition();
        EquipmentItem oldItem = this.findGearItem(posType);

        if (oldItem != null) {
            score -= oldItem.getValueTier();
        }

        return score;
    }

    private void transferRunestone(int v0, int v1) {
        if (v1 > v0) {
            Strings.showConfirm(Strings.text(""), Strings.text(""), new String[]{Strings.text("STR_OK")}, new String[]{"cancel"});
        } else {
            String tag1 = this.dstItem.getTag();
            String tag0 = this.selectedGear.getTag();

            try {
                String cid = RiskSceneController.getInstance().getServerId();
                String playerName = RiskSceneController.getInstance().getServerId();
                DataObject params = new DataObject();
                params.put("", tag1);
                params.put("from", tag0);
                params.put("src", playerName);
                Packet pk = GoodsRequest.buildRequest(cid, "runestoneTransfer", params.toString());
                ConnectionManager.getInstance().sendPacket(pk);
                this.deferUpdates = true;
                Strings.setWaiting(true);
            } catch (DataException de) {
                de.printStackTrace();
            }
        }

    }
}
