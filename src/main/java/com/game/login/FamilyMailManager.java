package com.game.login;

import com.game.actor.PlayerUnit;
import com.game.base.GameEntity;
import com.game.message.MailRequest;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.util.AppLog;

/**
 * The family mails (mailType "F", sent by the family leader from the "fmlymail" panel).
 * MailManager passes it the mail replies of that type, and the delete and attachment replies
 * while the family mail list is the one on screen.
 */
public final class FamilyMailManager {
    /** mailType of the mails a family leader sends to the whole family. */
    static final String MAIL_TYPE = "F";
    /** The family mail scene and its list of received family mails. */
    static final String SCENE = "fmlymail";
    private static final String LIST = "maillt";
    private static final int PAGE_SIZE = 5;
    private static FamilyMailManager instance;
    /** Set once a family mail list was shown; the list counts as open while its scene is up. */
    private boolean listShown;

    private FamilyMailManager() {
    }

    public static FamilyMailManager getInstance() {
        if (instance == null) {
            instance = new FamilyMailManager();
        }
        return instance;
    }

    /** true for the mail type this module lists instead of the mail box. */
    public static boolean handlesMailType(String mailType) {
        return MAIL_TYPE.equals(mailType);
    }

    /** true while the family mail list is on screen: mail deletes and attachment claims then belong to it. */
    public static boolean isActive() {
        return instance != null && instance.listShown && ParkerGame.findScene(SCENE) != null;
    }

    /** Asks the server for the first page of family mails. */
    final void requestList() {
        try {
            ConnectionManager.getInstance().sendPacket(MailRequest.requestMailList(PlayerUnit.mainPlayer.getGId(), 0, PAGE_SIZE, MAIL_TYPE, "inbox"));
        } catch (DataException e) {
            AppLog.logException(this, e);
        }
    }

    /** A listMail reply of mailType "F": fills the family mail list. */
    public final void onMailList(DataObject data) {
        Widget scene = ParkerGame.findScene(SCENE);
        if (scene == null || data == null) {
            return;
        }
        FlowContainer list = (FlowContainer) scene.findByName(LIST);
        if (list == null) {
            return;
        }
        this.listShown = true;
        list.clearChildren();
        try {
            JsonArray mails = data.getArray("data");
            int length = mails == null ? 0 : mails.size();
            for (int i = 0; i < length; i++) {
                DataObject mailData = mails.getObject(i);
                GameEntity entry = GameEntity.create(mailData, null);
                Widget cell = list.addNode(entry);
                if (cell == null) {
                    continue;
                }
                setMarkVisible(cell, "new", mailData.getInt("unread") != 0);
                JsonArray attachments = mailData.getArray("attach");
                boolean claimed = false;
                if (attachments != null && attachments.size() > 0) {
                    claimed = attachments.getObject(0).getBoolean("isGet");
                }
                setMarkVisible(cell, "mask", claimed);
            }
        } catch (DataException e) {
            AppLog.logException(this, e);
        }
    }

    /** A family mail was deleted: the list is asked for again. */
    public final void onMailDeleted() {
        Widget detail = ParkerGame.findScene("yjck");
        if (detail != null) {
            detail.removeFromParent();
        }
        requestList();
    }

    /** The attachment of family mail mailId was taken: its row shows the taken mark. */
    public final void onAttachClaimed(String mailId) {
        Widget scene = ParkerGame.findScene(SCENE);
        if (scene == null || mailId == null) {
            return;
        }
        FlowContainer list = (FlowContainer) scene.findByName(LIST);
        for (Widget cell = list == null ? null : list.firstActiveChild(); cell != null; cell = cell.next) {
            if (cell.getListener() instanceof GameEntity && mailId.equals(((GameEntity) cell.getListener()).getGId())) {
                setMarkVisible(cell, "mask", true);
            }
        }
    }

    private static void setMarkVisible(Widget cell, String name, boolean visible) {
        Widget mark = cell.findByName(name);
        if (mark != null) {
            mark.setVisible(visible);
        }
    }
}
