/*
 * Runs the in-game mailbox: it lists inbox and outbox pages, shows one mail, claims that mail's
 * attachments, deletes mails, and composes mails with three item attachment slots. UI actions
 * arrive through invoke, which tries the list actions, then the yjck detail view, then the compose
 * form, then the number input. Most actions send a request through ConnectionManager and are
 * completed when the matching reply reaches onPacket. accepts picks the mail commands out of the
 * packet stream, and onPacket hands list, delete and attachment replies to AuctionScreen or
 * FamilyMailManager when those own them; otherwise it updates the mail scene. The current tab,
 * page, filter, the mail being read and its pending attachments live in the single instance from
 * getInstance, and a repeating task blinks the HUD mail button while unread mail is reported.
 */
package com.game.login;

import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.actor.PlayerUnit;
import com.game.base.GameEntity;
import com.game.config.GearManager;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.item.PlainItem;
import com.game.message.MailRequest;
import com.game.util.GameUtils;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.EditField;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.Screen;
import com.cyvetra.engine.widget.SlotLink;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.JsonParser;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.net.Packet;
import com.cyvetra.text.StringUtils;

import java.util.ArrayList;
import java.util.Vector;

/**
 * One instance acts as the action handler (invoke), the packet filter and listener (accepts,
 * onPacket) and the blink task (execute). All of these share the fields below, so each reply is
 * read against whatever tab, page and mail the user last chose.
 */
public final class MailManager implements PacketHandler, ActivityListener, PacketFilter, PacketListener, Invoker, Task {
    /**
     * Set when openMailbox opens the scene and cleared by the next mailbox listMail reply. Only
     * that reply may switch to the player tab when the system box reports zero mails.
     */
    public static boolean needsRefresh = false;
    private static MailManager instance;
    /**
     * Keys of the tab pages inside the mail layer, indexed by boxType. List building, select-all
     * and selection counting all look up the page through mailTabIds[boxType].
     */
    public static final String[] mailTabIds = {"xtyj", "wjyj", "sjx", "yjfs"};
    /**
     * True from the yjgn 2 button until the pending attachments run out. While it is true, each
     * getMailAttach reply requests the next attachment and the last reply deletes the mail.
     */
    private boolean claimingAll;
    /**
     * The cell highlighted in the mlbg item list. Its rect is hidden again when another cell is
     * chosen.
     */
    private Widget selectedSlot;
    private int selectedSlotIndex;
    /**
     * The current tab. 0 lists S inbox mail, 1 lists NS inbox mail and 2 lists the outbox; 3 or
     * more requests no list and resets the compose form. Values below 2 count as inbox everywhere,
     * including the read and delete requests.
     */
    private int boxType;
    /**
     * Filled by countSelected and read by deleteSelected, so it holds the ids that were checked
     * when the delete dialog opened.
     */
    private Vector selectedMailIds;
    /**
     * The total reported by the last list reply. pageCount is derived from it at five mails per
     * page.
     */
    private int mailCount;
    private int pageCount;
    /**
     * The 1-based page shown. requestList and loadPage set it before sending, and page turns stay
     * between 1 and pageCount.
     */
    private int pageIndex;
    private final int boxSystem = 0;
    private final int boxPlayer = 1;
    private final int boxOutbox = 2;
    /**
     * Capacities shown only after the slash in the list's count label: 400 on the inbox tabs and
     * 200 on the outbox.
     */
    private int maxInboxCount = 400;
    private int maxOutboxCount = 200;
    /**
     * Whether the mail in the detail view still holds unclaimed attachments. It picks the wording
     * of the delete prompt there.
     */
    private boolean hasUnclaimedAttach;
    /**
     * The gid of the mail last opened with slmail; deleteCurrent deletes this one.
     */
    private String currentMailId;
    /**
     * Parallel with attachIndexes: position k holds the mail id and the attachment index of one
     * unclaimed attachment. Both vectors must always be added to and removed from together.
     */
    private Vector attachMailIds;
    private Vector attachIndexes;
    /**
     * The draft body, title and recipient mirror the compose edit fields through the cont, tltxt
     * and totxt actions, and sdmail reads them.
     */
    private String contentText;
    private Vector attachList;
    private int[] attachFlags;
    /**
     * Compose slot widgets cached from the mail scene. A slot whose listener is null counts as
     * empty, and sdmail skips it.
     */
    private Widget[] attachSlots;
    /**
     * The bag item last picked in the mlbg list. tjfj and applyItemAmount attach it to slot
     * selectedSlotIndex.
     */
    private BagItem selectedItem;
    /**
     * Set by slfj when the chosen slot already holds an item, so the next tjfj empties that slot
     * instead of filling it.
     */
    private boolean itemSelected;
    /**
     * Widget names of the three attachment slots, shared by the compose form and the yjck detail
     * view. Attachment i of a mail maps to slot i.
     */
    private static final String[] attachSlotIds = {"fjbt0", "fjbt1", "fjbt2"};
    private String targetName;
    private String titleText;
    /**
     * The server number parsed from the recipient text by sdmail.
     */
    private int targetServerId;
    /**
     * Digits typed into the szsr number input. selectedAmount follows this text only while it is
     * non-empty, and maxAmount caps it.
     */
    private String amountText;
    private int selectedAmount;
    private int maxAmount;
    /**
     * True while unread mail should keep the mail button blinking. It is cleared when an
     * unreadMailCount reply arrives and set again only if that reply counts unread mail.
     */
    private boolean timerScheduled;
    /**
     * Filter over the inbox list: 0 shows all mails, 1 mails with attachments and 2 unread mails.
     * Page turns use requestList for 0 and loadPage for the other modes.
     */
    public int listMode = 0;
    /**
     * Cleared by openMailTo so the next yjit keeps the recipient it wrote into totxt; yjit then
     * sets it back to true.
     */
    private boolean refreshTitle = true;

    public MailManager() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards, which keeps
     * list, page and claim state across screens.
     */
    public static MailManager getInstance() {
        if (instance == null) {
            instance = new MailManager();
        }
        return instance;
    }

    /**
     * Sends listMail for five mails starting at (page - 1) * 5; for example, page 3 starts at 10.
     * Box 0 asks for S inbox mail, 1 for NS inbox mail and 2 for NS outbox mail; other boxes send
     * nothing. onPacket draws the reply.
     */
    private void requestList(int box, int page) {
        try {
            this.pageIndex = page;
            int start = (page - 1) * 5;
            if (this.listMode == 0) {
                switch (box) {
                    case 0:
                        ConnectionManager.getInstance().sendPacket(MailRequest.requestMailList(RiskSceneController.getInstance().getPlayerId(), start, 5, "S", "inbox"));
                        break;
                    case 1:
                        ConnectionManager.getInstance().sendPacket(MailRequest.requestMailList(RiskSceneController.getInstance().getPlayerId(), start, 5, "NS", "inbox"));
                        break;
                    case 2:
                        ConnectionManager.getInstance().sendPacket(MailRequest.requestMailList(RiskSceneController.getInstance().getPlayerId(), start, 5, "NS", "outbox"));
                        break;
                    default:
                        break;
                }
            } else {
                // With a filter active, the request goes through loadPage and always asks for the
                // first page.
                loadPage(this.listMode, 1);
            }
            // The loading state is shown after the send. Only the listMail reply branch turns it
            // off again.
            Strings.setLoading(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The unreadMailCount reply decides whether the mail button keeps blinking; the payload sent
     * is an empty JSON object.
     */
    public static void requestUnreadCount(String serverId) {
        ConnectionManager.getInstance().sendPacket(MailRequest.buildRequest(serverId, "unreadMailCount", new DataObject().toString()));
    }

    // mode 2 lists unread mails only, mode 1 mails with attachments only
    private void loadPage(int mode, int page) {
        // Filters exist only for the two inbox tabs, so nothing is sent for the outbox or higher
        // tabs, and a mode other than 1 or 2 also sends nothing. Both requests differ from the
        // plain list only by the unread or attachOnly key.
        if (this.boxType < 2) {
            this.pageIndex = page;
            try {
                int start = (page - 1) * 5;
                if (mode == 2) {
                    ConnectionManager connection = ConnectionManager.getInstance();
                    String serverId = RiskSceneController.getInstance().getPlayerId();
                    String mailType = this.boxType != 0 ? "NS" : "S";
                    DataObject dataObject = new DataObject();
                    dataObject.put("start", start);
                    dataObject.put("limit", 5);
                    dataObject.put("mailType", mailType);
                    dataObject.put("type", "inbox");
                    dataObject.put("unread", 1);
                    connection.sendPacket(MailRequest.buildRequest(serverId, "listMail", dataObject.toString()));
                } else if (mode == 1) {
                    ConnectionManager connection = ConnectionManager.getInstance();
                    String serverId = RiskSceneController.getInstance().getPlayerId();
                    String mailType = this.boxType != 0 ? "NS" : "S";
                    DataObject dataObject = new DataObject();
                    dataObject.put("start", start);
                    dataObject.put("limit", 5);
                    dataObject.put("mailType", mailType);
                    dataObject.put("type", "inbox");
                    dataObject.put("attachOnly", true);
                    connection.sendPacket(MailRequest.buildRequest(serverId, "listMail", dataObject.toString()));
                }
            } catch (DataException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the actions of the mailbox list itself. It returns false when the mail scene is
     * closed or the action is not one of these, so invoke can try the other handlers. When it
     * returns true, invoke also closes any open yjck detail view.
     */
    private boolean handleAction(Object action, Object[] args) {
        boolean handled = true;
        // Every list action needs the mail scene; while that scene is closed, none is handled
        // here.
        Widget mail = ParkerGame.findScene("mail");
        if (mail == null) {
            handled = false;
        } else if ("cloyj".equals(action)) {
            mail.removeFromParent();
        } else if ("yjit".equals(action)) {
            // args[0] carries the tab index as text. The filter mode is reset only when the tab
            // really changes, so reselecting a tab keeps its filter and requestList routes through
            // loadPage.
            int tab = Integer.parseInt((String) args[0]);
            if (this.boxType != tab) {
                this.boxType = tab;
                this.listMode = 0;
            }
            this.pageIndex = 1;
            if (mail != null) {
                // the filter buttons only apply to the inbox tabs
                boolean inbox = this.boxType < 2;
                String[] filterIds = {"qbbt", "wdbt", "fjbt"};
                for (int i = 0; i < filterIds.length; i++) {
                    Widget button = mail.findByName(filterIds[i]);
                    if (button != null) {
                        button.setVisible(inbox);
                    }
                }
            }
            // Tabs 3 and above request no list. Instead, the compose slots, attachList with its
            // flags, and the title and body drafts are cleared.
            if (tab >= 3) {
                resetAttachSlots(mail);
                if (this.attachList == null) {
                    this.attachList = new Vector();
                    this.attachFlags = new int[attachSlotIds.length];
                }
                this.attachList.clear();
                for (int i = 0; i < attachSlotIds.length; i++) {
                    this.attachFlags[i] = 0;
                }
                this.contentText = "";
                this.titleText = "";
            } else {
                requestList(tab, 1);
            }
            // Clearing totxt is skipped exactly once after openMailTo.
            if (this.refreshTitle) {
                ((EditField) mail.findByName("totxt")).setText("");
            }
            this.refreshTitle = true;
        } else if ("slmail".equals(action)) {
            // args[0] is the list entry built in onPacket from the mail's JSON, so its gid is the
            // mail id.
            GameEntity mailEntry = (GameEntity) args[0];
            if (mailEntry != null) {
                this.currentMailId = mailEntry.getGId();
                if (this.currentMailId != null) {
                    // The readMail reply opens the detail view. invoke closes any detail view that
                    // is already open as soon as this branch returns.
                    try {
                        String serverId = RiskSceneController.getInstance().getPlayerId();
                        String mailId = this.currentMailId;
                        String box = this.boxType < 2 ? "inbox" : "outbox";
                        DataObject request = new DataObject();
                        request.put("gId", mailId);
                        request.put("type", box);
                        Packet packet = MailRequest.buildRequest(serverId, "readMail", request.toString());
                        ConnectionManager.getInstance().sendPacket(packet);
                    } catch (DataException e) {
                        e.printStackTrace();
                    }
                    // The new mark is hidden right away on the local cell, without waiting for a
                    // fresh list.
                    SlotLink page = (SlotLink) ((Layer) mail).getByKey((Object) mailTabIds[this.boxType]);
                    if (page != null) {
                        Widget cell = ((FlowContainer) page.findByName("maillt")).findChild(mailEntry);
                        if (cell != null) {
                            Widget newMark = cell.findByName("new");
                            if (newMark != null) {
                                newMark.setVisible(false);
                            }
                        }
                    }
                }
            }
        } else if ("allyj".equals(action)) {
            // allyj, wdyj and fjyj set the filter and reload from page 1.
            this.listMode = 0;
            requestList(this.boxType, 1);
        } else if ("wdyj".equals(action)) {
            this.listMode = 2;
            loadPage(2, 1);
        } else if ("fjyj".equals(action)) {
            this.listMode = 1;
            loadPage(1, 1);
        } else if ("slall".equals(action)) {
            toggleSelectAll(mail);
        } else if ("delyj".equals(action)) {
            try {
                // countSelected both counts and refills selectedMailIds. A result of 2 picks the
                // STR_SCFJ prompt, 1 picks STR_SCYJ, and 0 opens no dialog. The dialog buttons
                // come back as the qrsc and cancel actions.
                int selection = countSelected(mail);
                if (selection > 0) {
                    Strings.showDialog(Strings.get("STR_CZQR"), selection == 2 ? Strings.get("STR_SCFJ") : Strings.get("STR_SCYJ"), new String[]{Strings.get("STR_OK"), Strings.get("STR_CANCEL")}, new String[]{"qrsc", "cancel"});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("chag".equals(action)) {
            // l and r move one page, while ll and rr jump to the first and last page. Each is
            // ignored at the boundary it moves toward, so nothing is sent backwards from page 1 or
            // forwards from pageCount. pageCount comes from the last list reply.
            String direction = (String) args[0];
            if (direction.equals("l")) {
                if (this.pageIndex > 1) {
                    this.pageIndex--;
                    if (this.listMode == 0) {
                        requestList(this.boxType, this.pageIndex);
                    } else {
                        loadPage(this.listMode, this.pageIndex);
                    }
                }
            } else if (direction.equals("ll")) {
                if (this.pageIndex > 1) {
                    this.pageIndex = 1;
                    if (this.listMode == 0) {
                        requestList(this.boxType, this.pageIndex);
                    } else {
                        loadPage(this.listMode, this.pageIndex);
                    }
                }
            } else if (direction.equals("r")) {
                if (this.pageIndex < this.pageCount) {
                    this.pageIndex++;
                    if (this.listMode == 0) {
                        requestList(this.boxType, this.pageIndex);
                    } else {
                        loadPage(this.listMode, this.pageIndex);
                    }
                }
            } else if (direction.equals("rr") && this.pageIndex < this.pageCount) {
                this.pageIndex = this.pageCount;
                if (this.listMode == 0) {
                    requestList(this.boxType, this.pageIndex);
                } else {
                    loadPage(this.listMode, this.pageIndex);
                }
            }
        } else if ("qrsc".equals(action)) {
            try {
                // Deletes the ids collected when the dialog opened; the delMail reply then reloads
                // page 1.
                deleteSelected();
            } catch (DataException e) {
                e.printStackTrace();
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Runs on a getMailAttach reply. It drops the matching pending pair, recomputes
     * hasUnclaimedAttach and marks the slot in an open detail view as taken, so a later fjbt click
     * shows the item instead of claiming it again. An index that is not pending changes only the
     * view.
     */
    private void markAttachClaimed(int index) {
        int claimed = this.attachIndexes.indexOf(Integer.valueOf(index));
        if (claimed >= 0) {
            this.attachIndexes.removeElementAt(claimed);
            this.attachMailIds.removeElementAt(claimed);
        }
        this.hasUnclaimedAttach = !this.attachIndexes.isEmpty();
        Widget detail = ParkerGame.findScene("yjck");
        if (detail != null) {
            Widget slot = detail.findByName(attachSlotIds[index]);
            // The mask marks a taken attachment; showMailDetail shows the same mask when isGet is
            // true.
            slot.findByName("mask").setVisible(true);
            ViewNode slotNode = slot.getListener();
            if (slotNode != null) {
                slotNode.setBoolean("isGet", true);
            }
        }
    }

    /**
     * Fills compose slot selectedSlotIndex with selectedItem: it shows the icon and amount and
     * stores the amount and the item's tag as gId, which sdmail later sends. Nothing is filled
     * when the item has no icon or the slot widget is missing, but once an item is selected the
     * mlbg list is closed in every case.
     */
    private void applyItemAmount(int amount) {
        if (this.selectedItem != null) {
            String gId = this.selectedItem.getTag();
            String itemId = this.selectedItem.getItemId();
            String icon = GearManager.getInstance().resolveIcon(GearManager.getInstance().getSkillSpellTable().getRecord(itemId));
            if (icon != null && this.attachSlots[this.selectedSlotIndex] != null) {
                ViewNode slotNode = this.attachSlots[this.selectedSlotIndex].getListener();
                // A slot emptied earlier has no listener, so a new node is bound to it.
                if (slotNode == null) {
                    slotNode = new ViewNode();
                }
                this.attachSlots[this.selectedSlotIndex].findByName("amount").setVisible(true);
                this.attachSlots[this.selectedSlotIndex].findByName("icon").setVisible(true);
                this.attachSlots[this.selectedSlotIndex].findByName("plus").setVisible(false);
                this.attachSlots[this.selectedSlotIndex].setListener(slotNode);
                slotNode.addChild(this.attachSlots[this.selectedSlotIndex], true);
                slotNode.setInt("amount", amount);
                slotNode.setValue("icon", icon.concat(",").concat("icon/item.tdpk"));
                slotNode.setValue("gId", gId);
                CooldownArc.getInstance();
                CooldownArc.applyRankFrame(this.selectedItem, this.attachSlots[this.selectedSlotIndex]);
                // the same item may only occupy one slot
                for (int i = 0; i < this.attachSlots.length; i++) {
                    if (this.selectedSlotIndex != i) {
                        ViewNode otherNode = this.attachSlots[i].getListener();
                        if (otherNode != null && gId.equals(otherNode.getString("gId"))) {
                            this.attachSlots[i].findByName("amount").setVisible(false);
                            this.attachSlots[i].findByName("icon").setVisible(false);
                            this.attachSlots[i].findByName("plus").setVisible(true);
                            Widget lock = this.attachSlots[i].findByName("lock");
                            if (lock != null) {
                                lock.setVisible(false);
                            }
                            this.attachSlots[i].setListener(null);
                            // Stopping at the first match is enough, because this rule keeps at
                            // most one other slot with the same gId.
                            break;
                        }
                    }
                }
            }
            Widget itemList = ParkerGame.findScene("mlbg");
            if (itemList != null) {
                itemList.removeFromParent();
            }
        }
    }

    /**
     * Builds the yjck detail view from a readMail reply and resets the pending-attachment state
     * for the new mail. Attachment i fills slot attachSlotIds[i]. Unclaimed attachments are queued
     * in attachMailIds and attachIndexes in index order, which is the order claim-all takes them.
     * The view is filled before releaseScreen is called.
     */
    private void showMailDetail(DataObject response) throws DataException {
        this.hasUnclaimedAttach = false;
        this.claimingAll = false;
        if (this.attachMailIds == null) {
            this.attachMailIds = new Vector();
        }
        if (this.attachIndexes == null) {
            this.attachIndexes = new Vector();
        }
        this.attachMailIds.clear();
        this.attachIndexes.clear();
        ViewNode viewNode = new ViewNode();
        Layer detail = ParkerGame.loadScreen("yjck", viewNode);
        DataObject mailData = response.getObject("data");
        // The reply's type tells inbox from outbox, and svrId is the server number put into the
        // sender text.
        boolean inbox = "inbox".equals(response.getString("type"));
        int serverNumber = response.getInt("svrId");
        if (mailData != null) {
            String title = mailData.getString("title");
            String srcName = mailData.getString("srcName");
            String dstName = mailData.getString("dstName");
            long sendTime = mailData.getLong("sendTime");
            String content = mailData.getString("content");
            boolean system = "S".equals(mailData.getString("type"));
            // Inbox system mail shows STR_MAIL_SYS. Inbox player mail shows STR_MAIL_PLAYER, the
            // server number, STR_MAIL_SERVER and the sender name. Outbox mail shows "[", the
            // server number, STR_MAIL_SERVER and the recipient name; for example, server 7 and
            // recipient name N give "[7" + STR_MAIL_SERVER + "N".
            String sender = inbox ? system ? Strings.get("STR_MAIL_SYS") : Strings.get("STR_MAIL_PLAYER") + serverNumber + Strings.get("STR_MAIL_SERVER") + srcName : "[" + serverNumber + Strings.get("STR_MAIL_SERVER") + dstName;
            // The detail title keeps at most 12 characters, while the list keeps 6.
            if (title.length() > 12) {
                title = title.substring(0, 12);
            }
            viewNode.setValue("title", title);
            viewNode.setValue("srcName", sender);
            // The text is the send time, a red STR_SCSJ label and the expiry time in red, followed
            // by the raw content.
            StringBuffer stringBuffer = new StringBuffer();
            GameUtils.appendText(GameUtils.formatTime(sendTime), stringBuffer);
            GameUtils.appendText(GameUtils.formatString("<sp ct=\"red\">%s</sp>", Strings.get("STR_SCSJ")), stringBuffer);
            // mails expire 15 days after they were sent
            GameUtils.appendText(GameUtils.formatString("<sp ct=\"red\">%s</sp>", GameUtils.formatTime(1296000000L + sendTime)), stringBuffer);
            stringBuffer.append(content);
            viewNode.setValue("text", stringBuffer.toString());
            int attachNum = mailData.getInt("attachNum");
            String mailId = mailData.getString("gId");
            JsonArray attachments = mailData.getArray("attach");
            // Attachments are read only when attachNum is positive and the array exists. attachNum
            // sets how many entries are read.
            if (attachNum > 0 && attachments != null) {
                int i = 0;
                while (i < attachNum) {
                    DataObject attach = attachments.getObject(i);
                    if (attach != null) {
                        DataObject attachData = attach.getObject("data");
                        int amount = attachData.getInt("amount");
                        DataObject itemData = attachData.getObject("item_data");
                        String itemGId = itemData.getString("gId");
                        String itemId = itemData.getString("itemId");
                        BagItem bagItem;
                        // Items whose table record has type gear become EquipmentItem, and all
                        // others PlainItem; fjbt shows this object.
                        if ("gear".equals(GearManager.getInstance().getSkillSpellTable().getRecord(itemId).getString("type"))) {
                            bagItem = new EquipmentItem(itemData, itemGId);
                        } else {
                            bagItem = new PlainItem(itemData, itemGId);
                        }
                        ViewNode slotNode = new ViewNode();
                        Widget slot = detail.findByName(attachSlotIds[i]);
                        // The node becomes the slot's listener, so fjbt receives it along with the
                        // attachment's data.
                        slot.setListener(slotNode);
                        slotNode.addChild(slot, true);
                        slotNode.setInt("amount", amount);
                        slotNode.setValue("itemId", itemId);
                        // In the detail view a slot's gId is the mail id and index is the
                        // attachment position; these are the two values claimAttach sends.
                        slotNode.setValue("gId", mailId);
                        slotNode.setInt("index", i);
                        slotNode.setValue("bagItem", bagItem);
                        String icon = GearManager.getInstance().resolveIcon(GearManager.getInstance().getSkillSpellTable().getRecord(itemId));
                        if (icon != null) {
                            slotNode.setValue("icon", icon.concat(",").concat("icon/item.tdpk"));
                        }
                        boolean isGet = Boolean.parseBoolean(attach.getString("isGet"));
                        slotNode.setBoolean("isGet", isGet);
                        // currentQuality, when present, overrides quality; for example, quality 3
                        // with currentQuality 5 frames the slot as 5.
                        int quality = 0;
                        if (itemData.has("quality")) {
                            quality = itemData.getInt("quality");
                        }
                        if (itemData.has("currentQuality")) {
                            quality = itemData.getInt("currentQuality");
                        }
                        CooldownArc.getInstance();
                        CooldownArc.applyRectFrame(quality, false, slot, "lock");
                        // Only unclaimed attachments are queued for claiming.
                        if (!isGet) {
                            this.hasUnclaimedAttach = true;
                            this.attachMailIds.add(mailId);
                            this.attachIndexes.add(Integer.valueOf(i));
                        }
                        if (slot != null) {
                            Widget mask = slot.findByName("mask");
                            // Outbox mail never shows the taken mask, whatever the reply says.
                            if (this.boxType == 2) {
                                isGet = false;
                            }
                            mask.setVisible(isGet);
                        }
                    }
                    i++;
                }
            }
            String[] buttonIds = {"yjgn0", "yjgn1", "yjgn2"};
            // On an inbox mail, yjgn0 is disabled for system mail. yjgn2 stays enabled only while
            // at least one attachment is unclaimed; for example, two attachments with isGet true
            // and false keep it enabled.
            if (inbox) {
                if (system || !inbox) {
                    ((PaddedWidget) detail.findByName(buttonIds[0])).setEnabled(false);
                }
                boolean allClaimed = true;
                if (attachNum > 0) {
                    for (int i = 0; i < attachNum; i++) {
                        DataObject attach = attachments.getObject(i);
                        if (attach != null && !Boolean.valueOf(Boolean.parseBoolean(attach.getString("isGet")))) {
                            allClaimed = false;
                        }
                    }
                }
                ((PaddedWidget) detail.findByName(buttonIds[2])).setEnabled(!allClaimed);
            } else {
                // Outbox mail keeps only yjgn1 visible and labels the other party with STR_SENDTO.
                for (int i = 0; i < buttonIds.length; i++) {
                    if (i != 1) {
                        ((PaddedWidget) detail.findByName(buttonIds[i])).setVisible(false);
                    }
                }
                viewNode.setValue("frto", Strings.get("STR_SENDTO"));
            }
        }
        ParkerGame.releaseScreen(detail);
        // Claims never apply to sent mail, so the yjgn1 delete prompt uses the plain wording
        // there.
        if (this.boxType == 2) {
            this.hasUnclaimedAttach = false;
        }
    }

    // checks every visible mail, or clears all checks when every one is already checked
    private void toggleSelectAll(Widget mail) {
        // The list widget lives under the current tab's page.
        FlowContainer flowContainer = (FlowContainer) ((SlotLink) ((Layer) mail).getByKey((Object) mailTabIds[this.boxType])).findByName("maillt");
        // The first pass stays true only if every visible cell with a slct box is checked, and the
        // first unchecked box ends it. The second pass sets every visible box to the opposite; for
        // example, 2 of 3 checked checks all three, and 3 of 3 clears them. An empty list leaves
        // allChecked true and changes nothing.
        boolean allChecked = true;
        Widget cell = flowContainer.firstActiveChild();
        while (true) {
            if (cell == null) {
                break;
            }
            if (cell.isVisible()) {
                PaddedWidget check = (PaddedWidget) cell.findByName("slct");
                if (check != null) {
                    if (check.isSelected()) {
                        check.setSelected(true);
                    } else {
                        allChecked = false;
                        break;
                    }
                }
            }
            cell = cell.next;
        }
        for (Widget other = flowContainer.firstActiveChild(); other != null; other = other.next) {
            if (other.isVisible()) {
                PaddedWidget check = (PaddedWidget) other.findByName("slct");
                if (check != null) {
                    check.setSelected(!allChecked);
                }
            }
        }
    }

    /**
     * Asks the server for one attachment of a mail. The getMailAttach reply drives
     * markAttachClaimed and, during claim-all, the next request.
     */
    private static void claimAttach(String mailId, int index) {
        try {
            ConnectionManager.getInstance().sendPacket(MailRequest.requestMailAttach(RiskSceneController.getInstance().getPlayerId(), mailId, index));
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    // 0: nothing selected, 1: mails selected, 2: a selected mail still holds unclaimed attachments
    private int countSelected(Widget mail) {
        // Rebuilds selectedMailIds from the visible checked cells of the current tab; each cell's
        // listener holds that mail's JSON fields. The attachment scan runs only while the result
        // is still 0, so after the first mail with an unclaimed attachment the others are just
        // collected. Example: two checked mails without unclaimed attachments give 1, and adding
        // one with isGet false makes it 2.
        if (this.selectedMailIds == null) {
            this.selectedMailIds = new Vector();
        }
        this.selectedMailIds.clear();
        FlowContainer flowContainer = (FlowContainer) ((SlotLink) ((Layer) mail).getByKey((Object) mailTabIds[this.boxType])).findByName("maillt");
        int result = 0;
        for (Widget cell = flowContainer.firstActiveChild(); cell != null; cell = cell.next) {
            if (cell.isVisible()) {
                PaddedWidget check = (PaddedWidget) cell.findByName("slct");
                if (check != null && check.isSelected()) {
                    ViewNode node = cell.getListener();
                    if (node != null) {
                        String gId = node.getString("gId");
                        if (gId != null) {
                            this.selectedMailIds.add(gId);
                            if (result == 0 && node.getInt("attachNum") > 0) {
                                ArrayList arrayList = (ArrayList) node.getValue("attach");
                                if (arrayList != null) {
                                    int size = arrayList.size();
                                    for (int i = 0; i < size; i++) {
                                        GameEntity attach = (GameEntity) arrayList.get(i);
                                        // isGet is compared as text, so a missing value counts as
                                        // unclaimed.
                                        result = attach != null && !Boolean.parseBoolean(String.valueOf(attach.getValue("isGet"))) ? 2 : result;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result == 0 && this.selectedMailIds.size() > 0 ? 1 : result;
    }

    /** The HUD's mail button (go(mail)): the mailbox on its system tab, or on the player tab when no system mail is kept. */
    private boolean openMailbox() {
        // Works as a toggle: when the mail scene is already open, it is closed instead.
        Widget mail = ParkerGame.findScene("mail");
        if (mail != null) {
            mail.removeFromParent();
            return true;
        }
        Layer layer = ParkerGame.loadScreen("mail", null);
        ParkerGame.releaseScreen(layer);
        // needsRefresh lets the first listMail reply move to the player tab when the system box is
        // empty.
        resetAttachSlots(layer);
        needsRefresh = true;
        ((ContainerCell) layer.findByName("xtbt")).runEnterScript();
        return true;
    }

    @Override
    public final boolean invoke(Object action, Object[] args) {
        boolean handled;
        if ("go".equals(action) && args.length > 0 && "mail".equals(args[0])) {
            return openMailbox();
        }
        if (handleAction(action, args)) {
            Widget detail = ParkerGame.findScene("yjck");
            if (detail != null) {
                detail.removeFromParent();
            }
            handled = true;
        } else if (handleYjckAction(action, args)) {
            handled = true;
        } else if (handleSendAction(action, args)) {
            handled = true;
        } else {
            boolean numberHandled;
            if (ParkerGame.findScene("mail") != null) {
                Widget numberInput = ParkerGame.findScene("szsr");
                if (numberInput != null) {
                    if ("numbt".equals(action)) {
                        String digit = (String) args[0];
                        // GameUtils.clampNumber rebuilds the text from the current text, the digit
                        // and the range 1 to maxAmount. selectedAmount changes only when the
                        // result is non-empty.
                        this.amountText = GameUtils.clampNumber(this.amountText, digit, 1, this.maxAmount);
                        if (!GameUtils.isEmptyString(this.amountText)) {
                            this.selectedAmount = Integer.parseInt(this.amountText);
                        }
                        GameUtils.setLabelText(numberInput, "number", this.amountText);
                        numberHandled = true;
                    } else if ("clear".equals(action)) {
                        // clear and clsz empty the text but leave selectedAmount, so a later okbt
                        // still applies the last amount, such as the full stack of 20 set by tjfj.
                        GameUtils.setLabelText(numberInput, "number", "");
                        this.amountText = "";
                        numberHandled = true;
                    } else if ("okbt".equals(action)) {
                        // okbt attaches the item with the typed amount, and applyItemAmount closes
                        // the mlbg list.
                        applyItemAmount(this.selectedAmount);
                        this.amountText = "";
                        numberHandled = true;
                    } else if ("clsz".equals(action)) {
                        this.amountText = "";
                        numberHandled = true;
                    } else {
                        numberHandled = false;
                    }
                } else {
                    numberHandled = false;
                }
            } else {
                numberHandled = false;
            }
            handled = numberHandled;
        }
        return handled;
    }

    @Override
    public final boolean accepts(Packet packet) {
        try {
            String action = packet.getCommand();
            if (action.equals("listMail") || action.equals("sendMail") || action.equals("readMail") || action.equals("delMail") || action.equals("newMail") || action.equals("unreadMailCount") || action.equals("rejectMail") || action.equals("autoRejectMail") || action.equals("getMailAttach")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final void onPacket(Packet packet) {
        // A negative code first posts the server's error text, in red, to the message log. The
        // branches below then mostly act only on code 0.
        try {
            String action = packet.getCommand();
            int result = packet.getCode();
            if (result < 0) {
                DataObject data = parseResponse(packet);
                String message = StringUtils.buildXmlElement(GearManager.getInstance().getErrorMessage(-result, data), "sp", new String[]{"ct", "red"});
                RiskSceneController.getInstance().addMessage(message);
            }
            // A list reply may belong to the auction or family screens, chosen by its mailType;
            // only the remaining replies redraw the mailbox.
            if ("listMail".equals(action)) {
                if (result == 0) {
                    DataObject data = parseResponse(packet);
                    if (data != null) {
                        String mailType = data.getString("mailType");
                        if (AuctionScreen.isAuctionMailType(mailType)) { // the auction's mails: myau's tabs 1-3
                            AuctionScreen.getInstance().updateMyAuctionList(data);
                            return;
                        }
                        FamilyMailManager.getInstance();
                        if (FamilyMailManager.handlesMailType(mailType)) {
                            FamilyMailManager.getInstance().onMailList(data);
                        } else {
                            // needsRefresh is consumed on the first mailbox list after
                            // openMailbox. If that reply is an empty S box, it hands over to the
                            // player tab and is not drawn.
                            if (needsRefresh) {
                                needsRefresh = false;
                                int count = data.getInt("count");
                                // no system mail: switch to the player mail tab instead
                                if ("S".equals(mailType) && count == 0) {
                                    Widget mail = ParkerGame.findScene("mail");
                                    if (mail != null) {
                                        ContainerCell playerTab = (ContainerCell) mail.findByName("wjbt");
                                        if (playerTab != null) {
                                            playerTab.isScrollable(); // as a finger: its page comes forward
                                            return;
                                        }
                                    }
                                    return;
                                }
                            }
                            Widget mail = ParkerGame.findScene("mail");
                            if (mail != null) {
                                // The page is chosen by the current boxType, so a reply that
                                // arrives after a tab switch is drawn on the new tab.
                                SlotLink page = (SlotLink) ((Layer) mail).getByKey((Object) mailTabIds[this.boxType]);
                                if (data != null) {
                                    FlowContainer list = (FlowContainer) page.findByName("maillt");
                                    // The page's list is rebuilt from scratch with the reply's
                                    // mails.
                                    list.removeAll();
                                    String listMailType = data.getString("mailType");
                                    String box = data.getString("type");
                                    this.mailCount = data.getInt("count");
                                    // The count label reads count/capacity, for example 12/400 on
                                    // an inbox tab.
                                    GameUtils.setLabelText(page, "count", this.mailCount + "/" + (this.boxType < 2 ? this.maxInboxCount : this.maxOutboxCount));
                                    // The page count is the ceiling of count / 5: 12 mails give 2
                                    // pages plus 1 for the remainder, 3 in all. With 0 mails the
                                    // label reads 0/0.
                                    this.pageCount = this.mailCount / 5;
                                    if (this.mailCount % 5 != 0) {
                                        this.pageCount++;
                                    }
                                    GameUtils.setLabelText(page, "page", (this.pageCount == 0 ? 0 : this.pageIndex) + "/" + this.pageCount);
                                    boolean system = "S".equals(listMailType);
                                    JsonArray mails = data.getArray("data");
                                    long now = RiskSceneController.getInstance().currentTime();
                                    if (mails != null) {
                                        int length = mails.size();
                                        if (length > 0) {
                                            for (int i = 0; i < length; i++) {
                                                DataObject mailData = mails.getObject(i);
                                                String title = mailData.getString("title");
                                                int unread = mailData.getInt("unread");
                                                // days left of the 15 days a mail is kept
                                                int daysLeft = (int) ((1296000000L - (now - mailData.getLong("sendTime"))) / 86400000L);
                                                JsonArray attachments = mailData.getArray("attach");
                                                boolean hasAttach = attachments != null && attachments.size() > 0;
                                                // entry keeps the mail's JSON fields and becomes the
                                                // cell's listener. slmail, countSelected and
                                                // deletion read gId, attachNum and attach back from
                                                // it.
                                                GameEntity entry = GameEntity.create(mailData, null);
                                                int serverNumber = data.getInt("svrId");
                                                // Uses the same sender rule as the detail view,
                                                // except that outbox mail gets a "to:[" prefix.
                                                String sender = "inbox".equals(box) ? system ? Strings.get("STR_MAIL_SYS") : Strings.get("STR_MAIL_PLAYER") + serverNumber + Strings.get("STR_MAIL_SERVER") + mailData.getString("srcName") : "to:[" + serverNumber + Strings.get("STR_MAIL_SERVER") + mailData.getString("dstName");
                                                if (title.length() > 6) {
                                                    title = title.substring(0, 6);
                                                }
                                                entry.setProperty("srcName", (Object) sender);
                                                entry.setProperty("title", (Object) title);
                                                // daysLeft divides the remaining time by one day in
                                                // milliseconds and truncates; for example, a mail
                                                // sent two days ago gives (1296000000 - 172800000) /
                                                // 86400000 = 13. Negative values show as 0.
                                                entry.setProperty("day", daysLeft > 0 ? daysLeft : 0);
                                                ContainerCell cell = (ContainerCell) list.addNode(entry);
                                                cell.setListener(entry);
                                                if (daysLeft <= 3) {
                                                    GameUtils.setLabelInt(cell, "day", 16711680);
                                                }
                                                // The new mark shows only for unread inbox mail.
                                                if (unread == 0) {
                                                    cell.findByName("new").setVisible(false);
                                                }
                                                if ("outbox".equals(box)) {
                                                    cell.findByName("new").setVisible(false);
                                                }
                                                cell.findByName("mask").setVisible(false);
                                                // Only the first attachment decorates the list cell,
                                                // with its taken mask, amount, icon and quality
                                                // frame. Cells without attachments hide rect.
                                                if (hasAttach) {
                                                    DataObject firstAttach = attachments.getObject(0);
                                                    if (firstAttach != null) {
                                                        boolean isGet = firstAttach.getBoolean("isGet");
                                                        Widget mask = cell.findByName("mask");
                                                        if (this.boxType == 2) {
                                                            isGet = false;
                                                        }
                                                        mask.setVisible(isGet);
                                                        DataObject attachData = firstAttach.getObject("data");
                                                        if (attachData != null) {
                                                            entry.setProperty("amount", attachData.getInt("amount"));
                                                            DataObject itemData = attachData.getObject("item_data");
                                                            if (itemData != null) {
                                                                String itemId = itemData.getString("itemId");
                                                                boolean bound = Boolean.parseBoolean(itemData.getString("bound"));
                                                                String icon = GearManager.getInstance().resolveIcon(GearManager.getInstance().getSkillSpellTable().getRecord(itemId));
                                                                if (icon != null) {
                                                                    entry.setProperty("icon", (Object) icon.concat(",").concat("icon/item.tdpk"));
                                                                    int quality = 0;
                                                                    if (itemData.has("quality")) {
                                                                        quality = itemData.getInt("quality");
                                                                    }
                                                                    if (itemData.has("currentQuality")) {
                                                                        quality = itemData.getInt("currentQuality");
                                                                    }
                                                                    CooldownArc.getInstance();
                                                                    CooldownArc.applyRectFrame(quality, bound, cell, "lock");
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    cell.findByName("rect").setVisible(false);
                                                }
                                            }
                                        }
                                    }
                                }
                                // After any mailbox list reply, the compose slot widgets are
                                // fetched again with plus shown and mask and lock hidden. Icon,
                                // amount and listener stay, so items already placed in a draft are
                                // kept.
                                if (this.attachSlots == null) {
                                    this.attachSlots = new Widget[attachSlotIds.length];
                                }
                                for (int i = 0; i < attachSlotIds.length; i++) {
                                    this.attachSlots[i] = mail.findByName(attachSlotIds[i]);
                                    this.attachSlots[i].findByName("plus").setVisible(true);
                                    this.attachSlots[i].findByName("mask").setVisible(false);
                                    Widget lock = this.attachSlots[i].findByName("lock");
                                    if (lock != null) {
                                        lock.setVisible(false);
                                    }
                                }
                            }
                        }
                    }
                }
                // Clears the loading state set by requestList.
                Strings.setLoading(false);
            } else if ("delMail".equals(action)) {
                // A delete reply goes to the auction screen when AuctionScreen.isFriendOpen holds,
                // and to FamilyMailManager when it is active. Otherwise page 1 of the current tab
                // is requested again, the detail view is closed and the unread count is refreshed.
                if (result == 0 && parseResponse(packet) != null) {
                    if (AuctionScreen.isFriendOpen()) { // an auction mail deleted in myau: its tab asked again
                        AuctionScreen.getInstance().refresh();
                        return;
                    }
                    FamilyMailManager.getInstance();
                    if (FamilyMailManager.isActive()) {
                        FamilyMailManager.getInstance().onMailDeleted();
                    } else {
                        requestList(this.boxType, 1);
                        Widget detail = ParkerGame.findScene("yjck");
                        if (detail != null) {
                            detail.removeFromParent();
                        }
                        requestUnreadCount(RiskSceneController.getInstance().getPlayerId());
                    }
                }
            } else if ("readMail".equals(action)) {
                // Opens the detail view for the mail chosen with slmail, then asks for the unread
                // count again, which decides whether the mail button keeps blinking.
                if (result == 0) {
                    DataObject data = parseResponse(packet);
                    if (data != null) {
                        showMailDetail(data);
                    }
                    requestUnreadCount(RiskSceneController.getInstance().getPlayerId());
                }
            } else if ("getMailAttach".equals(action)) {
                if (result == 0) {
                    DataObject data = parseResponse(packet);
                    if (data != null) {
                        String mailId = data.getString("gId");
                        if (AuctionScreen.isFriendOpen()) { // an auction mail's item taken in myau
                            AuctionScreen.getInstance().refreshMailList(mailId);
                            return;
                        }
                        FamilyMailManager.getInstance();
                        if (FamilyMailManager.isActive()) {
                            FamilyMailManager.getInstance().onAttachClaimed(mailId);
                        } else {
                            // index is the attachment position just claimed. Example of claim-all
                            // with attachments 0 and 2 unclaimed: yjgn 2 claims (mail, 0), and
                            // that reply drops the pair and claims (mail, 2). The next reply finds
                            // the vectors empty, ends claimingAll and deletes the mail with
                            // deleteCurrent.
                            int index = data.getInt("index");
                            markAttachClaimed(index);
                            // claiming all: request the next attachment, then delete the mail
                            if (this.claimingAll) {
                                if (this.attachMailIds.size() > 0) {
                                    String nextMailId = (String) this.attachMailIds.elementAt(0);
                                    index = ((Integer) this.attachIndexes.elementAt(0)).intValue();
                                    claimAttach(nextMailId, index);
                                } else {
                                    this.claimingAll = false;
                                    deleteCurrent();
                                }
                            }
                        }
                    }
                }
            } else if ("sendMail".equals(action)) {
                // On success, the family mail panel is told, its fmlymail scene is closed,
                // isScrollable is called on the mailbox's yfbt cell, a toast is shown and the
                // recipient is cleared. On failure, the error text appears as a toast as well as
                // in the log above.
                if (result == 0) {
                    FamilyMailPanel.onMailSent();
                    Widget familyMail = ParkerGame.findScene("fmlymail");
                    if (familyMail != null) {
                        familyMail.removeFromParent();
                    }
                    Widget mail = ParkerGame.findScene("mail");
                    if (mail != null) {
                        ((ContainerCell) mail.findByName("yfbt")).isScrollable();
                    }
                    Strings.showToast(Strings.get("STR_MAIL_SEND_SUCCESS"));
                    this.targetName = "";
                } else {
                    DataObject data = parseResponse(packet);
                    Strings.showToast(GearManager.getInstance().getErrorMessage(-result, data));
                }
            } else if ("newMail".equals(action)) {
                // A pushed new mail starts the blink task unless FamilyMailManager handles its
                // type.
                if (result == 0) {
                    DataObject data = parseResponse(packet);
                    if (data != null) {
                        DataObject mailData = data.getObject("data");
                        if (mailData != null) {
                            String mailType = mailData.getString("type");
                            FamilyMailManager.getInstance();
                            if (!FamilyMailManager.handlesMailType(mailType)) {
                                scheduleUnreadPoll();
                            }
                        }
                    }
                }
            } else if ("unreadMailCount".equals(action)) {
                // The flag is cleared before the check, so with no unread mail left, the next
                // execute run leaves the icon visible and returns true.
                this.timerScheduled = false;
                if (result == 0) {
                    DataObject data = parseResponse(packet);
                    if (data != null && data.getInt("err") == 0 && data.getInt("count") > 0) {
                        scheduleUnreadPoll();
                    }
                }
            }
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads element 6 of the packet's JSON array as the reply body and parses it. Any failure,
     * including a missing element or a body that is not an object, yields null.
     */
    private static DataObject parseResponse(Packet packet) {
        DataObject dataObject;
        try {
            String body = (String) packet.getJsonArray().get(6);
            dataObject = (DataObject) new JsonParser(body).nextValue();
        } catch (Exception e) {
            e.printStackTrace();
            dataObject = null;
        }
        return dataObject;
    }

    /**
     * Opens the compose tab addressed to name, loading the mail scene first when it is closed.
     * refreshTitle is cleared so the next yjit keeps the name in totxt. The slots and the title
     * and body fields are reset either way.
     */
    public final void openMailTo(String name) {
        this.targetName = name;
        Widget mail = ParkerGame.findScene("mail");
        this.refreshTitle = false;
        if (mail == null) {
            Layer layer = ParkerGame.loadScreen("mail", null);
            ParkerGame.releaseScreen(layer);
            ((EditField) layer.findByName("totxt")).setText(name);
            resetAttachSlots(layer);
            ((ContainerCell) layer.findByName("xxbt")).isScrollable();
            return;
        }
        ((EditField) mail.findByName("totxt")).setText(name);
        resetAttachSlots(mail);
        ((ContainerCell) mail.findByName("xxbt")).isScrollable();
    }

    // starts the task that blinks the mail button icon
    private void scheduleUnreadPoll() {
        // The flag is set every time, but the task is added only when task 4103 is not already
        // held, so repeated new-mail pushes never stack tasks. It is scheduled with the values
        // 10000 and 500.
        this.timerScheduled = true;
        if (!TaskWorker.instance.hasJob(this, 4103)) {
            TaskWorker.instance.scheduleWithInterval(this, 4103, 10000L, 500L);
        }
    }

    /**
     * Empties all three compose slots: plus is shown, mask, icon, amount and lock are hidden, and
     * the listener is dropped, which is what marks a slot empty for sdmail. It also clears the
     * tltxt and cont edit fields. The slot widgets are fetched again each time, so the cache
     * follows the current mail scene.
     */
    private void resetAttachSlots(Widget mail) {
        if (this.attachSlots == null) {
            this.attachSlots = new Widget[attachSlotIds.length];
        }
        for (int i = 0; i < attachSlotIds.length; i++) {
            this.attachSlots[i] = mail.findByName(attachSlotIds[i]);
            this.attachSlots[i].findByName("plus").setVisible(true);
            this.attachSlots[i].findByName("mask").setVisible(false);
            this.attachSlots[i].findByName("icon").setVisible(false);
            this.attachSlots[i].findByName("amount").setVisible(false);
            this.attachSlots[i].setListener(null);
            Widget lock = this.attachSlots[i].findByName("lock");
            if (lock != null) {
                lock.setVisible(false);
            }
        }
        ((EditField) mail.findByName("tltxt")).setText("");
        ((EditField) mail.findByName("cont")).setText("");
    }

    /**
     * Handles the actions of the yjck detail view, and only while it is open. Otherwise it returns
     * false so invoke moves on to the compose handler.
     */
    private boolean handleYjckAction(Object action, Object[] args) {
        Widget detail = ParkerGame.findScene("yjck");
        if (detail == null) {
            return false;
        }
        if ("ycck".equals(action)) {
            detail.removeFromParent();
            return true;
        } else if ("fjbt".equals(action)) {
            // args[0] is the slot node built by showMailDetail. On an inbox tab an unclaimed
            // attachment is claimed and a taken one is shown; on the outbox the item is only
            // shown.
            ViewNode viewNode = (ViewNode) args[0];
            if (viewNode != null) {
                BagItem bagItem = (BagItem) viewNode.getValue("bagItem");
                if (this.boxType < 2) {
                    boolean isGet = Boolean.parseBoolean(viewNode.getString("isGet"));
                    if (bagItem != null) {
                        if (!isGet) {
                            claimAttach(viewNode.getString("gId"), viewNode.getInt("index"));
                        } else {
                            CooldownArc.getInstance().showItemWithDiscard(bagItem, false);
                        }
                    }
                } else {
                    CooldownArc.getInstance().showItemWithDiscard(bagItem, false);
                }
            }
            return true;
        } else if ("yjgn".equals(action)) {
            switch (Integer.parseInt((String) args[0])) {
                case 0:
                    // Reply: the sender text shown in the detail view, minus its first four
                    // characters, becomes the recipient of a new mail.
                    ViewNode detailNode = detail.getListener();
                    if (detailNode != null) {
                        this.targetName = detailNode.getString("srcName");
                        this.targetName = this.targetName.substring(4);
                        openMailTo(this.targetName);
                    }
                    break;
                case 1:
                    // The dialog's confirm button returns as rdsc, which deletes the mail being
                    // read.
                    Strings.showDialog(Strings.get("STR_CZQR"), this.hasUnclaimedAttach ? Strings.get("STR_SCFJ") : Strings.get("STR_SCYJ"), new String[]{Strings.get("STR_OK"), Strings.get("STR_CANCEL")}, new String[]{"rdsc", "cancel"});
                    break;
                case 2:
                    if (this.attachMailIds.isEmpty()) { // each attachment already taken on its own
                        break;
                    }
                    // The button is disabled once the chain starts, so a second press cannot start
                    // another one; later claims come from getMailAttach replies.
                    this.claimingAll = true;
                    String mailId = (String) this.attachMailIds.elementAt(0);
                    if (mailId != null) {
                        claimAttach(mailId, ((Integer) this.attachIndexes.elementAt(0)).intValue());
                        ((PaddedWidget) detail.findByName("yjgn2")).setEnabled(false);
                    }
                    break;
                default:
                    break;
            }
            return true;
        } else if ("rdsc".equals(action)) {
            try {
                deleteCurrent();
            } catch (DataException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends one delMail for all ids in selectedMailIds: to the outbox when boxType is 2 or more,
     * to the inbox otherwise. Nothing is sent when the list is empty.
     */
    private void deleteSelected() throws DataException {
        int size = this.selectedMailIds.size();
        if (size > 0) {
            JsonArray jsonArray = new JsonArray();
            for (int i = 0; i < size; i++) {
                jsonArray.add(this.selectedMailIds.elementAt(i));
            }
            Packet deleteRequest = MailRequest.requestDeleteMail(RiskSceneController.getInstance().getPlayerId(), this.boxType < 2 ? "inbox" : "outbox", jsonArray);
            ConnectionManager.getInstance().sendPacket(deleteRequest);
        }
    }

    /**
     * Handles the compose form while the mail scene is open: edit-field mirrors, slot picking,
     * item picking from mlbg, attaching and sending.
     */
    private boolean handleSendAction(Object action, Object[] args) {
        boolean handled = true;
        if (ParkerGame.findScene("mail") == null) {
            handled = false;
        } else if ("tltxt".equals(action)) {
            // The edit fields report their text through these actions, and the stored values are
            // the draft that sdmail reads.
            this.titleText = (String) args[0];
        } else if ("totxt".equals(action)) {
            this.targetName = (String) args[0];
        } else if ("cont".equals(action)) {
            this.contentText = (String) args[0];
        } else if ("slfj".equals(action)) {
            // args[0] is the slot index as text and args[1] the slot's node, which is null for an
            // empty slot. A filled slot shows its bag item, found by the gId that applyItemAmount
            // stored, and sets itemSelected so the next tjfj empties it. An empty slot opens the
            // item list.
            this.selectedSlotIndex = Integer.parseInt((String) args[0]);
            ViewNode slotNode = (ViewNode) args[1];
            this.itemSelected = false;
            if (slotNode != null) {
                String gId = slotNode.getString("gId");
                if (!GameUtils.isEmptyString(gId)) {
                    // The bag item is looked up by gId in CooldownArc's item map; if it is
                    // missing, only the detail popup is skipped.
                    BagItem bagItem = (BagItem) CooldownArc.getInstance().getItems().get(gId);
                    if (bagItem != null) {
                        CooldownArc.getInstance().showItemDetail(bagItem, false, false, true, true, false);
                    }
                    this.itemSelected = true;
                } else {
                    showItemsToSend();
                }
            } else {
                showItemsToSend();
            }
        } else if ("sdmail".equals(action)) {
            // ownServer appears only in the hint toast about the expected recipient format.
            int ownServer = GameUtils.parseServerId(RiskSceneController.getInstance().getPlayerId());
            boolean valid;
            // the recipient is written as "[" + server number + STR_MAIL_SERVER + name
            check: {
                // Validation runs in a labelled block so the digit check can leave it at once.
                // Example: "[12" + STR_MAIL_SERVER + name passes and sets targetServerId to 12.
                // "12" + STR_MAIL_SERVER + name fails the "[" test and "[1a" + STR_MAIL_SERVER +
                // name fails the digit test; both show the format hint.
                if (GameUtils.isEmptyString(this.targetName)) {
                    Strings.showToast(Strings.get("STR_QSRSJR"), 1000);
                    valid = false;
                } else {
                    this.targetName = this.targetName.trim();
                    if (GameUtils.isEmptyString(this.targetName)) {
                        Strings.showToast(Strings.get("STR_QSRSJR"), 1000);
                        valid = false;
                    } else if (this.targetName.length() > 3 && this.targetName.startsWith("[") && this.targetName.indexOf(Strings.get("STR_MAIL_SERVER")) > 1) {
                        // An empty or blank title or body is replaced with "hi" before sending.
                        if (GameUtils.isEmptyString(this.titleText)) {
                            this.titleText = "hi";
                        } else {
                            this.titleText = this.titleText.trim();
                            if (GameUtils.isEmptyString(this.titleText)) {
                                this.titleText = "hi";
                            }
                        }
                        if (GameUtils.isEmptyString(this.contentText)) {
                            this.contentText = "hi";
                        } else {
                            this.contentText = this.contentText.trim();
                            if (GameUtils.isEmptyString(this.contentText)) {
                                this.contentText = "hi";
                            }
                        }
                        int serverEnd = this.targetName.indexOf(Strings.get("STR_MAIL_SERVER"));
                        String serverText = this.targetName.substring(1, serverEnd);
                        for (int i = 0; i < serverText.length(); i++) {
                            char ch = serverText.charAt(i);
                            if (ch < '0' || ch > '9') {
                                // The hint uses the user's own server number as the example of the
                                // expected form.
                                Strings.showToast(Strings.get("STR_MYSRDF").concat("[") + ownServer + Strings.get("STR_MAIL_SERVER").concat(Strings.get("STR_MAIL_NAME")));
                                valid = false;
                                break check;
                            }
                        }
                        this.targetServerId = Integer.parseInt(serverText);
                        valid = true;
                    } else {
                        Strings.showToast(Strings.get("STR_MYSRDF").concat("[") + ownServer + Strings.get("STR_MAIL_SERVER").concat(Strings.get("STR_MAIL_NAME")));
                        valid = false;
                    }
                }
            }
            if (valid) {
                String serverId = RiskSceneController.getInstance().getPlayerId();
                String senderName = PlayerUnit.mainPlayer.getName();
                try {
                    // Each non-empty slot becomes {type: 2, data: {gId, amount}}, where gId is the
                    // bag item's tag stored by applyItemAmount. Empty slots are skipped, so zero
                    // to three attachments are sent.
                    JsonArray attachments = new JsonArray();
                    for (int i = 0; i < this.attachSlots.length; i++) {
                        ViewNode slotNode = this.attachSlots[i].getListener();
                        if (slotNode != null) {
                            String gId = slotNode.getString("gId");
                            if (!GameUtils.isEmptyString(gId)) {
                                int amount = slotNode.getInt("amount");
                                DataObject attach = new DataObject();
                                attach.put("type", 2);
                                DataObject attachData = new DataObject();
                                attachData.put("gId", gId);
                                attachData.put("amount", amount);
                                attach.put("data", attachData);
                                attachments.add(attach);
                            }
                        }
                    }
                    // The recipient name is the text after the first ']', or the whole target text
                    // when it holds none. The mail goes out with type U to targetServerId.
                    int nameStart = this.targetName.indexOf("]");
                    Packet sendRequest = MailRequest.requestSendMail(serverId, this.contentText, "U", this.targetServerId, senderName, attachments, this.titleText, this.targetName.substring(nameStart + 1));
                    ConnectionManager.getInstance().sendPacket(sendRequest);
                } catch (DataException e) {
                    e.printStackTrace();
                }
            }
        } else if ("fjlt".equals(action)) {
            // args[0] is the node built by showItemsToSend and args[1] its cell. The rect
            // highlight moves from the previous cell to this one.
            ViewNode itemNode = (ViewNode) args[0];
            if (this.selectedSlot != null) {
                this.selectedSlot.findByName("rect").setVisible(false);
            }
            Widget cell = (Widget) args[1];
            if (cell != null) {
                this.selectedSlot = cell;
                cell.findByName("rect").setVisible(true);
            }
            if (itemNode != null) {
                this.selectedItem = (BagItem) itemNode.getValue("bagItem");
                if (this.selectedItem != null) {
                    CooldownArc.getInstance().showItemDetail(this.selectedItem, false, false, true, false, false);
                }
            }
        } else if ("tjfj".equals(action)) {
            // After slfj on a filled slot, this empties it; otherwise the picked item is attached,
            // with its whole stack as both default and upper bound. Example: a stack of 20 opens
            // the number input preset to 20, and okbt attaches the amount typed; a stack of 1 is
            // attached at once.
            if (this.itemSelected) {
                this.attachSlots[this.selectedSlotIndex].findByName("amount").setVisible(false);
                this.attachSlots[this.selectedSlotIndex].findByName("icon").setVisible(false);
                this.attachSlots[this.selectedSlotIndex].findByName("plus").setVisible(true);
                this.attachSlots[this.selectedSlotIndex].setListener(null);
                Widget lock = this.attachSlots[this.selectedSlotIndex].findByName("lock");
                if (lock != null) {
                    lock.setVisible(false);
                }
            } else if (this.selectedItem != null) {
                int count = this.selectedItem.getStack();
                this.maxAmount = count;
                this.selectedAmount = count;
                this.amountText = Integer.toString(count);
                if (count > 1) {
                    Strings.showNumberInput(count);
                } else {
                    applyItemAmount(count);
                }
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Deletes only currentMailId, from the outbox when boxType is 2 or more. It is used by the
     * rdsc dialog and at the end of claim-all.
     */
    private void deleteCurrent() throws DataException {
        JsonArray jsonArray = new JsonArray();
        jsonArray.add(this.currentMailId);
        Packet deleteRequest = MailRequest.requestDeleteMail(RiskSceneController.getInstance().getPlayerId(), this.boxType < 2 ? "inbox" : "outbox", jsonArray);
        ConnectionManager.getInstance().sendPacket(deleteRequest);
    }

    /**
     * Fills a new mlbg screen with the unequipped bag items; each cell's node holds icon, itemTpl
     * and bagItem. cout is set only when the template's stackMax exceeds 1, and a stackMax that
     * cannot be read counts as 0. Items without a template are left out, and an empty bag shows a
     * toast instead of the screen.
     */
    private static void showItemsToSend() {
        Vector items = CooldownArc.getInstance().getUnequippedBagItems();
        int size = items.size();
        if (size > 0) {
            Layer layer = ParkerGame.loadScreen("mlbg", null);
            FlowContainer flowContainer = (FlowContainer) layer.findByName("fjlt");
            if (flowContainer != null) {
                for (int i = 0; i < size; i++) {
                    BagItem bagItem = (BagItem) items.elementAt(i);
                    int count = bagItem.getStack();
                    DataObject template = bagItem.getTemplate();
                    if (template != null) {
                        String icon = GearManager.getInstance().resolveIcon(template);
                        int stackMax;
                        try {
                            stackMax = template.getInt("stackMax");
                        } catch (DataException e) {
                            e.printStackTrace();
                            stackMax = 0;
                        }
                        String itemId = bagItem.getItemId();
                        ViewNode viewNode = new ViewNode();
                        ContainerCell containerCell = (ContainerCell) flowContainer.addNode(viewNode);
                        containerCell.setListener(viewNode);
                        if (stackMax > 1) {
                            viewNode.setInt("cout", count);
                        }
                        viewNode.setValue("icon", icon.concat(",").concat("icon/item.tdpk"));
                        viewNode.setValue("itemTpl", itemId);
                        viewNode.setValue("bagItem", bagItem);
                        CooldownArc.getInstance();
                        CooldownArc.applyRankFrame(bagItem, containerCell);
                        containerCell.findByName("rect").setVisible(false);
                    }
                }
            }
            ParkerGame.releaseScreen(layer);
            return;
        }
        Strings.showToast(Strings.get("STR_MAIL_NO_ITEM_SEND"), 1000);
    }

    @Override
    public final boolean execute(int taskId) {
        if (taskId == 4103) {
            Screen screen = RiskSceneController.getInstance().getMainView();
            if (screen != null) {
                PaddedWidget mailButton = (PaddedWidget) screen.findByName("mailbt");
                if (mailButton != null) {
                    Widget icon = mailButton.findByName("icon");
                    if (icon != null) {
                        icon.setVisible(!icon.isVisible());
                        if (!this.timerScheduled) {
                            icon.setVisible(true);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Passes this instance to TaskWorker.removeTask and clears the blink flag.
     */
    public final void unregisterTimer() {
        TaskWorker.instance.removeTask(this);
        this.timerScheduled = false;
    }

    @Override
    public final void onRemoved(int i) {
    }
}
