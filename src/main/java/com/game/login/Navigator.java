/*
 * Runs the game's chat: it accepts chat packets, keeps a channel history of at most 50 messages,
 * per-partner private message lists and a queue of bugle messages, and renders them as markup into
 * ReflowText widgets and Sprite notices. onPacket sorts incoming messages into those stores and
 * triggers redraws. invoke receives UI tags and link clicks and passes each one through a fixed
 * chain of handlers: chat window, bugle dialog, channel tabs, send, private chat, face and bag
 * picker, item links and the player menu. The composed text (inputText, inputDisplay,
 * chatTextField, truncateLength) is shared by whichever input dialog is showing, so that handler
 * order decides which dialog an edit reaches. Two repeating tasks, 533 and 534, rotate the bugle
 * banner and blink the private message notice.
 */
package com.game.login;

import com.badlogic.gdx.graphics.Color;
import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.actor.Sprite;
import com.game.base.GameEntity;
import com.game.base.MessageEntity;
import com.game.config.GearManager;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.item.PlainItem;
import com.game.message.ChatRequest;
import com.game.message.GoodsRequest;
import com.game.message.ResultCache;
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
import com.cyvetra.engine.widget.Option;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.engine.widget.ScrollPane;
import com.cyvetra.engine.widget.SelectionGroup;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.JsonParser;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.net.Packet;
import com.cyvetra.util.Utils;
import com.cyvetra.text.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single shared instance, reached through getInstance, serves at once as packet filter and
 * listener, UI action invoker and repeating task, so every callback below reads and writes the
 * same fields. Which dialog is open (chatui, pchat, chuan, pbag) is never stored. Each handler
 * looks it up by scene name when it runs, and that lookup decides which handler a tag reaches.
 */
public final class Navigator implements PacketHandler, ActivityListener, PacketFilter, PacketListener, Invoker, Task {
    /**
     * Created on the first call to getInstance and then reused; clearHistory empties its stores
     * without replacing it.
     */
    private static Navigator instance;
    /**
     * Link colors indexed by quality minus two in getQualityColor. Qualities 2 to 7 map to the six
     * entries, so quality 4 gives hr_blue, and any other quality falls back to hr_white.
     */
    private static final String[] qualityColors = new String[]{"hr_white", "hr_green", "hr_blue", "hr_purple", "hr_orange", "hr_yellow"};
    /**
     * Bugle queue size from the server's getBugleSize reply; the bugle action refuses to send
     * while it is at or above 1000.
     */
    private int bugleCount;
    /**
     * Result field at index 5 of the most recent packet; a negative value marks an error, and its
     * negation selects the error text.
     */
    int resultCode;
    /**
     * Raw composed text holding face tokens such as {f:07} and item tokens such as [tag]; this is
     * what gets sent and what extractMatches scans for mentions.
     */
    String inputText;
    /**
     * Markup form of inputText, with faces turned into img tags and bag item tags into links,
     * shown in the edit field and rebuilt after every edit.
     */
    String inputDisplay;
    /**
     * Tag of the bag item last tapped through bbox; the item-adding branch of invoke appends it
     * into inputText.
     */
    String selectedBoxId;
    /**
     * Edit field of the input dialog currently showing: ctext in chatui, ptext in pchat or citext
     * in chuan. Dialogs reassign it when they open or close, and face insertion looks one up in
     * that order while it is null.
     */
    EditField chatTextField;
    /**
     * Time of the last channel message handled in onPacket; isRecentlyActive measures against it.
     */
    private long lastMessageTime;
    /**
     * Bugle message now on the banner, or null when none; task 533 advances it from bugleQueue.
     */
    private MessageEntity currentBugle;
    /**
     * When currentBugle went on the banner; task 533 compares the elapsed time with the message's
     * protectTime and delay.
     */
    private long bugleShownAt;
    /**
     * Item template id of the bugle kind chosen in the chuan dialog; openBugleDialog starts it at
     * itemTemplate-50052 and stcyl replaces it.
     */
    private String selectedBugleType;
    /**
     * Channel messages, oldest first, kept at no more than 50 by addRecentMessage; private
     * messages go to messagesByPlayer instead.
     */
    private Vector recentMessages = new Vector();
    /**
     * Last send time per channel index, compared with cooldownMs at that index before a send; the
     * array has ten slots, one per channel position.
     */
    private long[] lastSendTimes = new long[10];
    /**
     * Bugle messages waiting for the banner, taken from the front by task 533.
     */
    private Vector bugleQueue = new Vector();
    /**
     * Private chat partners, each a GameEntity whose time property orders them in trimContacts.
     */
    private LinkedList recentContacts = new LinkedList();
    /**
     * Private messages per partner gId, each list in arrival order; a partner's list is dropped
     * when trimContacts removes that partner.
     */
    private HashMap messagesByPlayer = new HashMap();
    /**
     * Channel the send action targets; it starts on channelKeys[7], which the send path allows
     * only from level 10.
     */
    String chatChannel = channelKeys[7];
    /**
     * Visible tail length for the edit field. handleChatAction and handleBagAction set 12 and the
     * private chat path sets 8; handleInputEvent and truncateTail read whichever value was set
     * last.
     */
    private int truncateLength = 12;
    /** The chat input's tokens (the callers' pattern literals are blank): a face {f:NN}, an item [itemId]. */
    private static final String FACE_TOKEN = "\\{f:\\d+\\}";
    private static final String ITEM_TOKEN = "\\[[^\\[\\]]+\\]";
    /**
     * Item tags inserted into the current message; the item-adding branch allows three, and
     * clearInput empties the list.
     */
    Vector  mentionedNames = new Vector();
    /**
     * Channel key the chat log shows, or null to show every channel; the tab actions in invoke set
     * it.
     */
    String chatFilter = null;

    /**
     * Counts messages from playerId whose acknowledged flag is false. A null or empty id, or a
     * partner with no list, gives 0. showPrivateChat marks the open partner's messages
     * acknowledged, so only other partners report unread counts.
     */
    private int countUnread(String playerId) {
        int i = 0;
        if (!Utils.isNullOrEmpty(playerId)) {
            LinkedList linkedList = (LinkedList) this.messagesByPlayer.get(playerId);
            if (linkedList != null) {
                for (int i2 = 0; i2 < linkedList.size(); i2++) {
                    if (!((MessageEntity) linkedList.get(i2)).isAcknowledged()) {
                        i++;
                    }
                }
            }
        }
        return i;
    }

    /**
     * Builds the contact record used by the private chat list and the pinfo notice. gameId must
     * parse as an int; both callers replace an empty one with the main player's gameId first. A
     * gameId above 0 gives the STR_GAMEID text, so 3 shows that template filled with 3, while 0 or
     * less shows STR_OFFLINE.
     */
    private GameEntity createContact(String playerId, String playerName, int level, String gameId, String classId, String gender, long timestamp) {
        GameEntity gameEntity = new PlayerRecord(this, (byte) 0);
        gameEntity.setProperty("gId", playerId);
        gameEntity.setProperty("name", playerName);
        gameEntity.setProperty("gameId", gameId);
        gameEntity.setProperty("level", level);
        gameEntity.setProperty("gender", gender);
        gameEntity.setProperty("class", classId);
        gameEntity.setProperty("time", timestamp);
        String gameStatus = String.format(Strings.get("STR_GAMEID"), new Object[]{gameId});
        gameEntity.setProperty("ginfo", Integer.parseInt(gameId) > 0 ? gameStatus : Strings.get("STR_OFFLINE"));
        gameEntity.setProperty("linfo", String.format(Strings.get("STR_LEVEL"), new Object[]{Integer.valueOf(level)}));
        gameEntity.setProperty("", "");
        return gameEntity;
    }

    /**
     * Collects each token found in input with its first and last characters cut off. With the item
     * pattern, 'hi [a1] and [b2]' yields ['a1', 'b2']; text without tokens yields an empty array.
     * The send paths pass the result as the message's mentions.
     */
    private static JsonArray extractMatches(String input, String pattern) {
        Matcher match = Pattern.compile(pattern.length() > 0 ? pattern : ITEM_TOKEN).matcher(input);
        JsonArray namesArray = new JsonArray();
        for (boolean found = match.find(); found; found = match.find()) {
            String name = match.group();
            namesArray.add(name.substring(1, name.length() - 1));
        }
        return namesArray;
    }

    private static String formatMatches(String input, String pattern, String outputFormat) {
        // An empty pattern falls back to FACE_TOKEN. Each match is replaced by outputFormat filled
        // with the text from its fourth character up to the closing brace, so {f:07} becomes the
        // img tag for icon_face_07. Text outside matches is copied unchanged by appendTail.
        Matcher match = Pattern.compile(pattern.length() > 0 ? pattern : FACE_TOKEN).matcher(input);
        StringBuffer sb = new StringBuffer();
        for (boolean found = match.find(); found; found = match.find()) {
            String faceMatch = match.group();
            match.appendReplacement(sb, String.format(outputFormat, new Object[]{faceMatch.substring(3, faceMatch.length() - 1)}));
        }
        match.appendTail(sb);
        return sb.toString();
    }

    private static String linkifyNames(String input, ArrayList gameObjects, String pattern) {
        // For each bracketed token, a bag item with that tag wins; otherwise gameObjects is
        // searched for an entry whose id text equals the tag. A token with no match gets no
        // appendReplacement call, and because the append position moves only on such calls, the
        // token stays in the output as typed. gameObjects may be null, as the input paths pass it,
        // and then only bag items become links.
        Matcher nameMatch = Pattern.compile(pattern.length() > 0 ? pattern : ITEM_TOKEN).matcher(input);
        StringBuffer sb = new StringBuffer();
        for (boolean found = nameMatch.find(); found; found = nameMatch.find()) {
            String inputName = nameMatch.group();
            inputName = inputName.substring(1, inputName.length() - 1);
            BagItem bagItem = (BagItem) CooldownArc.getInstance().getItems().get(inputName);
            if (bagItem != null) {
                String linkColor = getQualityColor(bagItem.getQuality());
                Object[] objArr = new Object[]{bagItem.getTag(), bagItem.getName()};
                // The link target sopen(tag) is what handleLinkClick receives when the link is
                // tapped; the color follows the item's quality.
                nameMatch.appendReplacement(sb, String.format("[<a href=\"sopen(%s)\" ct=\"" + linkColor + "", objArr));
            } else if (gameObjects != null) {
                int size = gameObjects.size();
                for (int index = 0; index < size; index++) {
                    GameEntity gameObject = (GameEntity) gameObjects.get(index);
                    String id = gameObject.getText("");
                    String itemId = gameObject.getText("itemId");
                    int quality = 0;
                    if (itemId != null) {
                        DataObject record = GearManager.getInstance().getSkillSpellTable().getRecord(itemId);
                        if (record != null) {
                            try {
                                // Gear takes the quality stored on the carried object as
                                // currentQuality, and anything else takes the template's quality.
                                // A DataException is printed and leaves quality at 0, which
                                // getQualityColor renders in the first color.
                                quality = "gear".equals(record.getString("type")) ? gameObject.getInt2("currentQuality") : record.getInt("quality");
                            } catch (DataException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    String linkColor = getQualityColor(quality);
                    if (id != null && id.equals(inputName)) {
                        String nameText = gameObject.getText("name");
                        nameMatch.appendReplacement(sb, String.format("[<a href=\"sopen(%s)\" ct=\"" + linkColor + "", new Object[]{id, nameText}));
                        break;
                    }
                }
            }
        }
        nameMatch.appendTail(sb);
        return sb.toString();
    }

    private static String linkifyNamesWithSuffix(String input, ArrayList gameObjects, String pattern, String suffix) {
        // Same lookup as linkifyNames, but each replacement also carries suffix after the link;
        // renderChat and appendChatLineCompact pass the message's channel icon tag there.
        Matcher nameMatch = Pattern.compile(pattern.length() > 0 ? pattern : ITEM_TOKEN).matcher(input);
        StringBuffer sb = new StringBuffer();
        for (boolean found = nameMatch.find(); found; found = nameMatch.find()) {
            String inputName = nameMatch.group();
            inputName = inputName.substring(1, inputName.length() - 1);
            BagItem bagItem = (BagItem) CooldownArc.getInstance().getItems().get(inputName);
            if (bagItem != null) {
                Object[] objArr = new Object[]{bagItem.getTag(), bagItem.getName()};
                nameMatch.appendReplacement(sb, String.format("[</sp><a href=\"sopen(%s)\" ct=\"" + getQualityColor(bagItem.getQuality()) + "" + suffix + "]", objArr));
            } else if (gameObjects != null) {
                int objectCount = gameObjects.size();
                for (int index = 0; index < objectCount; index++) {
                    GameEntity gameObject = (GameEntity) gameObjects.get(index);
                    String recipeId = gameObject.getText("");
                    String itemId = gameObject.getText("itemId");
                    int quality = 0;
                    if (itemId != null) {
                        DataObject gearTemplate = GearManager.getInstance().getSkillSpellTable().getRecord(itemId);
                        if (gearTemplate != null) {
                            try {
                                quality = "gear".equals(gearTemplate.getString("type")) ? gameObject.getInt2("currentQuality") : gearTemplate.getInt("quality");
                            } catch (DataException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    String linkColor = getQualityColor(quality);
                    if (recipeId != null && recipeId.equals(inputName)) {
                        nameMatch.appendReplacement(sb, String.format("[</sp><a href=\"sopen(%s)\" ct=\"" + linkColor + "" + suffix + "]", new Object[]{recipeId, gameObject.getText("name")}));
                        break;
                    }
                }
            }
        }
        nameMatch.appendTail(sb);
        return sb.toString();
    }

    /** A player's text inside chat markup: the characters that ReflowText would read as markup, escaped. */
    private static String escapeMarkup(String text) {
        // The ampersand goes first so the entities produced by the later replacements are not
        // escaped a second time. '<b>' becomes '&lt;b&gt;', whereas escaping & last would turn it
        // into '&amp;lt;b&amp;gt;'. A null stays null.
        return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Formats one message into buffer for the bugle banner and returns the whole buffer as a
     * String, so the fresh buffer that task 533 passes yields just this message.
     */
    private static String appendChatLine(StringBuffer buffer, MessageEntity messageEntity) {
        String type = messageEntity.getType();
        int channel = 0;
        // Linear search for the message type in channelKeys. channel ends at -1 when no key
        // matches, and every later channel-dependent step is then skipped.
        while (true) {
            if (channel >= channelKeys.length) {
                channel = -1;
                break;
            }
            if (channelKeys[channel].equals(type)) {
                break;
            }
            channel++;
        }
        String source = messageEntity.getText("avatarId");
        if (!(source == null || source.equals(""))) {
            buffer.append(StringUtils.buildXmlElement(null, "", new String[0]));
            buffer.append("");
            // avatarId must contain a hyphen: the part after the first one fills STR_CHAT_FORMAT2
            // as the server prefix, so a value like role-12 gives 12.
            String[] parts = source.split("-");
            String joined = String.format(Strings.get("STR_CHAT_FORMAT2"), new Object[]{parts[1]});
            buffer.append(joined);
            String name = escapeMarkup(messageEntity.getName());
            buffer.append(name);
            buffer.append("");
        }
        source = channel == -1 ? "" : String.format("", new Object[]{channelIcons[channel]});
        if (channel != -1) {
            buffer.append(source);
        }
        String message = messageEntity.getMessage();
        // Faces are expanded before items are linked, so the link pass sees img tags rather than
        // brace tokens.
        String messageNotice = Navigator.formatMatches(message, "", "<img src =\"icon_face_%s,icon/face.tdpk\" />");
        source = Navigator.linkifyNames(messageNotice, messageEntity.getObjectList(), "");
        buffer.append(source);
        if (channel != -1) {
            buffer.append("");
        }
        return buffer.toString();
    }

    /**
     * Builds the on-screen notice as Sprites laid out left to right by addTvLine, choosing wording
     * and colors by noticeType. Each case returns the vector, except 23 and 41, which break out to
     * the shared couple tail. An unlisted noticeType, or no noticeType key, gives an empty vector.
     * Any exception while reading fields is printed and makes the result null.
     */
    public static Vector buildNoticeItems(DataObject messageEntity) {
        Vector vector;
        try {
            int quality = 0;
            DataObject noticeData = messageEntity.getObject("noticeData");
            // buildServerPrefix combines avatarId and name into the displayed sender, which most
            // cases show first.
            String avatarId = GameUtils.buildServerPrefix(noticeData.getString("avatarId"), noticeData.getString("name"));
            String value = "";
            GearManager gear = GearManager.getInstance();
            vector = new Vector();
            if (noticeData != null && messageEntity.has("noticeType")) {
                String husbandName;
                String wifeName;
                String[] values;
                switch (messageEntity.getInt("noticeType")) {
                    case 1: {
                        Navigator.addTvLine(vector, Strings.get("STR_TV_CONGRATULATION"), Color.YELLOW);
                        Navigator.addTvLine(vector, avatarId, Color.WHITE);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_LEVEL_UP_TO"), Color.YELLOW);
                        int level = noticeData.getInt("level");
                        Navigator.addTvLine(vector, new StringBuilder(String.valueOf(level)).toString(), Color.GREEN);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_LEVEL_"), Color.YELLOW);
                        return vector;
                    }
                    case 2: {
                        Navigator.addTvLine(vector, avatarId, Color.WHITE);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_SUCCESS_TO"), Color.YELLOW);
                        String itemName = noticeData.getString("itemName");
                        int itemQuality = noticeData.getInt("quality");
                        Color itemColor;
                        // Qualities 2 to 7 pick a color at index quality minus two, so quality 5
                        // gives colorPurple; any other value is shown yellow.
                        if (itemQuality >= 2 && itemQuality <= 7) {
                            Color[] colors = new Color[]{Color.WHITE, Color.GREEN, colorBlue, colorPurple, Color.ORANGE, Color.YELLOW};
                            itemQuality -= 2;
                            itemColor = colors[itemQuality];
                        } else {
                            itemColor = Color.YELLOW;
                        }
                        Navigator.addTvLine(vector, itemName, itemColor);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_REINFORCE_TO"), Color.YELLOW);
                        int strengthLevel = noticeData.getInt("strengthLevel");
                        Navigator.addTvLine(vector, new StringBuilder(String.valueOf(strengthLevel)).toString(), Color.GREEN);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_STAR_"), Color.YELLOW);
                        return vector;
                    }
                    case 3: {
                        Navigator.addTvLine(vector, avatarId, Color.WHITE);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_KISS_BOSS"), Color.YELLOW);
                        String monsterName = noticeData.getString("monsterName");
                        int monsterLevel = noticeData.getInt("monsterLevel");
                        Navigator.addTvLine(vector, "[", Color.YELLOW);
                        Navigator.addTvLine(vector, monsterName, Color.RED);
                        Navigator.addTvLine(vector, "(", Color.YELLOW);
                        Navigator.addTvLine(vector, new StringBuilder(String.valueOf(monsterLevel)).toString(), Color.RED);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_0"), Color.YELLOW);
                        return vector;
                    }
                    case 8: {
                        String vehicleName = noticeData.getString("vehicleName");
                        int vehicleQuality = noticeData.getInt("quality");
                        Navigator.addTvLine(vector, avatarId, Color.WHITE);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_GETTED"), Color.YELLOW);
                        Navigator.addTvLine(vector, GameUtils.getQualityChar(vehicleQuality), Color.ORANGE);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_QUALITY_HORSE"), Color.YELLOW);
                        Navigator.addTvLine(vector, "[" + vehicleName + "]", Color.GREEN);
                        return vector;
                    }
                    case 15: {
                        String instanceName = noticeData.getString("instanceName");
                        Navigator.addTvLine(vector, Strings.get("STR_TV_PLAYER"), Color.YELLOW);
                        Navigator.addTvLine(vector, avatarId, Color.WHITE);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_FOR_INSTANCE"), Color.YELLOW);
                        Navigator.addTvLine(vector, instanceName, Color.RED);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_INSTANCE_RECORD"), Color.YELLOW);
                        return vector;
                    }
                    case 16: {
                        String monsterName = noticeData.getString("monsterName");
                        Navigator.addTvLine(vector, avatarId, Color.WHITE);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_BEAT"), Color.YELLOW);
                        Navigator.addTvLine(vector, monsterName, Color.RED);
                        Navigator.addTvLine(vector, "!", Color.YELLOW);
                        return vector;
                    }
                    case 23: {
                        husbandName = GameUtils.buildServerPrefix(noticeData.getString("husbandId"), noticeData.getString("husbandName"));
                        wifeName = GameUtils.buildServerPrefix(noticeData.getString("wifeId"), noticeData.getString("wifeName"));
                        // The marriage template is split on semicolons and four parts are read:
                        // part 0 here, and parts 1 to 3 in the shared tail between the two names
                        // and the token item.
                        values = Strings.get("STR_TV_MARRIAGE").split(";");
                        String tokenId = noticeData.getString("tokenId");
                        // The token item's name and quality feed the tail's colored line; without
                        // a tokenId or a table record, value stays empty and quality stays 0.
                        if (tokenId != null) {
                            DataObject tokenRecord = GearManager.getInstance().getSkillSpellTable().getRecord(tokenId);
                            if (tokenRecord != null) {
                                value = tokenRecord.getString("name");
                                quality = tokenRecord.getInt("quality");
                            }
                        }
                        Navigator.addTvLine(vector, values[0], Color.YELLOW);
                        break;
                    }
                    case 36: {
                        String targetName = GameUtils.buildServerPrefix(noticeData.getString("targetId"), noticeData.getString("targetName"));
                        String itemId = noticeData.getString("itemId");
                        // The feeling template is split on semicolons; parts 1 to 3 go between
                        // sender, target and item, and part 0 is not used.
                        String[] feelingValues = Strings.get("STR_TV_FEELING_ITEM").split(";");
                        if (itemId != null) {
                            DataObject itemRecord = GearManager.getInstance().getSkillSpellTable().getRecord(itemId);
                            if (itemRecord != null) {
                                value = itemRecord.getString("name");
                                quality = itemRecord.getInt("quality");
                            }
                        }
                        Navigator.addTvLine(vector, avatarId, Color.GREEN);
                        Navigator.addTvLine(vector, feelingValues[1], Color.YELLOW);
                        Navigator.addTvLine(vector, targetName, Color.GREEN);
                        Navigator.addTvLine(vector, feelingValues[2], Color.YELLOW);
                        Navigator.addTvLine(vector, value, GameUtils.getLevelColor(quality));
                        Navigator.addTvLine(vector, feelingValues[3], Color.YELLOW);
                        return vector;
                    }
                    case 37: {
                        Navigator.addTvLine(vector, avatarId, Color.WHITE);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_WILL"), Color.YELLOW);
                        DataObject item = noticeData.getObject("item");
                        if (item != null) {
                            // index picks both the runestone value for this gear slot and the
                            // field runestoneLevel<index>, so index 2 reads runestoneLevel2. If
                            // the item, its id, its record or the slot is absent, only the first
                            // two lines remain.
                            int index = noticeData.getInt("index");
                            String itemId = item.getString("itemId");
                            if (itemId != null) {
                                DataObject itemRecord = GearManager.getInstance().getSkillSpellTable().getRecord(itemId);
                                if (itemRecord != null) {
                                    String slot = itemRecord.getObject("gearTemplate").getString("slot");
                                    if (slot != null) {
                                        String runestoneName = GearManager.getItemName(gear.getRunestoneLevelValue(slot, index));
                                        int runestoneLevel = item.getInt("runestoneLevel" + index);
                                        Navigator.addTvLine(vector, runestoneName, Color.GREEN);
                                        Navigator.addTvLine(vector, Strings.get("STR_TV_LEVEL_UP_TO"), Color.YELLOW);
                                        Navigator.addTvLine(vector, new StringBuilder(String.valueOf(runestoneLevel)).toString(), Color.GREEN);
                                        Navigator.addTvLine(vector, Strings.get("STR_TV_LEVEL_"), Color.YELLOW);
                                    }
                                }
                            }
                        }
                        return vector;
                    }
                    case 41: {
                        husbandName = GameUtils.buildServerPrefix(noticeData.getString("husbandId"), noticeData.getString("husbandName"));
                        wifeName = GameUtils.buildServerPrefix(noticeData.getString("wifeId"), noticeData.getString("wifeName"));
                        // Same layout as case 23 but with the STR_XY_LOVE_INFO7 template and
                        // without the leading part 0 line.
                        values = Strings.get("STR_XY_LOVE_INFO7").split(";");
                        String tokenId = noticeData.getString("tokenId");
                        if (tokenId != null) {
                            DataObject tokenRecord = GearManager.getInstance().getSkillSpellTable().getRecord(tokenId);
                            if (tokenRecord != null) {
                                value = tokenRecord.getString("name");
                                quality = tokenRecord.getInt("quality");
                            }
                        }
                        break;
                    }
                    case 42: {
                        String vehicleName = noticeData.getString("vehicleName");
                        // Grade record looked up by the notice's grade key; its name is shown in
                        // green after the vehicle.
                        String gradeName = gear.getVehicleGrade(noticeData.getString("grade")).getString("name");
                        Navigator.addTvLine(vector, avatarId, Color.WHITE);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_WILL"), Color.YELLOW);
                        Navigator.addTvLine(vector, vehicleName, Color.WHITE);
                        Navigator.addTvLine(vector, Strings.get(""), Color.YELLOW);
                        Navigator.addTvLine(vector, gradeName, Color.GREEN);
                        Navigator.addTvLine(vector, "!", Color.YELLOW);
                        return vector;
                    }
                    case 51:
                    case 52: {
                        // Both gift notice types share one layout: sender, target, and the amount
                        // in green.
                        String targetName = GameUtils.buildServerPrefix(noticeData.getString("targetId"), noticeData.getString("targetName"));
                        int amount = noticeData.getInt("amount");
                        Navigator.addTvLine(vector, avatarId, Color.WHITE);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_TO"), Color.YELLOW);
                        Navigator.addTvLine(vector, targetName, Color.WHITE);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_GIVE_TO"), Color.YELLOW);
                        Navigator.addTvLine(vector, new StringBuilder(String.valueOf(amount)).toString(), Color.GREEN);
                        Navigator.addTvLine(vector, Strings.get("STR_TV_GIVE_ROSE"), Color.YELLOW);
                        return vector;
                    }
                    default:
                        return vector;
                }
                // Shared tail of the couple notices
                Navigator.addTvLine(vector, husbandName, Color.GREEN);
                Navigator.addTvLine(vector, values[1], Color.YELLOW);
                Navigator.addTvLine(vector, wifeName, Color.GREEN);
                Navigator.addTvLine(vector, values[2], Color.YELLOW);
                Navigator.addTvLine(vector, value, GameUtils.getLevelColor(quality));
                Navigator.addTvLine(vector, values[3], Color.YELLOW);
            }
        } catch (Exception e) {
            e.printStackTrace();
            vector = null;
        }
        return vector;
    }

    /**
     * Opens or refreshes the private chat window on recipient. With rebuild, recipient is copied
     * into a new contact stamped with the current time, taking the main player's gameId when its
     * own is empty. A known partner has name, level, gameId, class and gender refreshed in place,
     * keeping its time; an unknown one is appended. trimContacts runs before the list is built, so
     * dropped partners never get an option. A null recipient only removes the notice.
     */
    private void showPrivateChat(GameEntity recipient, boolean rebuild) {
        Widget previousInfoPanel = ParkerGame.findScene("pinfo");
        if (previousInfoPanel != null) {
            previousInfoPanel.removeFromParent();
        }
        if (recipient != null) {
            String recipientId;
            GameEntity contactEntry;
            if (rebuild) {
                String reUserId = recipient.getGId();
                String reUserName = recipient.getName();
                int reLevel = recipient.getLevel();
                String reGameId = recipient.getText("gameId");
                if (Utils.isNullOrEmpty(reGameId)) {
                    reGameId = new StringBuilder(String.valueOf(PlayerUnit.mainPlayer.getInt2("gameId"))).toString();
                }
                recipient = createContact(reUserId, reUserName, reLevel, reGameId, recipient.getClassName(), recipient.getGender(), System.currentTimeMillis());
            }
            recipientId = recipient.getGId();
            boolean found = false;
            for (int i = 0; i < this.recentContacts.size(); i++) {
                contactEntry = (GameEntity) this.recentContacts.get(i);
                if (contactEntry.getGId().equals(recipientId)) {
                    found = true;
                    contactEntry.setProperty("name", recipient.getName());
                    contactEntry.setProperty("level", recipient.getLevel());
                    contactEntry.setProperty("gameId", recipient.getText("gameId"));
                    contactEntry.setProperty("class", recipient.getClassName());
                    contactEntry.setProperty("gender", recipient.getGender());
                    break;
                }
            }
            if (!found) {
                this.recentContacts.add(recipient);
            }
            trimContacts();
            Widget chatSceneRoot = ParkerGame.findScene("pchat");
            SelectionGroup selectionGroup;
            Option selectedOption;
            int i;
            if (chatSceneRoot == null) {
                // First opening: one option per kept contact, remembering the recipient's option
                // so it can be selected.
                chatSceneRoot = ParkerGame.loadScreen("pchat", null);
                selectionGroup = (SelectionGroup) chatSceneRoot.findByName("tlist");
                selectedOption = null;
                for (i = 0; i < this.recentContacts.size(); i++) {
                    Option option = (Option) selectionGroup.addNode((ViewNode) this.recentContacts.get(i));
                    if (((GameEntity) this.recentContacts.get(i)).getGId().equals(recipientId)) {
                        selectedOption = option;
                    }
                }
                ParkerGame.releaseActor(chatSceneRoot);
            } else {
                selectionGroup = (SelectionGroup) chatSceneRoot.findByName("tlist");
                selectedOption = null;
                Widget effectItem = selectionGroup.firstActiveChild();
                // Drops list entries whose contact is no longer kept
                while (effectItem != null) {
                    // Each option's listener is the contact GameEntity it was added with.
                    contactEntry = (GameEntity) effectItem.getListener();
                    boolean isClear = true;
                    for (i = 0; i < this.recentContacts.size(); i++) {
                        if (((GameEntity) this.recentContacts.get(i)).getGId().equals(contactEntry.getGId())) {
                            isClear = false;
                        }
                    }
                    if (isClear) {
                        Widget deleteOptionNext = effectItem.getNextSelectable();
                        effectItem.removeFromParent();
                        effectItem = deleteOptionNext;
                    } else {
                        if (contactEntry.getGId().equals(recipientId)) {
                            selectedOption = (Option) effectItem;
                        }
                        effectItem = effectItem.getNextSelectable();
                    }
                }
                // The recipient is not yet listed in the open window, so it gets a new option.
                if (selectedOption == null) {
                    selectedOption = (Option) selectionGroup.addNode(recipient);
                }
            }
            selectionGroup.select(selectedOption, true);
            this.chatTextField = (EditField) chatSceneRoot.findByName("ptext");
            // The selected partner's messages are marked acknowledged and its unread mark is
            // hidden; every other option shows the mark when countUnread is non-zero.
            for (Widget appearanceSwitch = selectionGroup.firstActiveChild(); appearanceSwitch != null; appearanceSwitch = appearanceSwitch.getNextSelectable()) {
                contactEntry = (GameEntity) appearanceSwitch.getListener();
                Widget unreadMark;
                boolean hasUnread;
                if (appearanceSwitch == selectedOption) {
                    LinkedList messages = (LinkedList) this.messagesByPlayer.get(contactEntry.getGId());
                    if (messages != null) {
                        for (i = 0; i < messages.size(); i++) {
                            ((MessageEntity) messages.get(i)).setAcknowledged(true);
                        }
                    }
                    unreadMark = appearanceSwitch.findByName("skat");
                    hasUnread = false;
                } else {
                    int unread = countUnread(contactEntry.getGId());
                    unreadMark = appearanceSwitch.findByName("skat");
                    hasUnread = unread != 0;
                }
                unreadMark.setVisible(hasUnread);
            }
            // Calls update and isScrollable on the selected option, the same pair used on other
            // freshly selected cells.
            if (selectedOption != null) {
                selectedOption.update();
                selectedOption.isScrollable();
            }
        }
    }

    /**
     * Records a channel message, then redraws both the two-line map preview and the chatui log
     * when it is open. Once the history passes 50 the oldest entry is removed, so it never holds
     * more than 50.
     */
    private void addRecentMessage(MessageEntity messageEntity) {
        if (this.recentMessages != null) {
            this.recentMessages.add(messageEntity);
        }
        if (this.recentMessages.size() > 50) {
            this.recentMessages.remove(0);
        }
        if (MapScene.instance != null) {
            ReflowText reflowTextUp = MapScene.instance.getIconB();
            ReflowText reflowTextDown = MapScene.instance.getIconA();
            if (reflowTextUp != null) {
                // reflowTextUp serves as a measuring surface: laid out in the chat panel's bounds,
                // its line count shows what the panel would take.
                Widget parentContainer = RiskSceneController.getInstance().chatPanel;
                StringBuffer stringBuffer = new StringBuffer();
                if (reflowTextUp != null) {
                    reflowTextUp.setText("");
                    reflowTextUp.setBounds(parentContainer.posX, parentContainer.posY, parentContainer.width, parentContainer.height);
                    reflowTextUp.computeLayout(parentContainer);
                }
                int lastIndex = this.recentMessages.size() - 1;
                int linesUsed = 0;
                int messageIndex;
                // Takes the newest messages until the preview would exceed two lines
                for (messageIndex = lastIndex; messageIndex >= 0; messageIndex--) {
                    if (lastIndex != messageIndex) {
                        stringBuffer.append("");
                    }
                    // Example: the newest message fills one line, and adding the next older one
                    // makes three. The loop breaks with linesUsed 1 and messageIndex on that older
                    // message, which is then left out.
                    Navigator.appendChatLineCompact(stringBuffer, (MessageEntity) this.recentMessages.get(messageIndex));
                    if (!GameUtils.isEmptyString(stringBuffer.toString())) {
                        reflowTextUp.setText(stringBuffer.toString());
                    }
                    reflowTextUp.setBounds(parentContainer.posX, parentContainer.posY, parentContainer.width, parentContainer.height);
                    reflowTextUp.computeLayout(parentContainer);
                    if (reflowTextUp.resolveText() > 2) {
                        break;
                    }
                    linesUsed = reflowTextUp.resolveText();
                }
                stringBuffer.setLength(0);
                // linesUsed counts lines already filled; one append is made per line short of two,
                // before the kept messages.
                for (; linesUsed < 2; linesUsed++) {
                    stringBuffer.append("");
                }
                // Kept messages are written oldest to newest, from the one after the break point
                // through the newest. When every message fits, messageIndex ends at -1 and the
                // whole history is used.
                for (int index = messageIndex + 1; index <= lastIndex; index++) {
                    Navigator.appendChatLineCompact(stringBuffer, (MessageEntity) this.recentMessages.get(index));
                    stringBuffer.append("");
                }
                reflowTextDown.horizontalMode = 1;
                reflowTextDown.verticalMode = 1;
                reflowTextDown.setText(stringBuffer.toString());
                reflowTextDown.computeLayout(parentContainer);
                reflowTextDown.setBounds(0, 0, reflowTextDown.width, reflowTextDown.height); // MapScene draws it at messageBar's place
            }
        }
        // When chatui is closed, renderChatPanel does nothing.
        renderChatPanel(ParkerGame.findScene("chatui"), this.chatFilter);
    }

    /**
     * Builds the full chat log from recentMessages in order, keeping only messages whose type
     * equals channelFilter, or all of them when it is null. The result goes into reflowText in a
     * single setText.
     */
    private void renderChat(ReflowText reflowText, String channelFilter) {
        StringBuffer builder = new StringBuffer();
        int messageIndex = this.recentMessages.size();
        int index = 0;
        while (index < messageIndex) {
            MessageEntity messageEntry = (MessageEntity) this.recentMessages.get(index);
            String messageType = messageEntry.getType();
            if (channelFilter == null || channelFilter.equals(messageType)) {
                int channelIndex = 0;
                while (true) {
                    if (channelIndex >= channelKeys.length) {
                        channelIndex = -1;
                        break;
                    }
                    if (channelKeys[channelIndex].equals(messageType)) {
                        break;
                    }
                    channelIndex++;
                }
                String sourceId = messageEntry.getSource();
                String iconTag = channelIndex == -1 ? "" : String.format("", new Object[]{channelIcons[channelIndex]});
                if (channelIndex != -1) {
                    builder.append(iconTag);
                }
                if (channelIndex != -1) {
                    builder.append(iconTag);
                    builder.append(String.format(Strings.get("STR_CHAT_FORMAT0"), new Object[]{channelNames[channelIndex]}));
                    builder.append("");
                }
                if (messageType.equals("")) {
                    int roleFamily = messageEntry.getInt2("roleFamily");
                    // Family titles show only for roleFamily above 1, and the value indexes
                    // familyTitles.
                    if (roleFamily > 1) {
                        builder.append("<sp ct=\"yellow\">");
                        builder.append(String.format(Strings.get("STR_CHAT_FORMAT0"), new Object[]{familyTitles[roleFamily]}));
                        builder.append("");
                    }
                }
                builder.append("<sp ct=\"orange\">");
                if (messageType.equals("")) {
                    String gameId = messageEntry.getGameId();
                    if (!GameUtils.isEmptyString(gameId)) {
                        builder.append(String.format(Strings.get("STR_CHAT_FORMAT1"), new Object[]{gameId}));
                    }
                }
                if (!(sourceId == null || sourceId.equals(""))) {
                    // The source must contain a hyphen: the part after it fills STR_CHAT_FORMAT2
                    // as the server prefix.
                    String[] sourceKey = sourceId.split("-");
                    builder.append(String.format(Strings.get("STR_CHAT_FORMAT2"), new Object[]{sourceKey[1]}));
                }
                String senderName = escapeMarkup(messageEntry.getName());
                // The name becomes an oname link whose arguments are source, name, a widget
                // reference, gender, class and level. invoke's oname branch reads them back in
                // that order and casts the third to the Widget used as the menu anchor. The name
                // is escaped so quotes in it cannot end the href or the text early.
                builder.append(String.format("<a href=\"oname(%s,%s,this.fcuswt,%s,%s,%s)\" ct=\"hr_yellow\">%s</a>", new Object[]{messageEntry.getSource(), senderName, messageEntry.getGender(), messageEntry.getClassName(), Integer.toString(messageEntry.getLevel()), senderName}));
                builder.append(":");
                builder.append("</sp>");
                String chatLine = Navigator.formatMatches(messageEntry.getMessage(), "", "<img src =\"icon_face_%s,icon/face.tdpk\" />");
                // Faces are expanded first; then item tokens are linked, with the channel icon tag
                // carried after each link.
                builder.append(Navigator.linkifyNamesWithSuffix(chatLine, messageEntry.getObjectList(), "", iconTag));
                if (channelIndex != -1) {
                    builder.append("");
                }
                builder.append("");
            }
            index++;
        }
        reflowText.setText(builder.toString());
    }

    /**
     * Redraws a chatui scene's log with the given filter and scrolls its dd pane to the end so the
     * newest line shows. A null panel, or one without txarea, is left alone.
     */
    private void renderChatPanel(Widget chatPanel, String channelFilter) {
        if (chatPanel != null) {
            ReflowText chatArea = (ReflowText) chatPanel.findByName("txarea");
            if (chatArea != null) {
                renderChat(chatArea, channelFilter);
                ((ScrollPane) chatPanel.findByName("dd")).scrollToEnd();
            }
        }
    }

    /**
     * Adds faces 1 through 68 to the picker, each with its key and an icon from icon/face.tdpk;
     * the sface action reads the key back to build a {f:key} token.
     */
    private static void fillFaces(FlowContainer faceContainer) {
        int faceIndex = 1;
        while (faceIndex <= 68) {
            ViewNode faceEntry = new ViewNode();
            String faceKey = "";
            if (faceIndex < 10) {
                faceKey = faceKey.concat(Integer.toString(faceIndex));
            } else {
                faceKey = Integer.toString(faceIndex);
            }
            faceEntry.setValue("", faceKey);
            faceEntry.setValue("icon", "icon_face_".concat(faceKey.concat(",").concat("icon/face.tdpk")));
            faceContainer.addNode(faceEntry);
            faceIndex++;
        }
    }

    /**
     * Rebuilds the pbag item grid from every bag item, filtered by bagMode. Mode 0 keeps items
     * passing case 0's positionType test, 1 keeps gear whose position CooldownArc.isListed
     * accepts, and 2 keeps gear whose position it rejects; any other mode keeps all. obj serves as
     * the keep flag: null drops the item.
     */
    private static void fillBagItems(FlowContainer containerWidget, int bagMode) {
        containerWidget.clearChildren();
        Enumeration enumeration1 = CooldownArc.getInstance().getItems().elements();
        while (enumeration1.hasMoreElements()) {
            BagItem item1 = (BagItem) enumeration1.nextElement();
            String itemId = item1.getItemId();
            String positionType = item1.getPositionType();
            String binding = item1.getPosition();
            Object obj = 1;
            switch (bagMode) {
                case 0:
                    if (!"".equals(positionType)) {
                        obj = null;
                        break;
                    }
                    break;
                case 1:
                    if ("gear".equals(positionType)) {
                        CooldownArc.getInstance();
                        if (CooldownArc.isListed(binding)) {
                            break;
                        }
                    }
                    obj = null;
                    break;
                case 2:
                    if ("gear".equals(positionType)) {
                        CooldownArc.getInstance();
                        if (!CooldownArc.isListed(binding)) {
                            break;
                        }
                    }
                    obj = null;
                    break;
                default:
                    break;
            }
            if (obj != null) {
                DataObject categoryData = GearManager.getInstance().getSkillSpellTable().getRecord(itemId);
                ViewNode itemView = new ViewNode();
                String iconString = GearManager.getInstance().resolveIcon(categoryData);
                GearManager.getInstance();
                // Stackable templates show their stack count; other items get no count value.
                if (GearManager.isStackable(categoryData)) {
                    itemView.setInt("cout", item1.getStack());
                }
                itemView.setValue("icon", iconString.concat(",").concat("icon/item.tdpk"));
                // The item tag is stored under the same key that the bbox branch of invoke reads
                // from its ViewNode argument, and the node also becomes the cell's listener.
                itemView.setValue("", item1.getTag());
                ContainerCell containerCell = (ContainerCell) containerWidget.addNode(itemView);
                containerCell.setListener(itemView);
                CooldownArc.getInstance();
                CooldownArc.applyRankFrame(item1, containerCell);
            }
        }
    }

    /**
     * Writes the display name of channel str into viewNode; a null node or an unknown key leaves
     * it unchanged.
     */
    private static void setChannelTag(ViewNode viewNode, String str) {
        if (viewNode != null) {
            int i = 0;
            while (true) {
                if (i >= channelKeys.length) {
                    i = -1;
                    break;
                }
                if (channelKeys[i].equals(str)) {
                    break;
                }
                i++;
            }
            if (i != -1) {
                viewNode.setValue("", channelNames[i]);
            }
        }
    }

    /**
     * Appends a Sprite that receives, as its offset, the summed width of every sprite already in
     * vector, so the pieces line up left to right: after sprites of width 40 and 25, the next gets
     * 65.
     */
    private static void addTvLine(Vector vector, String str, Color bVar) {
        int i = 0;
        for (int i2 = 0; i2 < vector.size(); i2++) {
            i += ((Sprite) vector.elementAt(i2)).getWidth();
        }
        vector.add(new Sprite(str, bVar, i));
    }

    /**
     * Editing logic shared by the three input dialogs, writing the shown text into viewNode under
     * str. It returns true only for cdel, ssput and cinput, so callers fall through to their own
     * tags otherwise. With allowScroll, a display longer than truncateLength is cut to its last
     * truncateLength characters behind an ellipsis; with 12, a 20-character display keeps its last
     * 12.
     */
    private boolean handleInputEvent(Object eventTag, ViewNode viewNode, String str, Object[] args, boolean allowScroll) {
        boolean handled = false;
        if (eventTag.equals("cdel")) {
            if (!(this.inputText == null || this.inputText.equals(""))) {
                String removalText;
                String inputText = this.inputText;
                if (inputText != null) {
                    // Removes the last character, or the whole trailing face or item token
                    int length = inputText.length();
                    int cutIndex = length - 1;
                    // Example: 'hi{f:07}' ends in a closing brace and its last '{' is at index 2,
                    // so the text becomes 'hi'; 'ab' simply becomes 'a'. For a trailing ']', the
                    // last '[' sets the cut instead.
                    if (length > 0 && (inputText.charAt(cutIndex) == '}' || inputText.charAt(cutIndex) == ']')) {
                        int braceIndex = inputText.lastIndexOf(123);
                        if (braceIndex != -1) {
                            cutIndex = braceIndex;
                        }
                    }
                    if (length > 0 && inputText.charAt(length - 1) == ']') {
                        int bracketIndex = inputText.lastIndexOf(91);
                        if (bracketIndex != -1) {
                            cutIndex = bracketIndex;
                        }
                    }
                    // A cut at index 0 empties the text.
                    if (cutIndex != 0) {
                        removalText = inputText.substring(0, cutIndex);
                    } else {
                        removalText = "";
                    }
                } else {
                    removalText = "";
                }
                this.inputText = removalText;
                this.inputDisplay = Navigator.formatMatches(this.inputText, "", "<img src =\"icon_face_%s,icon/face.tdpk\" />");
                this.inputDisplay = Navigator.linkifyNames(this.inputDisplay, null, "");
                String displayValue = this.inputDisplay;
                if (allowScroll && displayValue.length() > this.truncateLength) {
                    displayValue = "...".concat(displayValue.substring(displayValue.length() - this.truncateLength));
                }
                viewNode.setValue(str, displayValue);
            }
            // cdel counts as handled even when there was nothing to delete.
            handled = true;
        } else if (eventTag.equals("ssput")) {
            // ssput pushes the raw text, tokens included, into the view node.
            viewNode.setValue(str, this.inputText == null ? "" : this.inputText);
            handled = true;
        } else if (eventTag.equals("cinput")) {
            // cinput takes the field's new raw text from args[0] and rebuilds the display from it.
            this.inputText = (String) args[0];
            this.inputDisplay = Navigator.formatMatches(this.inputText, "", "<img src =\"icon_face_%s,icon/face.tdpk\" />");
            this.inputDisplay = Navigator.linkifyNames(this.inputDisplay, null, "");
            String displayValue = this.inputDisplay;
            // Truncation is skipped whenever the display contains both '[' and ']'.
            if ((!displayValue.contains("[") || !displayValue.contains("]")) && allowScroll && displayValue.length() > this.truncateLength) {
                displayValue = "...".concat(displayValue.substring(displayValue.length() - this.truncateLength));
            }
            viewNode.setValue(str, displayValue);
            handled = true;
        }
        return handled;
    }

    /**
     * Markup counterpart of buildNoticeItems for the same noticeType cases, with each piece
     * wrapped by buildXmlTag; onPacket uses the result as the text of channelKeys[9] notices. An
     * unknown or absent noticeType gives an empty result, and any exception is printed and also
     * gives an empty string.
     */
    private static String buildNoticeText(DataObject messageEntity) {
        String resultText = "";
        try {
            DataObject noticeData = messageEntity.getObject("noticeData");
            String senderPlayerId = noticeData.getString("avatarId");
            String senderName = noticeData.getString("name");
            String formattedSender = GameUtils.buildServerPrefix(senderPlayerId, senderName);
            StringBuffer buffer = new StringBuffer();
            String dynamicText = "";
            GearManager gearManager = GearManager.getInstance();
            if (!(noticeData == null || !messageEntity.has("noticeType"))) {
                // After a case is chosen, noticeType is reused. Cases 23, 36 and 41 store the
                // token or item quality in it, defaulting to 0, and case 37 stores the runestone
                // index.
                int noticeType = messageEntity.getInt("noticeType");
                switch (noticeType) {
                    case 1:
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_CONGRATULATION"), ""));
                        buffer.append(GameUtils.buildXmlTag(formattedSender, ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_LEVEL_UP_TO"), ""));
                        buffer.append(GameUtils.buildXmlTag(new StringBuilder(String.valueOf(noticeData.getInt("level"))).toString(), ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_LEVEL_"), ""));
                        break;
                    case 2:
                        String itemName = noticeData.getString("itemName");
                        buffer.append(GameUtils.buildXmlTag(formattedSender, ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_SUCCESS_TO"), ""));
                        int quality = noticeData.getInt("quality");
                        String wrappedItem = "";
                        if (quality >= 2 && quality <= 7) {
                            // Qualities 2 to 7 choose the tag at index quality minus two; for any
                            // other quality no item text is built.
                            wrappedItem = GameUtils.buildXmlTag(itemName, new String[]{"", "", "", "", "", ""}[quality - 2]);
                        }
                        buffer.append(wrappedItem);
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_REINFORCE_TO"), ""));
                        buffer.append(GameUtils.buildXmlTag(new StringBuilder(String.valueOf(noticeData.getInt("strengthLevel"))).toString(), ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_STAR_"), ""));
                        break;
                    case 3:
                        buffer.append(GameUtils.buildXmlTag(formattedSender, ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_KISS_BOSS"), ""));
                        String monsterName = noticeData.getString("monsterName");
                        int monsterLevel = noticeData.getInt("monsterLevel");
                        buffer.append(GameUtils.buildXmlTag("", ""));
                        buffer.append(GameUtils.buildXmlTag(monsterName, ""));
                        buffer.append(GameUtils.buildXmlTag("", ""));
                        buffer.append(GameUtils.buildXmlTag(new StringBuilder(String.valueOf(monsterLevel)).toString(), ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_0"), ""));
                        break;
                    case 8:
                        String vehicleName = noticeData.getString("vehicleName");
                        int vehicleQuality = noticeData.getInt("quality");
                        buffer.append(GameUtils.buildXmlTag(formattedSender, ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_GETTED"), ""));
                        // Here getLevelName renders the vehicle quality, where buildNoticeItems
                        // uses getQualityChar.
                        buffer.append(GameUtils.getLevelName(vehicleQuality));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_QUALITY_HORSE"), ""));
                        buffer.append(GameUtils.buildXmlTag("" + vehicleName + "", ""));
                        break;
                    case 15:
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_PLAYER"), ""));
                        buffer.append(GameUtils.buildXmlTag(formattedSender, ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_FOR_INSTANCE"), ""));
                        buffer.append(GameUtils.buildXmlTag(noticeData.getString("instanceName"), ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_INSTANCE_RECORD"), ""));
                        break;
                    case 16:
                        buffer.append(GameUtils.buildXmlTag(formattedSender, ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_BEAT"), ""));
                        buffer.append(GameUtils.buildXmlTag(noticeData.getString("monsterName"), ""));
                        buffer.append(GameUtils.buildXmlTag("", ""));
                        break;
                    case 23:
                        String husbandName = GameUtils.buildServerPrefix(noticeData.getString("husbandId"), noticeData.getString("husbandName"));
                        String wifeName = GameUtils.buildServerPrefix(noticeData.getString("wifeId"), noticeData.getString("wifeName"));
                        String weddingTemplateId = noticeData.getString("tokenId");
                        String[] marriageTemplate = Strings.get("STR_TV_MARRIAGE").split(";");
                        if (weddingTemplateId != null) {
                            DataObject weddingTemplateRecord = gearManager.getSkillSpellTable().getRecord(weddingTemplateId);
                            if (weddingTemplateRecord != null) {
                                dynamicText = weddingTemplateRecord.getString("name");
                                noticeType = weddingTemplateRecord.getInt("quality");
                            } else {
                                noticeType = 0;
                            }
                        } else {
                            noticeType = 0;
                        }
                        buffer.append(GameUtils.buildXmlTag(marriageTemplate[0], ""));
                        buffer.append(GameUtils.buildXmlTag(husbandName, ""));
                        buffer.append(GameUtils.buildXmlTag(marriageTemplate[1], ""));
                        buffer.append(GameUtils.buildXmlTag(wifeName, ""));
                        buffer.append(GameUtils.buildXmlTag(marriageTemplate[2], ""));
                        buffer.append(GameUtils.formatLevelText(dynamicText, noticeType));
                        buffer.append(GameUtils.buildXmlTag(marriageTemplate[3], ""));
                        break;
                    case 36:
                        String recipientName = GameUtils.buildServerPrefix(noticeData.getString("targetId"), noticeData.getString("targetName"));
                        String confessionItemId = noticeData.getString("itemId");
                        String[] confessionTemplate = Strings.get("STR_TV_FEELING_ITEM").split(";");
                        if (confessionItemId != null) {
                            DataObject confessionItemRecord = gearManager.getSkillSpellTable().getRecord(confessionItemId);
                            if (confessionItemRecord != null) {
                                dynamicText = confessionItemRecord.getString("name");
                                noticeType = confessionItemRecord.getInt("quality");
                            } else {
                                noticeType = 0;
                            }
                        } else {
                            noticeType = 0;
                        }
                        buffer.append(GameUtils.buildXmlTag(formattedSender, ""));
                        buffer.append(GameUtils.buildXmlTag(confessionTemplate[1], ""));
                        buffer.append(GameUtils.buildXmlTag(recipientName, ""));
                        buffer.append(GameUtils.buildXmlTag(confessionTemplate[2], ""));
                        buffer.append(GameUtils.formatLevelText(dynamicText, noticeType));
                        buffer.append(GameUtils.buildXmlTag(confessionTemplate[3], ""));
                        break;
                    case 37:
                        buffer.append(GameUtils.buildXmlTag(formattedSender, ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_WILL"), ""));
                        DataObject item = noticeData.getObject("item");
                        if (item != null) {
                            noticeType = noticeData.getInt("index");
                            String itemId = item.getString("itemId");
                            if (itemId != null) {
                                DataObject itemRecord = gearManager.getSkillSpellTable().getRecord(itemId);
                                if (itemRecord != null) {
                                    String slot = itemRecord.getObject("gearTemplate").getString("slot");
                                    if (slot != null) {
                                        buffer.append(GameUtils.buildXmlTag(GearManager.getItemName(gearManager.getRunestoneLevelValue(slot, noticeType)), ""));
                                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_LEVEL_UP_TO"), ""));
                                        buffer.append(GameUtils.buildXmlTag(new StringBuilder(String.valueOf(item.getInt("runestoneLevel" + noticeType))).toString(), ""));
                                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_LEVEL_"), ""));
                                    }
                                }
                            }
                        }
                        break;
                    case 41:
                        String husbanding = GameUtils.buildServerPrefix(noticeData.getString("husbandId"), noticeData.getString("husbandName"));
                        String wifing = GameUtils.buildServerPrefix(noticeData.getString("wifeId"), noticeData.getString("wifeName"));
                        String template = noticeData.getString("tokenId");
                        String[] marry = Strings.get("STR_XY_LOVE_INFO7").split(";");
                        if (template != null) {
                            DataObject record = gearManager.getSkillSpellTable().getRecord(template);
                            if (record != null) {
                                dynamicText = record.getString("name");
                                noticeType = record.getInt("quality");
                            } else {
                                noticeType = 0;
                            }
                        } else {
                            noticeType = 0;
                        }
                        buffer.append(GameUtils.buildXmlTag(husbanding, ""));
                        buffer.append(GameUtils.buildXmlTag(marry[1], ""));
                        buffer.append(GameUtils.buildXmlTag(wifing, ""));
                        buffer.append(GameUtils.buildXmlTag(marry[2], ""));
                        buffer.append(GameUtils.formatLevelText(dynamicText, noticeType));
                        buffer.append(GameUtils.buildXmlTag(marry[3], ""));
                        break;
                    case 42:
                        String gradeName = noticeData.getString("vehicleName");
                        buffer.append(GameUtils.buildXmlTag(formattedSender, ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_WILL"), ""));
                        buffer.append(GameUtils.buildXmlTag(gradeName, ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get(""), ""));
                        buffer.append(GameUtils.buildXmlTag(gearManager.getVehicleGrade(noticeData.getString("grade")).getString("name"), ""));
                        buffer.append(GameUtils.buildXmlTag("", ""));
                        break;
                    case 51:
                    case 52:
                        String receiverName = GameUtils.buildServerPrefix(noticeData.getString("targetId"), noticeData.getString("targetName"));
                        buffer.append(GameUtils.buildXmlTag(formattedSender, ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_TO"), ""));
                        buffer.append(GameUtils.buildXmlTag(receiverName, ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_GIVE_TO"), ""));
                        int flowerAmount = noticeData.getInt("amount");
                        buffer.append(GameUtils.buildXmlTag(new StringBuilder(String.valueOf(flowerAmount)).toString(), ""));
                        buffer.append(GameUtils.buildXmlTag(Strings.get("STR_TV_GIVE_ROSE"), ""));
                        break;
                    default:
                        break;
                }
            }
            resultText = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            resultText = "";
        }
        return resultText;
    }

    /**
     * Shortens the display for the edit field by counting, from the end, only characters above
     * U+00FF. When the count reaches truncateLength, the tail starting at that character is
     * returned, so with 12 and fifteen such characters the last twelve remain. ASCII and Latin-1
     * characters never count, so text made only of them comes back whole. Null gives an empty
     * string.
     */
    private String truncateTail(String inputMessage) {
        if (inputMessage != null) {
            int maxLength = this.truncateLength;
            int totalLength = inputMessage.length();
            int charCount = 0;
            // Keeps the tail holding the last maxLength wide characters
            for (int i = totalLength - 1; i >= 0; i--) {
                if (inputMessage.charAt(i) > '\u00ff') {
                    charCount++;
                    if (charCount >= maxLength) {
                        return "".concat(inputMessage.substring(i));
                    }
                }
            }
            return inputMessage;
        }
        return "";
    }

    /**
     * Compact line for the map preview: channel name tag, family title, then sender name and colon
     * only when the message has a source, then the text with the channel icon tag after each item
     * link. It returns the whole buffer, which addRecentMessage keeps appending to.
     */
    private static String appendChatLineCompact(StringBuffer buffer, MessageEntity messageEntity) {
        String type = messageEntity.getType();
        int channel = 0;
        while (true) {
            if (channel >= channelKeys.length) {
                channel = -1;
                break;
            }
            if (channelKeys[channel].equals(type)) {
                break;
            }
            channel++;
        }
        String source = messageEntity.getSource();
        if (channel != -1) {
            buffer.append("");
            buffer.append(String.format(Strings.get("STR_CHAT_FORMAT0"), new Object[]{channelNames[channel]}));
            buffer.append("");
        }
        if (type.equals("")) {
            int roleFamily = messageEntity.getInt2("roleFamily");
            if (roleFamily > 1) {
                buffer.append("<sp ct=\"yellow\">");
                buffer.append(String.format(Strings.get("STR_CHAT_FORMAT0"), new Object[]{familyTitles[roleFamily]}));
                buffer.append("");
            }
        }
        if (!(source == null || source.equals(""))) {
            buffer.append("");
            String[] sourceKey = source.split("-");
            buffer.append(String.format(Strings.get("STR_CHAT_FORMAT2"), new Object[]{sourceKey[1]}));
            buffer.append(escapeMarkup(messageEntity.getName()));
            buffer.append(":");
            buffer.append("");
        }
        String iconTag = channel == -1 ? "" : String.format("", new Object[]{channelIcons[channel]});
        if (channel != -1) {
            buffer.append(iconTag);
        }
        String textStyle = Navigator.formatMatches(messageEntity.getMessage(), "", "<img src =\"icon_face_%s,icon/face.tdpk\" />");
        buffer.append(Navigator.linkifyNamesWithSuffix(textStyle, messageEntity.getObjectList(), "", iconTag));
        if (channel != -1) {
            buffer.append("");
        }
        return buffer.toString();
    }

    /**
     * Makes the named child visible; a null widget or a missing child is ignored.
     */
    private static void showChild(Widget widget, String str) {
        if (widget != null) {
            Widget child = widget.findByName(str);
            if (child != null) {
                child.setVisible(true);
            }
        }
    }

    /**
     * Acts only while chatui is open and only for the sopen tag. A tag found in the bag opens that
     * item. Otherwise the carried objects of messages are searched: every private message when
     * pchat is open, else the channel history newest first. The first object whose id equals the
     * tag is rebuilt as EquipmentItem when its template type is gear, else as PlainItem, and
     * shown. Every sopen tap returns true, found or not.
     */
    private boolean handleLinkClick(Object linkTag, Object[] args) {
        if (ParkerGame.findScene("chatui") == null) {
            return false;
        }
        if (!"sopen".equals(linkTag)) {
            return false;
        }
        String tag = (String) args[0];
        BagItem bagItem = (BagItem) CooldownArc.getInstance().getItems().get(tag);
        if (bagItem != null) {
            CooldownArc.getInstance().showItemDetail(bagItem, false, false, false, false, false);
        } else if (ParkerGame.findScene("pchat") != null) {
            if (this.messagesByPlayer != null) {
                Iterator listIterator = this.messagesByPlayer.values().iterator();
                if (listIterator != null) {
                    while (listIterator.hasNext()) {
                        LinkedList linkedList = (LinkedList) listIterator.next();
                        if (linkedList != null) {
                            Iterator messageIterator = linkedList.iterator();
                            if (messageIterator != null) {
                                while (messageIterator.hasNext()) {
                                    MessageEntity messageEntity = (MessageEntity) messageIterator.next();
                                    if (messageEntity != null) {
                                        JsonArray objectList = messageEntity.getObjectBundle();
                                        if (objectList != null) {
                                            for (int i = 0; i < objectList.size(); i++) {
                                                try {
                                                    DataObject itemData = objectList.getObject(i);
                                                    // A DataException on one object is printed and the
                                                    // search moves on to the next object.
                                                    if (tag != null && tag.equals(itemData.get(""))) {
                                                        String itemTag = itemData.getString("");
                                                        String itemId = itemData.getString("itemId");
                                                        BagItem linkedItem = GearManager.getInstance().getSkillSpellTable().getRecord(itemId).getString("type").equals("gear") ? new EquipmentItem(itemData, itemTag) : new PlainItem(itemData, itemTag);
                                                        CooldownArc.getInstance().showItemDetail(linkedItem, false, false, false, false, false);
                                                        return true;
                                                    }
                                                } catch (DataException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            for (int messageIndex = this.recentMessages.size() - 1; messageIndex >= 0; messageIndex--) {
                JsonArray objectList = ((MessageEntity) this.recentMessages.elementAt(messageIndex)).getObjectBundle();
                if (objectList != null) {
                    for (int i3 = 0; i3 < objectList.size(); i3++) {
                        try {
                            DataObject itemData = objectList.getObject(i3);
                            if (tag != null && tag.equals(itemData.get(""))) {
                                String itemTag = itemData.getString("");
                                String itemId = itemData.getString("itemId");
                                BagItem linkedItem = GearManager.getInstance().getSkillSpellTable().getRecord(itemId).getString("type").equals("gear") ? new EquipmentItem(itemData, itemTag) : new PlainItem(itemData, itemTag);
                                CooldownArc.getInstance().showItemDetail(linkedItem, false, false, false, false, false);
                                return true;
                            }
                        } catch (DataException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Lazily creates the single instance on the first call.
     */
    public static Navigator getInstance() {
        if (instance == null) {
            instance = new Navigator();
        }
        return instance;
    }

    /**
     * Element 6 of the packet's JSON array carries the body as JSON text, parsed here into a
     * DataObject; any failure is printed and gives null.
     */
    private static DataObject parsePacketBody(Packet packet) {
        DataObject dataObject = null;
        try {
            return (DataObject) new JsonParser((String) packet.getJsonArray().get(6)).nextValue();
        } catch (Exception exception) {
            exception.printStackTrace();
            return dataObject;
        }
    }

    /**
     * Example: quality 7 gives qualityColors[5], hr_yellow, while 1 or 8 give hr_white.
     */
    private static String getQualityColor(int quality) {
        String color = qualityColors[0];
        if (quality >= 2 && quality <= 7) {
            color = qualityColors[quality - 2];
        }
        return color;
    }

    /**
     * Syncs the chatui channel label with the given key after a tab switch.
     */
    private static void refreshChatUi(String channel) {
        Widget chatUi = ParkerGame.findScene("chatui");
        if (chatUi != null) {
            setChannelTag(chatUi.getListener(), channel);
        }
    }

    /**
     * Handles the main chatui's actions; it returns false when chatui is closed or the tag is
     * unknown, so invoke can try later handlers.
     */
    private boolean handleChatAction(Object action, Object[] args) {
        Widget chatUi = ParkerGame.findScene("chatui");
        if (chatUi == null) {
            return false;
        }
        ViewNode itemView = chatUi.getListener();
        this.truncateLength = 12;
        if (ParkerGame.findScene("pchat") == null && handleInputEvent(action, itemView, "", args, true)) { // the private chat, when open, takes the typing
            return true;
        }
        Widget widget;
        if (action.equals("")) {
            widget = chatUi.findByName("");
            if (widget != null) {
                // Toggles the named child's visibility.
                widget.setVisible(!widget.isShown());
            }
            return true;
        } else if (action.equals("send")) {
            // Channel 7 requires level 10 and channel 6 requires a team; either failure shows a
            // tip and consumes the action without clearing the input.
            if (this.chatChannel.equals(channelKeys[7]) && PlayerUnit.mainPlayer.getLevel() < 10) {
                RiskSceneController.getInstance().addMessage(StringUtils.buildXmlElement(Strings.get("STR_SPEECH_LEVEL_TIPS"), "", new String[0]));
                return true;
            } else if (this.chatChannel.equals(channelKeys[6]) && TaskManager.getInstance().getTeam() == null) {
                RiskSceneController.getInstance().addMessage(StringUtils.buildXmlElement(Strings.get("STR_SPEECH_TEAM_TIPS"), "", new String[0]));
                return true;
            } else {
                int channelIndex = 0;
                while (true) {
                    if (channelIndex >= channelKeys.length) {
                        channelIndex = -1;
                        break;
                    }
                    if (channelKeys[channelIndex].equals(this.chatChannel)) {
                        break;
                    }
                    channelIndex++;
                }
                // Per-channel cooldown: with cooldownMs 5000 at that index and a previous send
                // 3000 ms ago, the send is refused with STR_SPEECH_SAY_TIPS. An unknown channel
                // skips the check.
                if (channelIndex != -1 && System.currentTimeMillis() - this.lastSendTimes[channelIndex] < ((long) cooldownMs[channelIndex])) {
                    RiskSceneController.getInstance().addMessage(StringUtils.buildXmlElement(Strings.get("STR_SPEECH_SAY_TIPS"), "", new String[0]));
                    return true;
                }
                String message = this.inputText;
                if (message != null && !message.equals("")) {
                    JsonArray mentions = Navigator.extractMatches(this.inputText, "");
                    // The request depends on the channel. Nearby uses its own request; the others
                    // pass the class name, the team id, the family id or null as the third
                    // argument. A family send without a family shows an alert instead.
                    if (this.chatChannel.equals(channelKeys[0])) {
                        ConnectionManager.getInstance().sendPacket(ChatRequest.sendNearbyMessage(message, mentions));
                    } else if (this.chatChannel.equals(channelKeys[3])) {
                        String className = PlayerUnit.mainPlayer.getClassName();
                        ConnectionManager.getInstance().sendPacket(ChatRequest.sendChatMessage(PlayerUnit.mainPlayer.getGId(), message, className, this.chatChannel, mentions));
                    } else if (this.chatChannel.equals(channelKeys[6])) {
                        String teamId = TaskManager.getInstance().getTeam().getString("");
                        ConnectionManager.getInstance().sendPacket(ChatRequest.sendChatMessage(PlayerUnit.mainPlayer.getGId(), message, teamId, this.chatChannel, mentions));
                    } else if (this.chatChannel.equals(channelKeys[4])) {
                        String familyId = PlayerUnit.mainPlayer.getText("familyId");
                        if (!GameUtils.isEmptyString(familyId)) {
                            ConnectionManager.getInstance().sendPacket(ChatRequest.sendChatMessage(PlayerUnit.mainPlayer.getGId(), message, familyId, this.chatChannel, mentions));
                        } else {
                            Strings.showToast(Strings.get("STR_FAMILY_CHAT_ALERT"));
                        }
                    } else {
                        ConnectionManager.getInstance().sendPacket(ChatRequest.sendChatMessage(PlayerUnit.mainPlayer.getGId(), message, null, this.chatChannel, mentions));
                    }
                    itemView.setValue("", "");
                    // The send time is recorded for every non-empty message, including the family
                    // alert case, so the cooldown starts either way.
                    this.lastSendTimes[channelIndex] = System.currentTimeMillis();
                }
                // The input is cleared even when the message was empty.
                clearInput();
                return true;
            }
        } else if (action.equals("fput")) {
            widget = chatUi.findByName("");
            if (widget != null) {
                widget.setVisible(false);
            }
            // Picking the bugle entry opens the bugle dialog instead of switching channels; any
            // other key becomes the send channel and updates the label.
            if (((String) args[0]).equals(channelKeys[8])) {
                openBugleDialog();
            } else {
                this.chatChannel = (String) args[0];
                Navigator.setChannelTag(chatUi.getListener(), this.chatChannel);
            }
            return true;
        } else if ("insert".equals(action)) {
            Navigator.closeFaceBag();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sums the stack sizes of bag items with the given template id: none gives 0, and stacks of 3
     * and 5 give 8. itemId must not be null, since equals is called on it.
     */
    private static int countItems(String itemId) {
        int total = 0;
        Enumeration items = CooldownArc.getInstance().getItems().elements();
        while (items.hasMoreElements()) {
            BagItem item = (BagItem) items.nextElement();
            if (itemId.equals(item.getItemId())) {
                total += item.getStack();
            }
        }
        return total;
    }

    /**
     * Handles the chuan bugle dialog. Input edits come first, without truncation because
     * allowScroll is false. The other tags handled are buys, stcyl, bugle, closecy and insert;
     * anything else returns false.
     */
    private boolean handleBagAction(Object action, Object[] args) {
        Widget root = ParkerGame.findScene("chuan");
        if (root == null) {
            return false;
        }
        ViewNode viewNode = root.getListener();
        this.truncateLength = 12;
        if (handleInputEvent(action, viewNode, "citext", args, false)) {
            return true;
        }
        if (action.equals("buys")) {
            // buys is the confirm button of the purchase dialog below: it sends the text with the
            // final flag true, then closes the dialog and clears the input.
            String message = this.inputText;
            JsonArray mentions = Navigator.extractMatches(this.inputText, "");
            ConnectionManager.getInstance().sendPacket(ChatRequest.sendBugleChat(PlayerUnit.mainPlayer.getGId(), "", message, mentions, true));
            root.removeFromParent();
            clearInput();
            return true;
        } else if (action.equals("stcyl")) {
            this.selectedBugleType = ((ViewNode) args[0]).getString("type");
            return true;
        } else if (action.equals("bugle")) {
            if (this.bugleCount >= 1000) {
                String message = StringUtils.buildXmlElement(String.format(Strings.get("STR_BUGLE_FULL_TIPS"), new Object[]{Integer.valueOf(1000)}), "", new String[0]);
                Strings.showToast(message, 2000);
                return true;
            }
            String messageText = this.inputText;
            if (Utils.isNullOrEmpty(messageText)) {
                RiskSceneController.getInstance().addMessage(Strings.get("STR_CHAT_INPUT"));
                return true;
            } else if (Navigator.countItems(this.selectedBugleType) == 0) {
                String requestId = "";
                if ("itemTemplate-50052".equals(this.selectedBugleType)) {
                    requestId = "goodsTemplate-4531";
                    if (!ResultCache.hasResult("goodsTemplate-4531")) {
                        Navigator.requestGoods("goodsTemplate-4531");
                        return true;
                    }
                } else if ("itemTemplate-50053".equals(this.selectedBugleType)) {
                    requestId = "goodsTemplate-4532";
                    if (!ResultCache.hasResult("goodsTemplate-4532")) {
                        Navigator.requestGoods("goodsTemplate-4532");
                        return true;
                    }
                }
                try {
                    // The price is read from the cached goods reply at goods.price[0].finalValue
                    // and shown in a confirm dialog whose OK calls buys and whose Cancel calls
                    // close.
                    int bugleCost = ((DataObject) ResultCache.getCache().get(requestId)).getObject("goods").getArray("price").getObject(0).getInt("finalValue");
                    String message = String.format(Strings.get("STR_ALERT_CHUAN"), new Object[]{GameUtils.buildXmlTag(String.format(Strings.get("STR_MONOEY"), new Object[]{Integer.toString(bugleCost)}), "yellow")});
                    String[] buttons = new String[]{Strings.get("STR_OK"), Strings.get("STR_CANCEL")};
                    String[] functions = new String[]{"buys", "close"};
                    Strings.showDialog(Strings.get("STR_CHUAN_NO_MONOEY"), message, buttons, functions);
                } catch (DataException de) {
                    de.printStackTrace();
                }
                return true;
            } else {
                JsonArray mentions = Navigator.extractMatches(this.inputText, "");
                // The player holds the bugle: the text is sent with the final flag false and the
                // dialog closes.
                ConnectionManager.getInstance().sendPacket(ChatRequest.sendBugleChat(PlayerUnit.mainPlayer.getGId(), "".equals(this.selectedBugleType) ? "" : "", messageText, mentions, false));
                root.removeFromParent();
                clearInput();
                return true;
            }
        } else if ("closecy".equals(action)) {
            Widget chatUi = ParkerGame.findScene("chatui");
            if (chatUi != null) {
                // Closing hands the edit field back to chatui's ctext when chatui is open.
                this.chatTextField = (EditField) chatUi.findByName("ctext");
            }
            root.removeFromParent();
            return true;
        } else if ("insert".equals(action)) {
            Navigator.closeFaceBag();
            return true;
        }
        return false;
    }

    /**
     * Requests one goods entry by id, passing the player id as both the first and the third
     * argument; a null id sends nothing. Both callers check ResultCache.hasResult for the same id
     * before calling.
     */
    private static void requestGoods(String goodsId) {
        if (goodsId != null) {
            try {
                ConnectionManager.getInstance().sendPacket(GoodsRequest.requestOneGoods(RiskSceneController.getInstance().getPlayerId(), goodsId, RiskSceneController.getInstance().getPlayerId()));
            } catch (DataException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the composed text, its display form and its list of inserted items.
     */
    private void clearInput() {
        this.mentionedNames.clear();
        this.inputDisplay = "";
        this.inputText = "";
    }

    /**
     * Shows the pbag picker group and, when it has a faceit entry, calls update and isScrollable
     * on it, the same pair used on other newly selected cells.
     */
    private static void closeFaceBag() {
        TextItem entry = (TextItem) ParkerGame.showGroup("pbag", null).findByName("faceit");
        if (entry != null) {
            entry.update();
            entry.isScrollable();
        }
    }

    // Keeps only the 10 most recently active contacts
    private void trimContacts() {
        // Sorts a copy newest first by time with an insertion sort, leaving recentContacts in its
        // own order. Each entry from position 10 on is removed together with its messages, so with
        // 12 contacts the two oldest go.
        if (this.recentContacts.size() > 10) {
            int i;
            int i2;
            GameEntity[] array = new GameEntity[this.recentContacts.size()];
            for (i = 0; i < this.recentContacts.size(); i++) {
                array[i] = (GameEntity) this.recentContacts.get(i);
            }
            for (i = 1; i < array.length; i++) {
                if (array[i - 1].getLongValue("time") < array[i].getLongValue("time")) {
                    GameEntity val = array[i];
                    i2 = i;
                    while (i2 > 0 && array[i2 - 1].getLongValue("time") < val.getLongValue("time")) {
                        array[i2] = array[i2 - 1];
                        i2--;
                    }
                    array[i2] = val;
                }
            }
            for (i = 10; i < array.length; i++) {
                this.messagesByPlayer.remove(array[i].getGId());
                this.recentContacts.remove(array[i]);
            }
        }
    }

    /**
     * Empties the channel history, bugle queue, contacts and private messages; bugleCount, the
     * send times and the banner's current message are kept.
     */
    public final void clearHistory() {
        if (this.recentMessages != null) {
            this.recentMessages.clear();
        }
        if (this.bugleQueue != null) {
            this.bugleQueue.clear();
        }
        if (this.recentContacts != null) {
            this.recentContacts.clear();
        }
        if (this.messagesByPlayer != null) {
            this.messagesByPlayer.clear();
        }
    }

    /**
     * Entry point for packets that accepts lets through. Index 5 holds the result code and index 4
     * the sender id. A negative code shows the error text; otherwise the command decides: msg for
     * channel, bugle, notice and private messages, nearbyMsg for nearby chat, getBugleSize for the
     * queue count. A DataException is printed and the packet dropped.
     */
    @Override
    public final void onPacket(Packet packet) {
        try {
            JsonArray jsonArray = packet.getJsonArray();
            if (5 < jsonArray.size()) {
                this.resultCode = jsonArray.getInt(5);
                if (this.resultCode < 0) {
                    DataObject body = Navigator.parsePacketBody(packet);
                    String errorMessage = StringUtils.buildXmlElement(GearManager.getInstance().getErrorMessage(-this.resultCode, body), "", new String[0]);
                    RiskSceneController.getInstance().addMessage(errorMessage);
                } else if ("msg".equals(packet.getCommand())) {
                    DataObject body = Navigator.parsePacketBody(packet);
                    String playerId = packet.getJsonArray().getString(4);
                    // Messages from a blacklisted sender are dropped; an empty sender id passes
                    // the check.
                    if (Utils.isNullOrEmpty(playerId) || !FriendManager.getInstance().isBlack(playerId)) {
                        String senderId = packet.getJsonArray().getString(4);
                        MessageEntity messageEntityObj = MessageEntity.create2(body, "msg");
                        messageEntityObj.setMessage(escapeMarkup(messageEntityObj.getMessage())); // a player's words show as written
                        boolean ownMessage;
                        // The player's own private message comes back with the player as sender,
                        // so the conversation partner is taken from the body's target field
                        // instead.
                        if (senderId != null && senderId.equals(PlayerUnit.mainPlayer.getGId())) {
                            playerId = body.getString("target");
                            ownMessage = true;
                        } else {
                            ownMessage = false;
                        }
                        if (!Utils.isNullOrEmpty(playerId)) {
                            messageEntityObj.setSource(playerId);
                        }
                        // Private messages go to the partner's list and never into the channel
                        // history, since this branch returns early.
                        if (messageEntityObj.getType().equals(channelKeys[1])) {
                            String contactId = messageEntityObj.getSource();
                            FriendManager.getInstance().addStranger(contactId);
                            GameEntity contact = null;
                            Iterator contactsIterator = this.recentContacts.iterator();
                            while (contactsIterator.hasNext()) {
                                GameEntity gameEntity = (GameEntity) contactsIterator.next();
                                if (gameEntity.getGId().equals(contactId)) {
                                    contact = gameEntity;
                                    break;
                                }
                            }
                            // An unknown partner gets a new contact stamped with the current time.
                            // A known partner's details and time are refreshed only for incoming
                            // messages, so the player's own echoed messages leave them unchanged.
                            if (contact == null) {
                                String contactName = messageEntityObj.getName();
                                int contactLevel = messageEntityObj.getLevel();
                                String gameId = messageEntityObj.getGameId();
                                if (GameUtils.isEmptyString(gameId)) {
                                    gameId = new StringBuilder(String.valueOf(PlayerUnit.mainPlayer.getInt2("gameId"))).toString();
                                }
                                contact = createContact(contactId, contactName, contactLevel, gameId, messageEntityObj.getClassName(), messageEntityObj.getGender(), System.currentTimeMillis());
                                this.recentContacts.add(contact);
                            } else if (!ownMessage) {
                                contact.setProperty("name", messageEntityObj.getName());
                                contact.setProperty("level", messageEntityObj.getLevel());
                                contact.setProperty("gameId", messageEntityObj.getGameId());
                                contact.setProperty("class", messageEntityObj.getClassName());
                                contact.setProperty("gender", messageEntityObj.getGender());
                                contact.setProperty("time", System.currentTimeMillis());
                            }
                            if (!this.messagesByPlayer.containsKey(contactId)) {
                                this.messagesByPlayer.put(contactId, new LinkedList());
                            }
                            ((LinkedList) this.messagesByPlayer.get(contactId)).add(messageEntityObj);
                            // With pchat closed, an incoming message stays unacknowledged and the
                            // pinfo notice shows the partner's name and unread count; a name
                            // longer than three characters is cut, so 'Abcdef' shows as 'Abc...'.
                            // Task 534, scheduled once, blinks the notice every 200 ms. Own
                            // messages, and any message while pchat is open, go to showPrivateChat
                            // instead.
                            if (ParkerGame.findScene("pchat") == null && !ownMessage) {
                                messageEntityObj.setAcknowledged(false);
                                Widget infoContainer = ParkerGame.findScene("pinfo");
                                int unread = countUnread(contact.getGId());
                                contact.setValue("", Boolean.valueOf(true));
                                contact.setValue("", Boolean.valueOf(false));
                                String name = contact.getName();
                                if (name == null) {
                                    name = "";
                                } else if (name.length() > 3) {
                                    name = new StringBuilder(String.valueOf(name.substring(0, 3))).append("...").toString();
                                }
                                contact.setValue("aname", (Object) name);
                                contact.setInt("anum", unread);
                                if (infoContainer == null) {
                                    ParkerGame.showScreen("pinfo", contact);
                                }
                                if (!TaskWorker.instance.hasJob(this, 534)) {
                                    TaskWorker.instance.scheduleWithInterval(this, 534, 0L, 200L);
                                }
                                return;
                            }
                            showPrivateChat(contact, false);
                            return;
                        }
                        // Bugles are queued for the banner, starting task 533 at 1000 ms intervals
                        // if it is not already running, and they still enter the channel history
                        // below.
                        if (messageEntityObj.getType().equals(channelKeys[8])) {
                            if (this.bugleQueue != null && messageEntityObj != null) {
                                this.bugleQueue.add(messageEntityObj);
                                if (!TaskWorker.instance.hasJob(this, 533)) {
                                    TaskWorker.instance.scheduleWithInterval(this, 533, 0L, 1000L);
                                }
                            }
                        } else if (messageEntityObj.getType().equals(channelKeys[9])) {
                            // Notices replace their text with markup built from the body's
                            // noticeType and noticeData.
                            messageEntityObj.setMessage(Navigator.buildNoticeText(body));
                        }
                        addRecentMessage(messageEntityObj);
                        ActivityPanel.getInstance().onNoticeMessage(body);
                        this.lastMessageTime = System.currentTimeMillis();
                    }
                } else if ("nearbyMsg".equals(packet.getCommand())) {
                    DataObject body = Navigator.parsePacketBody(packet);
                    String sourceId = packet.getJsonArray().getString(4);
                    MessageEntity nearbyMessage = MessageEntity.create2(body, "msg");
                    nearbyMessage.setMessage(escapeMarkup(nearbyMessage.getMessage()));
                    // The packet's sender id becomes the source when present, and the type is
                    // forced to the nearby channel so the message shows under that channel's name.
                    if (!"".equals(sourceId)) {
                        nearbyMessage.setSource(sourceId);
                    }
                    nearbyMessage.setType(channelKeys[0]);
                    addRecentMessage(nearbyMessage);
                } else if ("getBugleSize".equals(packet.getCommand())) {
                    // Stores the server's queue size and shows it in the chuan dialog when that
                    // dialog is open.
                    this.bugleCount = Navigator.parsePacketBody(packet).getInt("size");
                    ViewNode listener;
                    Widget worldChannel = ParkerGame.findScene("chuan");
                    if (worldChannel != null) {
                        listener = worldChannel.getListener();
                    } else {
                        listener = null;
                    }
                    if (listener != null) {
                        listener.setInt("size", this.bugleCount);
                    }
                }
            }
        } catch (DataException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Callback for the two repeating jobs scheduled in onPacket. It returns true when a job has
     * nothing left to do: 533 once the banner is empty with no queued bugle, 534 once the pinfo
     * notice is gone.
     */
    @Override
    public final boolean execute(int taskId) {
        boolean finished = false;
        Widget bugleInfo;
        ReflowText bugleText;
        switch (taskId) {
            case 533:
                // Rotates the bugle banner through the queued messages
                if (this.currentBugle != null) {
                    int protectTime = this.currentBugle.getInt2("protectTime");
                    int delay = this.currentBugle.getInt2("delay");
                    long shownFor = System.currentTimeMillis() - this.bugleShownAt;
                    // A bugle is replaced once it has shown longer than protectTime while others
                    // wait, or longer than delay in any case. With protectTime 3000 and delay
                    // 10000, a waiting bugle takes over after 3 s, while a lone one stays for 10
                    // s.
                    if (shownFor > protectTime && this.bugleQueue.size() > 0 || shownFor > delay) {
                        this.currentBugle = null;
                    }
                }
                if (this.currentBugle == null) {
                    if (this.bugleQueue.size() > 0) {
                        this.currentBugle = (MessageEntity) this.bugleQueue.remove(0);
                        this.bugleShownAt = System.currentTimeMillis();
                        bugleText = MapScene.instance.getIconC();
                        bugleInfo = RiskSceneController.getInstance().bugleButton;
                        bugleText.setText(Navigator.appendChatLine(new StringBuffer(), this.currentBugle));
                        bugleText.setBounds(bugleInfo.posX, bugleInfo.posY, bugleInfo.width, bugleInfo.height);
                        bugleText.computeLayout(bugleInfo);
                        break;
                    }
                    // The queue is empty and nothing is showing: the banner text is cleared and
                    // the task ends.
                    bugleInfo = RiskSceneController.getInstance().bugleButton;
                    bugleText = MapScene.instance.getIconC();
                    bugleText.setText("");
                    bugleText.computeLayout(bugleInfo);
                    finished = true;
                }
                break;
            case 534: {
                // Blinks the private message notice
                bugleInfo = ParkerGame.findScene("pinfo");
                if (bugleInfo == null) {
                    finished = true;
                    break;
                }
                Widget firstBlink = bugleInfo.findByName("pnew");
                Widget secondBlink = bugleInfo.findByName("pnew2");
                // Each run flips both pnew marks, so at 200 ms intervals they blink.
                firstBlink.setVisible(!firstBlink.isShown());
                secondBlink.setVisible(!secondBlink.isShown());
                break;
            }
            default:
                break;
        }
        return finished;
    }

    /**
     * Central dispatcher for UI tags and link clicks. Handlers are tried in a fixed order: go, the
     * bugle dialog, chatui tabs, chatui actions, private chat actions, picker actions, item links
     * and the player name menu. It returns true as soon as one claims the tag, and false when none
     * does. Several dialogs share tags such as cdel, cinput and insert, so this order decides
     * which open dialog receives them.
     */
    @Override
    public final boolean invoke(Object objectId, Object[] actionData) {
        boolean handled = false;
        boolean handledMessage = false;
        if ("go".equals(objectId)) {
            String type = (String) actionData[0];
            // go chatui toggles the chat window. When absent, it is loaded, its first llist cell
            // updated, the log drawn, and the pending input and channel label restored; when
            // present, it is removed.
            if (type.equals("chatui")) {
                Widget chatUi = ParkerGame.findScene("chatui");
                if (chatUi == null) {
                    Layer chatLayer = ParkerGame.loadScreen("chatui", new ViewNode());
                    ParkerGame.releaseScreen(chatLayer);
                    this.chatTextField = (EditField) chatLayer.findByName("ctext");
                    ContainerCell firstCell = (ContainerCell) ((FlowContainer) chatLayer.findByName("llist")).firstActiveChild();
                    firstCell.update();
                    firstCell.isScrollable();
                    ReflowText chatArea = (ReflowText) chatLayer.findByName("txarea");
                    if (chatArea != null) {
                        renderChat(chatArea, this.chatFilter);
                        ((ScrollPane) chatLayer.findByName("dd")).scrollToEnd();
                    }
                    if (this.inputText == null) {
                        this.inputText = "";
                    }
                    if (chatLayer != null) {
                        setChannelTag(chatLayer.getListener(), this.chatChannel);
                        EditField chatEditField = (EditField) chatLayer.findByName("ctext");
                        if (!(chatEditField == null || this.inputDisplay == null)) {
                            chatEditField.setText(this.inputDisplay);
                        }
                    }
                } else {
                    chatUi.removeFromParent();
                }
                handledMessage = true;
            } else if (type.equals("pchat")) {
                // go pchat opens private chat on actionData[1], rebuilt as a fresh contact.
                showPrivateChat((GameEntity) actionData[1], true);
                handledMessage = true;
            }
        }
        if (handledMessage) {
            return true;
        }

        if (handleBagAction(objectId, actionData)) {
            return true;
        }

        Widget chatUi2 = ParkerGame.findScene("chatui");

        if (chatUi2 != null) {
            // Tab actions set which channel the log shows. zong clears the filter to show
            // everything and resets sending to channelKeys[7], and the two branches after it also
            // switch the send channel. meng and the branch after it change only the filter.
            if (objectId.equals("zong")) {
                this.chatFilter = null;
                this.chatChannel = channelKeys[7];
                renderChatPanel(chatUi2, this.chatFilter);
                handled = true;

                refreshChatUi(channelKeys[7]);

            } else if (objectId.equals("")) {
                this.chatFilter = channelKeys[6];
                this.chatChannel = channelKeys[6];
                renderChatPanel(chatUi2, this.chatFilter);
                handled = true;

                refreshChatUi(channelKeys[6]);

            } else if (objectId.equals("")) {
                this.chatFilter = channelKeys[4];
                this.chatChannel = channelKeys[4];
                renderChatPanel(chatUi2, this.chatFilter);
                handled = true;

                refreshChatUi(channelKeys[4]);
            } else if (objectId.equals("meng")) {
                this.chatFilter = channelKeys[3];
                renderChatPanel(chatUi2, this.chatFilter);
                handled = true;

            } else if (objectId.equals("")) {
                this.chatFilter = channelKeys[2];
                renderChatPanel(chatUi2, this.chatFilter);
                handled = true;

            } else if ("cchat".equals(objectId)) {
                Widget chatWidget = ParkerGame.findScene("chatui");
                if (chatWidget != null) {
                    chatWidget.removeFromParent();
                }
                handled = true;
            }
        }

        if (handled) return true;

        if (handleChatAction(objectId, actionData)) return true;

        Widget widget3 = ParkerGame.findScene("pchat");

        if (widget3 != null) {
            // Inside pchat, the shared input edits the pcinfo view with the shorter tail length of
            // 8.
            ViewNode listener = ((Layer) widget3).getByKey("pcinfo").getListener();
            this.truncateLength = 8;
            if (handleInputEvent(objectId, listener, "", actionData, true)) {
                return true;
            }

            // sele shows the conversation with the chosen partner. Each stored message is written
            // with the sender's server prefix and name, or STR_CHAT_ME when the sender name equals
            // the player's. The pcinfo panel is then attached under that partner and the ctpan
            // pane scrolled to the end.
            if (objectId.equals("sele")) {
                GameEntity selectedPlayer = (GameEntity) actionData[0];
                Widget messageContainer = ParkerGame.findScene("pchat");
                if (messageContainer != null) {
                    Widget selectionInfo = messageContainer.findByName("pcinfo");
                    ScrollPane scrollPane = (ScrollPane) messageContainer.findByName("iner");
                    // When pcinfo is not in the scene yet, the scroll pane is refreshed and the
                    // panel is fetched by key and brought into view.
                    if (selectionInfo == null) {
                        scrollPane.refresh();
                        selectionInfo = ((Layer) messageContainer).getByKey("pcinfo");
                        scrollPane.bringIntoView(selectionInfo);
                    }
                    String targetId = selectedPlayer.getGId();
                    if (targetId != null) {
                        LinkedList playerMessages = (LinkedList) this.messagesByPlayer.get(targetId);
                        StringBuffer contentBuffer = new StringBuffer();
                        if (playerMessages != null) {
                            for (MessageEntity item : (LinkedList<MessageEntity>) playerMessages) {
                                String messageSource = item.getSource();
                                contentBuffer.append("");
                                if (!item.getName().equals(PlayerUnit.mainPlayer.getName())) {
                                    if (!(messageSource == null || messageSource.equals(""))) {
                                        String[] sourceKeys = messageSource.split("-");
                                        contentBuffer.append(String.format(Strings.get("STR_CHAT_FORMAT2"), new Object[]{sourceKeys[1]}));
                                    }
                                    contentBuffer.append(escapeMarkup(item.getName()));
                                } else {
                                    contentBuffer.append(Strings.get("STR_CHAT_ME"));
                                }
                                contentBuffer.append("");
                                contentBuffer.append(String.format("", new Object[]{channelIcons[1]}));
                                String text = Navigator.formatMatches(item.getMessage(), "", "<img src =\"icon_face_%s,icon/face.tdpk\" />");
                                contentBuffer.append(Navigator.linkifyNames(text, item.getObjectList(), ""));
                                contentBuffer.append("");
                                contentBuffer.append("");
                            }
                        }
                        selectedPlayer.setProperty("pctext", contentBuffer.toString());
                    }
                    selectedPlayer.addChild(selectionInfo, true);
                    scrollPane.relayout();
                    scrollPane.layout();
                    scrollPane.invalidate();
                    ((ScrollPane) messageContainer.findByName("ctpan")).scrollToEnd();
                }
                return true;
            } else if (objectId.equals("clpritem")) {
                // clpritem removes a partner's option and selects the next one, else the previous;
                // with neither, the whole window closes. The contact leaves recentContacts, but
                // its message list stays in messagesByPlayer.
                ViewNode selectedPlayer = (ViewNode) actionData[0];
                SelectionGroup group = (SelectionGroup) widget3.findByName("tlist");
                Widget selectionInfo = group.findChild(selectedPlayer);
                Widget current = selectionInfo.getNextSelectable();
                if (current == null) {
                    current = selectionInfo.getPrevSelectable();
                }
                if (current == null) {
                    widget3.removeFromParent();
                } else {
                    group.removeChild(selectedPlayer);
                    current.update();
                    current.isScrollable();
                }
                if (this.recentContacts != null) {
                    this.recentContacts.remove(selectedPlayer);
                }
                return true;
            } else if (objectId.equals("closeALL")) {
                widget3.removeFromParent();
                Widget tmp = ParkerGame.findScene("chatui");
                if (tmp != null) {
                    this.chatTextField = (EditField) tmp.findByName("ctext");
                }
                return true;
            } else if (objectId.equals("sendpri")) {
                String inputText = this.inputText;
                if (!(inputText == null || inputText.equals(""))) {
                    JsonArray mentions = Navigator.extractMatches(this.inputText, "");
                    String targetId = listener.getString("gId");
                    String targetName = listener.getString("name");
                    listener.getString("gameId");
                    String serverId = listener.getString("serverId");
                    ConnectionManager.getInstance().sendPacket(ChatRequest.sendTargetedMessage(PlayerUnit.mainPlayer.getGId(), serverId, inputText, targetId, targetName, channelKeys[1], mentions));
                    listener.setValue("", "");
                    clearInput();
                }
                return true;
            } else if ("insert".equals(objectId)) {
                Navigator.closeFaceBag();
                return true;
            }
        }

        if (handleChatAction(objectId, actionData)) return true;

        // sface appends the chosen face as a {f:key} token. When no edit field is set yet, one is
        // found in chuan, pchat or chatui, in that order, and the field then shows the tail kept
        // by truncateTail.
        if (ParkerGame.findScene("pbag") != null && "sface".equals(objectId)) {
            String faceToken = String.format("{f:%s}", new Object[]{((ViewNode) actionData[0]).getString("")});
            if (this.inputText == null) {
                this.inputText = "";
            }
            this.inputText = this.inputText.concat(faceToken);
            this.inputDisplay = Navigator.formatMatches(this.inputText, "", "<img src =\"icon_face_%s,icon/face.tdpk\" />");
            this.inputDisplay = Navigator.linkifyNames(this.inputDisplay, null, "");
            if (this.chatTextField == null) {
                Widget bugleWidget = ParkerGame.findScene("chuan");
                if (bugleWidget != null) {
                    this.chatTextField = (EditField) bugleWidget.findByName("citext");
                } else {
                    Widget privateChatWidget = ParkerGame.findScene("pchat");
                    if (privateChatWidget != null) {
                        this.chatTextField = (EditField) privateChatWidget.findByName("ptext");
                    } else {
                        Widget contactWidget = ParkerGame.findScene("chatui");
                        if (contactWidget != null) {
                            this.chatTextField = (EditField) contactWidget.findByName("ctext");
                        }
                    }
                }
            }
            this.chatTextField.setText(this.truncateTail(this.inputDisplay));
            return true;
        }

        Widget bagScene = ParkerGame.findScene("pbag");
        if (bagScene != null) {
            // selface refills the face grid from scratch.
            if (objectId.equals("selface")) {
                FlowContainer faceContainer = (FlowContainer) bagScene.findByName("cfac");
                faceContainer.clearChildren();
                fillFaces(faceContainer);
                return true;
            }

            // Bag tabs: selbag and bagit list mode 0, roleit mode 1, and vehit mode 2.
            if (objectId.equals("selbag") || objectId.equals("bagit")) {
                FlowContainer bagContainer = (FlowContainer) bagScene.findByName("cbags");
                if (bagContainer != null) {
                    fillBagItems(bagContainer, 0);
                }
                return true;
            } else if (objectId.equals("roleit")) {
                FlowContainer positionedBagContainer = (FlowContainer) bagScene.findByName("cbags");
                if (positionedBagContainer != null) {
                    fillBagItems(positionedBagContainer, 1);
                }
                return true;
            } else if (objectId.equals("vehit")) {
                FlowContainer vehicleBagContainer = (FlowContainer) bagScene.findByName("cbags");
                if (vehicleBagContainer != null) {
                    fillBagItems(vehicleBagContainer, 2);
                }
                return true;
            } else if (objectId.equals("bbox")) {
                // bbox remembers the tapped item's tag and opens its detail view.
                this.selectedBoxId = ((ViewNode) actionData[0]).getString("");
                BagItem bagItem = (BagItem) CooldownArc.getInstance().getItems().get(this.selectedBoxId);
                CooldownArc.getInstance().showItemDetail(bagItem, false, true, false, false, false);
                return true;
            } else if (objectId.equals("")) {
                int slotCount = this.mentionedNames.size();
                // At most three items per message, counted in mentionedNames; a fourth attempt
                // shows STR_CHAT_ONLY_THREE.
                if (slotCount < 3) {
                    this.inputText = String.format("", new Object[]{this.inputText, this.selectedBoxId});
                    this.inputDisplay = Navigator.formatMatches(this.inputText, "", "<img src =\"icon_face_%s,icon/face.tdpk\" />");
                    this.inputDisplay = Navigator.linkifyNames(this.inputDisplay, null, "");
                    // Any literal text null in the display is removed before it is shown.
                    if (this.inputDisplay.contains("null")) {
                        this.inputDisplay = this.inputDisplay.replace("null", "");
                    }
                    this.chatTextField.setText(this.inputDisplay);
                    String boxId = this.selectedBoxId;
                    this.mentionedNames.add(boxId);
                } else {
                    Strings.showToast(Strings.get("STR_CHAT_ONLY_THREE"), 1000);
                }
                return true;
            }
        }
        if (handleLinkClick(objectId, actionData)) {
            return true;
        }
        if (ParkerGame.findScene("chatui") != null) {
            // oname opens the player menu for a name link, and only when all six link arguments
            // are non-null. The menu sits to the left of the anchor and is centered vertically: on
            // a 720-pixel-high screen, a 300-pixel-high menu gets y 210.
            if ("oname".equals(objectId)) {
                String avatarId = (String) actionData[0];
                String name = (String) actionData[1];
                Widget nameAnchor = (Widget) actionData[2];
                String gender = (String) actionData[3];
                String className = (String) actionData[4];
                String level = (String) actionData[5];
                if (!(avatarId == null || name == null || nameAnchor == null || gender == null || className == null || level == null)) {
                    int anchorX = nameAnchor.getAbsoluteX();
                    nameAnchor.getAbsoluteY();
                    ViewNode infoView = new ViewNode();
                    Widget menuContainer = ParkerGame.showScreen("", infoView);
                    infoView.setValue("name", name);
                    infoView.setValue("", avatarId);
                    infoView.setValue("gender", gender);
                    infoView.setValue("class", className);
                    infoView.setValue("level", level);
                    int contentWidth = menuContainer.getWidth();
                    int contentHeight = menuContainer.getHeight();
                    menuContainer.setPosition(anchorX - contentWidth, (ParkerGame.getInstance().getInitialHeight() - contentHeight) >> 1);
                    Navigator.showChild(menuContainer, "ibshow");
                    Navigator.showChild(menuContainer, "ibmail");
                    Navigator.showChild(menuContainer, "");
                    Navigator.showChild(menuContainer, "");
                    Navigator.showChild(menuContainer, "ibaddf");
                    Navigator.showChild(menuContainer, "ibblack");
                    Navigator.showChild(menuContainer, "ibchat");
                    Navigator.showChild(menuContainer, "ibauct");
                    // The family invite entry shows only when the player's roleFamily is above 1.
                    boolean showFamilyInvite = PlayerUnit.mainPlayer.getInt2("roleFamily") > 1;
                    menuContainer.findByName("").setVisible(showFamilyInvite);
                }
                return true;
            }
            // Menu buttons read the tapped player's data back from the menu scene's view node.
            Widget current = ParkerGame.findScene("");
            if (current != null) {
                ViewNode infoNode = current.getListener();
                if (infoNode != null) {
                    String avatarId = infoNode.getString("");
                    String name = infoNode.getString("name");
                    String gender = infoNode.getString("gender");
                    String className = infoNode.getString("class");
                    String level = infoNode.getString("level");
                    if (!(avatarId == null || name == null || gender == null || className == null)) {
                        if ("btshow".equals(objectId)) {
                            FriendManager.getInstance().queryAvatarInfo(avatarId);
                            return true;
                        } else if ("btmail".equals(objectId)) {
                            String str = GameUtils.buildServerPrefix(avatarId, name);
                            if (str != null) {
                                MailManager.getInstance().openMailTo(str);
                            }
                            return true;
                        } else if ("".equals(objectId)) {
                            TaskManager.getInstance().applyToTeam(avatarId);
                            return true;
                        } else if ("".equals(objectId)) {
                            TaskManager.getInstance().sendTeamInvite(avatarId);
                            return true;
                        } else if ("btaddf".equals(objectId)) {
                            // Relation type for the add-friend prompt: -1 by default, 2 for a
                            // hostile player, and 3 when that hostile player is also blacklisted;
                            // a blacklisted player who is not hostile keeps -1.
                            int relationType = -1;
                            if (FriendManager.getInstance().isHostile(avatarId)) {
                                relationType = 2;
                            }
                            if (relationType != -1 && FriendManager.getInstance().isBlack(avatarId)) {
                                relationType = 3;
                            }
                            PlayerUnit profile = new PlayerUnit();
                            profile.setProperty("name", name);
                            profile.setProperty("", avatarId);
                            FriendManager.getInstance().confirmAddFriend(profile, relationType);
                            return true;
                        } else if ("btblack".equals(objectId)) {
                            PlayerUnit profile = new PlayerUnit();
                            profile.setProperty("name", name);
                            profile.setProperty("", avatarId);
                            FriendManager.getInstance().confirmBlack(profile);
                            return true;
                        } else if ("btauct".equals(objectId)) {
                            String str = GameUtils.buildServerPrefix(avatarId, name);
                            if (str != null) {
                                AuctionScreen.getInstance().openFriend(avatarId, str);
                            }
                            return true;
                        } else if ("".equals(objectId)) {
                            FamilyManager.getInstance().inviteMember(name, GameUtils.parseServerId(avatarId));
                            return true;
                        } else if ("btchat".equals(objectId)) {
                            // btchat opens private chat with a contact built from the menu data;
                            // level must parse as an int.
                            GameEntity contact = new GameEntity();
                            contact.setProperty("name", name);
                            contact.setProperty("", avatarId);
                            contact.setProperty("gender", gender);
                            contact.setProperty("class", className);
                            contact.setProperty("level", Integer.parseInt(level));
                            showPrivateChat(contact, true);
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Opens the bugle dialog with the current display text, lists both bugle kinds with the
     * player's counts and selects the first. The size shows 0 until the getBugleSize reply fills
     * it in. Goods prices not yet cached are requested now so the bugle action can show a cost.
     */
    public final void openBugleDialog() {
        Scene bugleGroup = ParkerGame.loadGroup("chuan", null);
        String bugleFormat = new StringBuilder(String.valueOf(Strings.get("STR_CHAT_USE"))).append("").toString();
        ViewNode bugleConfig = new ViewNode();
        bugleConfig.setInt("size", 0);
        bugleConfig.setValue("citext", this.inputDisplay == null ? "" : this.inputDisplay);
        this.chatTextField = (EditField) bugleGroup.findByName("citext");
        bugleConfig.addChild(bugleGroup, true);
        int chuanyinCount = countItems("itemTemplate-50052");
        int chuanxianCount = countItems("itemTemplate-50053");
        SelectionGroup bugleList = (SelectionGroup) bugleGroup.findByName("clist");
        ViewNode chuanyinItem = new ViewNode();
        chuanyinItem.setValue("text", String.format(bugleFormat, new Object[]{Strings.get("STR_CHAT_CHUAN_YIN"), Integer.valueOf(chuanyinCount)}));
        chuanyinItem.setValue("type", "itemTemplate-50052");
        Option chuanyinOption = (Option) bugleList.addNode(chuanyinItem);
        ViewNode chuanxianItem = new ViewNode();
        chuanxianItem.setValue("text", String.format(bugleFormat, new Object[]{Strings.get("STR_CHAT_CHUAN_XIAN"), Integer.valueOf(chuanxianCount)}));
        chuanxianItem.setValue("type", "itemTemplate-50053");
        bugleList.addNode(chuanxianItem);
        bugleList.select(chuanyinOption, true);
        this.selectedBugleType = "itemTemplate-50052";
        if (!ResultCache.hasResult("goodsTemplate-4531")) {
            Navigator.requestGoods("goodsTemplate-4531");
        }
        if (!ResultCache.hasResult("goodsTemplate-4532")) {
            Navigator.requestGoods("goodsTemplate-4532");
        }
        ParkerGame.releaseGroup(bugleGroup);
        // Asks the server for the queue size; onPacket writes the answer into this dialog.
        ConnectionManager.getInstance().sendPacket(ChatRequest.buildRequest(PlayerUnit.mainPlayer.getGId(), "getBugleSize", "{}"));
    }

    /**
     * Nothing is held per task, so removal needs no cleanup.
     */
    @Override
    public final void onRemoved(int taskId) {
    }

    /**
     * Lets through only msg, nearbyMsg and getBugleSize; a DataException while reading the command
     * is printed and the packet refused.
     */
    @Override
    public final boolean accepts(Packet packet) {
        try {
            if ("msg".equals(packet.getCommand()) || "nearbyMsg".equals(packet.getCommand()) || "getBugleSize".equals(packet.getCommand())) {
                return true;
            }
        } catch (DataException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Empties only the channel history; contacts, private messages and bugles remain.
     */
    public final void clearRecentMessages() {
        if (this.recentMessages != null) {
            this.recentMessages.clear();
        }
    }

    /**
     * True within 30 s of the last channel message: 29 s after it gives true, 31 s gives false.
     */
    public final boolean isRecentlyActive() {
        return System.currentTimeMillis() - this.lastMessageTime <= 30000L;
    }
}
