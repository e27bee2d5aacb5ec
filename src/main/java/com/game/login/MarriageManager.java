package com.game.login;

import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.actor.AutoPlayer;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.base.GameEntity;
import com.game.base.TeamEntity;
import com.game.config.GearManager;
import com.game.message.InstanceRequest;
import com.game.core.message.MarriageRequest;
import com.game.message.NpcRequest;
import com.game.core.message.PlayerRequest;
import com.game.message.ShopRequest;
import com.game.quest.Quest;
import com.game.util.GameUtils;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.core.Resources;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.data.TemplateCatalog;
import com.cyvetra.engine.task.Scheduler;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.Option;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.engine.widget.SelectionGroup;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.TextWidget;
import com.cyvetra.engine.widget.TiledImage;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.util.AppLog;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.net.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public final class MarriageManager implements PacketHandler, ActivityListener, Invoker, Task {

    private static MarriageManager instance;
    public static int stepInterval;
    public static int currentStep;
    public static boolean yysActive;
    public static String instanceGroupId;
    public static boolean groupFinished;
    public static boolean inInstance;
    public static boolean pendingEnter;
    public static int elapsed;
    public static int counter;
    public static long remainingTime;
    public static long startTime;
    public static long stepStartTime;
    public static boolean timeExpired;
    public static String instanceName = "";
    public static String pendingRequest = "";
    public static String instanceId = "";
    public static final int[] feelingThresholds = {150, 1200, 1500, 5000, 15000, 100000};
    public static final int[] feelingItemPrices = {5, 100, 100, 1000, 4000, 30000};
    public static final int[] buyPrices = {300, 3000, 10000};
    public static final String[] feelingItemTemplates = {"itemTemplate-43016", "itemTemplate-43018",
            "itemTemplate-43019", "itemTemplate-43020", "itemTemplate-43021", "itemTemplate-43022"};
    public static final String[] proposeItemTemplates = {"itemTemplate-43039", "itemTemplate-43040",
            "itemTemplate-43041"};
    private DataObject currentInstance;
    private int totalSteps;
    private boolean resumeAncientTomb;
    private int requestType;
    private ViewNode guideArgs;
    private boolean evilDoorActive;
    private ViewNode evilDoorArgs;
    private String targetName;
    private ArrayList traceIds;
    private int heavenBoxType;
    private JsonArray wayGroups;
    private long inviteTime;
    private int trialState;
    private long feelingStartTime;
    private long divorceStartTime;
    private String partnerName;
    private String partnerId;
    private int partnerWorth;
    private DataObject spouseRecord;
    private DataObject dataRecord;
    private boolean changeToken;
    private int selectedIndex;
    private boolean timeoutPending;
    private int countdown;
    private int ancientFloor;
    private int actionValue;
    private String selectedInstanceId;
    private PaddedWidget currentLevelButton;
    private int buyPrice;
    private boolean buyEnabled;
    private final int stateIdle;
    private final int stateWaiting;
    private final int stateDone;
    Vector sortedInstances;
    private final int maxRounds;
    private final int zero;
    private final int one;
    private final int two;
    private final int unitOne;
    private final int unitZero;
    private final int unitTwo;

    public MarriageManager() {
        stateIdle = 1;
        stateWaiting = 2;
        stateDone = 3;
        sortedInstances = new Vector<>();
        maxRounds = 10;
        zero = 0;
        one = 1;
        two = 2;
        unitOne = 1;
        unitZero = 0;
        unitTwo = 2;
    }

    public static void requestActionValue() {
        Packet packet = InstanceRequest.create(RiskSceneController.getInstance().getPlayerId(), "getActionValue", "{}");
        ConnectionManager.getInstance().send(packet);
    }

    public static void showClickHint() {
        Widget scene = ParkerGame.openWindow("gmzy", null);
        if (scene != null) {
            CooldownArc.showGuideTip(scene.getChild("guide0"), Strings.get("STR_CLICK_TO_OPEN"));
        }
    }

    private void refreshInstanceInfo() throws DataException {
        ViewNode toolbarNode = new ViewNode();
        Layer layer = ParkerGame.createLayer("xgjs", toolbarNode);
        layer.setVisible(true);
        JsonArray instances = GearManager.getInstance().getInstanceCatalog().get(instanceGroupId).getArray("instances");
        int length = instances.length();
        for (int i = 0; i < length; i++) {
            if (instances.getObject(i).getString("instanceId").equals(instanceId)) {
                currentInstance = instances.getObject(i);
                instanceName = currentInstance.getString("instanceName");
                totalSteps = currentInstance.getArray("steps").length();
                remainingTime = currentInstance.getInt("timeLimit") - elapsed;
                break;
            }
        }
        toolbarNode.put("name", instanceName);
        toolbarNode.put("curb", (currentStep + 1) + "/" + totalSteps);
        toolbarNode.put("next", currentStep + 1 == totalSteps ? Strings.get("STR_YQCEC") : Integer.valueOf(stepInterval));
        ParkerGame.show(layer);
    }

    private static void requestBossStatus() {
        Packet packet = InstanceRequest.create("", "bossStatus", "{}");
        ConnectionManager.getInstance().send(packet);
    }

    private static String getTriggerTime() {
        String time = "";
        try {
            DataObject guideTemplate = GearManager.getInstance().getGuideCatalog().get("guideTemplate-59");
            if (guideTemplate != null) {
                time = guideTemplate.getString("triggerTime");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    private void showHeavenBoxInfo() {
        Widget hdts = ParkerGame.find("hdts");
        if (hdts != null) {
            hdts.close();
        } else {
            heavenBoxType = 10;
            Scene scene = ParkerGame.openScene("hdts", null);
            if (scene != null) {
                ReflowText info = (ReflowText) scene.getChild("info");
                StringBuffer sb = new StringBuffer();
                if (info != null) {
                    info.setText(sb.append(Strings.get("STR_HEAVEN_BOX_INFO")).toString());
                }
            }
            ParkerGame.show(scene);
        }
    }

    private static boolean isSelfReady() {
        String name = RiskSceneController.getInstance().getPlayerId();
        TeamEntity teamInfo = TaskManager.getInstance().getTeam();
        if (teamInfo != null) {
            ArrayList members = teamInfo.getMembers();
            if (members != null) {
                int count = members.size();
                for (int i = 0; i < count; i++) {
                    PlayerUnit teamMember = (PlayerUnit) members.get(i);
                    if (teamMember != null && name.equals(teamMember.getId())) {
                        return teamMember.isReady();
                    }
                }
            }
        }
        return false;
    }

    private static String getUnreadyMemberName() {
        TeamEntity teamInfo = TaskManager.getInstance().getTeam();
        if (teamInfo != null) {
            ArrayList members = teamInfo.getMembers();
            if (members != null) {
                int count = members.size();
                for (int i = 0; i < count; i++) {
                    PlayerUnit teamMember = (PlayerUnit) members.get(i);
                    if (teamMember != null && !teamMember.isReady()) {
                        return teamMember.getName();
                    }
                }
            }
        }
        return null;
    }

    private static PlayerUnit getPartnerMember() {
        String name = RiskSceneController.getInstance().getPlayerId();
        TeamEntity teamInfo = TaskManager.getInstance().getTeam();
        if (teamInfo != null) {
            ArrayList members = teamInfo.getMembers();
            if (members != null) {
                int count = members.size();
                for (int i = 0; i < count; i++) {
                    PlayerUnit teamMember = (PlayerUnit) members.get(i);
                    if (teamMember != null && !name.equals(teamMember.getId())) {
                        return teamMember;
                    }
                }
            }
        }
        return null;
    }

    private static void sendRefuseDivorce() {
        Packet packet = MarriageRequest.create(RiskSceneController.getInstance().getPlayerId(), "refuseDivorce", "{}");
        ConnectionManager.getInstance().send(packet);
    }

    private void cancelProposeTimer() {
        if (Scheduler.instance.hasJob(this, 4109)) {
            Scheduler.instance.removeJob(this, 4109);
        }
    }

    private String getSpouseName() {
        if (spouseRecord != null) {
            String gender = PlayerUnit.mainPlayer.getGender();
            try {
                return "male".equals(gender) ? spouseRecord.getString("wifeName") : spouseRecord.getString("husbandName");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void onDivorceTimeout() {
        Widget divorcePanel = ParkerGame.find("divo");
        if (divorcePanel != null) {
            PaddedWidget agreeButton = (PaddedWidget) divorcePanel.getChild("hpbt");
            if (agreeButton != null) {
                agreeButton.setEnabled(true);
            }
            PaddedWidget forceButton = (PaddedWidget) divorcePanel.getChild("qzbt");
            if (forceButton != null) {
                forceButton.setEnabled(true);
            }
            GameUtils.setChildText(divorcePanel, "time", "");
            if (!timeoutPending) {
                Strings.show(Strings.get("STR_XY_PROPOSE_INFO7"));
            }
            timeoutPending = false;
        } else {
            Widget divorceDialog = ParkerGame.find("doed");
            if (divorceDialog != null) {
                divorceDialog.close();
                sendRefuseDivorce();
            } else {
                if (!timeoutPending) {
                    Strings.show(Strings.get("STR_XY_PROPOSE_INFO7"));
                }
                timeoutPending = false;
            }
        }
    }

    private void cancelDivorceTimer() {
        if (Scheduler.instance.hasJob(this, 4110)) {
            Scheduler.instance.removeJob(this, 4110);
        }
    }

    private void openAncientTomb() {
        resumeAncientTomb = false;
        Widget w = ParkerGame.find("xqgm");
        if (w != null) {
            w.close();
        } else {
            Widget panel = ParkerGame.openLayer("xqgm", null);
            if (panel != null) {
                Widget add = panel.getChild("add");
                if (add != null) {
                    add.setVisible(false);
                }
            }
            requestAncientTomb();
        }
    }

    private void requestAncientTomb() {
        try {
            selectedInstanceId = null;
            String player = RiskSceneController.getInstance().getPlayerId();
            DataObject data = new DataObject();
            data.put("avatar", player);
            data.put("group", "InstanceGroup-060000");
            data.put("owner", player);
            data.put("type", "qinAncientTomb");
            Packet packet = InstanceRequest.create("", "getAncientTomInstance", data.toString());
            ConnectionManager.getInstance().send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MarriageManager getInstance() {
        if (instance == null) {
            instance = new MarriageManager();
        }
        return instance;
    }

    private static String getInstanceIcon(String groupId, String instanceId) {
        String icon = null;
        try {
            TemplateCatalog catalog = GearManager.getInstance().getInstanceCatalog();
            if (catalog != null) {
                DataObject group = catalog.get(groupId);
                if (group != null) {
                    JsonArray instances = group.getArray("instances");
                    if (instances != null) {
                        int length = instances.length();
                        for (int i = 0; i < length; i++) {
                            String id = instances.getObject(i).getString("instanceId");
                            if (id != null && id.equals(instanceId)) {
                                DataObject instance = instances.getObject(i);
                                if (instance != null) {
                                    icon = instance.getString("icon");
                                    if (icon != null) {
                                        return icon.concat(",").concat(Resources.uiPath.concat(IMAGE_PACKS[1]));
                                    }
                                }
                            }
                        }
                        return icon;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon;
    }

    public static void updateInstanceInfo(DataObject data) {
        Widget fbjs = ParkerGame.find("fbjs");
        if (fbjs != null) {
            ViewNode node = fbjs.getNode();
            if (node == null) {
                node = new ViewNode();
                node.bindTo(fbjs, true);
            }
            boolean visible = data != null;
            fbjs.getChild("youtx").setVisible(visible);
            fbjs.getChild("nambt").setVisible(visible);
            fbjs.getChild("zaitx").setVisible(visible);
            fbjs.getChild("wjlv").setVisible(visible);
            fbjs.getChild("jcztx").setVisible(visible);
            node.put("djs", GameUtils.formatDuration(elapsed));
            if (yysActive) {
                node.put("yys1", GameUtils.formatDuration((int) remainingTime));
            }
            if (data != null) {
                int level = data.getInt("level");
                String avatarName = data.getString("avatarName");
                int time = data.getInt("finishedTime");
                node.put("wjlv", level);
                node.put("nambt", avatarName);
                node.put("fbjl", GameUtils.formatDuration(time));
                node.put("avatarId", data.getString("avatarId"));
            } else {
                node.put("fbjl", Strings.get("STR_NONE"));
            }
        }
    }

    public static void updateActivityButton(DataObject data, boolean visible) {
        if (data != null) {
            Widget button = RiskSceneController.getInstance().getMainView().getChild("hdbt0");
            if (button != null) {
                if (visible) {
                    int type = -1;
                    String text = data.toString();
                    String icon = "";
                    if (text.contains("act-005002") || text.contains("act-005003") || text.contains("act-005004")) {
                        type = 3;
                        icon = "icon_hd_04," + Resources.uiPath + IMAGE_PACKS[1];
                    } else if (text.contains("act-010001")) {
                        type = 11;
                        icon = "icon_hd_09," + Resources.uiPath + IMAGE_PACKS[1];
                    }
                    button.setVisible(visible);
                    ViewNode node = button.getNode();
                    if (node == null) {
                        node = new ViewNode();
                    }
                    node.put("start", 1);
                    node.put("type", type);
                    node.put("icon", icon);
                    node.bindTo(button, true);
                } else {
                    button.setVisible(visible);
                }
            }
        }
    }

    public static void showFeelingPanel(String targetName, String targetId, int feeling) {
        Widget panel = ParkerGame.find("mggu");
        if (panel == null) {
            panel = ParkerGame.openLayer("mggu", new ViewNode());
        }
        if (panel != null) {
            ViewNode node = panel.getNode();
            if (node == null) {
                node = new ViewNode();
                node.bindTo(panel, true);
            }
            node.put("targetName", targetName);
            node.put("targetId", targetId);
            node.put("feeling", feeling);
            int count = feelingItemTemplates.length;
            for (int i = 0; i < count; i++) {
                PaddedWidget item = (PaddedWidget) panel.getChild("item" + i);
                ViewNode child = new ViewNode();
                child.bindTo(item, true);
                if (item != null) {
                    DataObject template = GearManager.getInstance().getItemCatalog().get(feelingItemTemplates[i]);
                    if (template != null) {
                        String itemName = template.getString("name");
                        String icon = GearManager.getInstance().getIcon(template);
                        if (itemName != null && icon != null) {
                            child.put("name", itemName);
                            child.put("icon", icon + ",icon/item.tdpk");
                            child.put("info", (i != count - 1 ? "+" : Strings.get("STR_XY_PROPOSE_INFO12"))
                                    + feelingThresholds[i]);
                        }
                    }
                    if (i == 0) {
                        item.click();
                    }
                }
            }
        }
    }

    private static void showTeamDialog(String buttonLabel, String message, String command) {
        Strings.showDialog("", message, new String[]{buttonLabel, Strings.get("STR_CANCEL")},
                new String[]{command, "cancel"});
    }

    private static void refreshGuideEntries(Vector entries, JsonArray counts) {
        Widget panel = ParkerGame.find("hdui");
        if (panel != null) {
            FlowContainer guideList = (FlowContainer) panel.getChild("guidlt");
            if (guideList != null) {
                int countSize = counts != null ? counts.length() : 0;
                int level = PlayerUnit.mainPlayer.getLevel();
                if (entries != null) {
                    try {
                        int size = entries.size();
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                DataObject data = (DataObject) entries.elementAt(i);
                                if (data != null) {
                                    int entryLevel = data.getInt("level");
                                    int type = data.getInt("type");
                                    boolean unlocked = true;
                                    boolean finished = false;
                                    GameEntity entity = GameEntity.create(data, null);
                                    ContainerCell cell = (ContainerCell) guideList.addItem(entity);
                                    entity.putInt("level", entryLevel);
                                    if (entryLevel > level) {
                                        GameUtils.setChildColor(cell, "level", 16711680);
                                        unlocked = false;
                                    }
                                    String groupId = data.getString("instanceGroupId");
                                    if (!GameUtils.isEmpty(groupId)) {
                                        TemplateCatalog catalog = GearManager.getInstance().getInstanceCatalog();
                                        int maxTimes = 0;
                                        int times = 0;
                                        if (catalog != null) {
                                            DataObject group = catalog.get(groupId);
                                            if (group != null) {
                                                maxTimes = group.getInt("maxTimes");
                                            }
                                            for (int k = 0; k < countSize; k++) {
                                                DataObject record = counts.getObject(k);
                                                if (record != null && groupId.equals(record.getString("instanceGroupId"))) {
                                                    times = record.getInt("count");
                                                    break;
                                                }
                                            }
                                        }
                                        if (maxTimes > 0 && times >= maxTimes) {
                                            finished = true;
                                        }
                                        if (maxTimes > 0) {
                                            entity.put("process", (Object) (Strings.get("STR_WCD") + times + "/" + maxTimes));
                                            GameUtils.setChildColor(cell, "process", finished ? 16711680 : 16777215);
                                        }
                                    } else {
                                        switch (type) {
                                            case 1: {
                                                String actCount = data.getString("actCount");
                                                if (!GameUtils.isEmpty(actCount)) {
                                                    int required = Integer.parseInt(actCount);
                                                    int done;
                                                    if (unlocked) {
                                                        Quest quest = TaskManager.getInstance().getDailyQuest();
                                                        if (quest != null) {
                                                            done = quest.getInt("completeStep");
                                                        } else if (PlayerUnit.mainPlayer.getLevel() >= 25) {
                                                            done = 10;
                                                        } else {
                                                            done = 0;
                                                        }
                                                    } else {
                                                        done = 0;
                                                    }
                                                    boolean complete = required > 0 && done >= required;
                                                    entity.put("process", (Object) (Strings.get("STR_WCD") + done + "/" + required));
                                                    GameUtils.setChildColor(cell, "process", complete ? 16711680 : 16777215);
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            FlowContainer activityList = (FlowContainer) panel.getChild("hdlt");
                            if (activityList != null) {
                                ContainerCell selected = (ContainerCell) activityList.getSelectedItem();
                                if (selected != null) {
                                    selected.click();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void setRiskButton(boolean selected) {
        Widget risk = ParkerGame.find("risk");
        if (risk != null) {
            PaddedWidget rbbt = (PaddedWidget) risk.getChild("rbbt");
            if (rbbt != null) {
                rbbt.setSelected(selected);
            }
            if (inInstance) {
                Widget instancePanel = ParkerGame.find("fbjs");
                if (instancePanel == null) {
                    instancePanel = ParkerGame.find("xgjs");
                }
                if (instancePanel == null) {
                    instancePanel = ParkerGame.find("jdfb");
                }
                if (instancePanel != null) {
                    Widget gjbt = instancePanel.getChild("gjbt");
                    if (gjbt != null) {
                        GameUtils.setChildText(gjbt, "btna", selected ? Strings.get("STR_TZGJ") : Strings.get("STR_KSGJ"));
                    }
                }
            }
        }
    }

    private boolean handleInstanceAction(Object command) {
        boolean handled = true;
        Widget panel = ParkerGame.find("fbjs");
        if (panel == null) {
            panel = ParkerGame.find("xgjs");
        }
        if (panel == null) {
            panel = ParkerGame.find("gmtyfb");
        }
        if (panel == null) {
            panel = ParkerGame.find("jdfb");
        }
        if ("ycjs".equals(command)) {
            if (panel == null) {
                handled = false;
            } else {
                boolean visible = panel.isVisible();
                panel.setVisible(!visible);
                GameUtils.setChildText(RiskSceneController.getInstance().getMainView().getChild("jsbt"), "btna",
                        visible ? Strings.get("STR_INSTANCE_SHOW_JS") : Strings.get("STR_INSTANCE_NO_JS"));
                TaskManager.getInstance().setTaskPanelVisible(visible);
                RiskSceneController.getInstance().taskPanel.setVisible(visible);
            }
        } else {
            if (panel == null) {
                panel = ParkerGame.find("cgcg");
            }
            if (panel == null) {
                handled = false;
            } else if ("nambt".equals(command)) {
                ViewNode node = panel.getNode();
                if (node != null) {
                    String avatarId = node.getString("avatarId");
                    if (avatarId != null) {
                        FriendManager.getInstance().showPlayerInfo(avatarId);
                    }
                }
            } else if ("ckjl".equals(command)) {
                try {
                    ConnectionManager connection = ConnectionManager.getInstance();
                    String playerId = RiskSceneController.getInstance().getPlayerId();
                    String id = instanceId;
                    DataObject data = new DataObject();
                    data.put("src", playerId);
                    data.put("instanceId", id);
                    connection.send(InstanceRequest.create("", "getInstanceFinishedRecordList", data.toString()));
                } catch (DataException e) {
                    e.printStackTrace();
                }
            } else if ("fbgj".equals(command)) {
                if (AutoPlayer.getInstance().getState() == 1) {
                    AutoPlayer.getInstance().setRunning(false);
                } else {
                    AutoPlayer.getInstance().start();
                }
            } else if ("fbtc".equals(command)) {
                resumeAncientTomb = false;
                if ("InstanceGroup-060000".equals(instanceGroupId)) {
                    resumeAncientTomb = true;
                }
                ConnectionManager.getInstance().send(InstanceRequest.create(RiskSceneController.getInstance().getPlayerId(),
                        "exitInstance", new DataObject().toString()));
            } else {
                handled = false;
            }
        }
        return handled;
    }

    private String getDataField(int index, String field) {
        if (dataRecord != null) {
            try {
                JsonArray list = dataRecord.getArray("data");
                if (list != null && list.length() > index) {
                    DataObject data = list.getObject(index);
                    if (data != null) {
                        return data.getString(field);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String findGroupIdByInstance(String instance) {
        if (instance == null) {
            return null;
        }
        try {
            TemplateCatalog catalog = GearManager.getInstance().getInstanceCatalog();
            if (catalog != null) {
                Enumeration keys = catalog.keys();
                while (keys.hasMoreElements()) {
                    DataObject group = catalog.get((String) keys.nextElement());
                    if (group != null) {
                        JsonArray instances = group.getArray("instances");
                        if (instances != null) {
                            int length = instances.length();
                            for (int i = 0; i < length; i++) {
                                DataObject data = instances.getObject(i);
                                if (data != null && instance.equals(data.getString("instanceId"))) {
                                    return group.getString("groupId");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void resetYys() {
        Widget w = ParkerGame.find("fbjs");
        if (w != null) {
            yysActive = false;
            w.getChild("drjs").setVisible(!yysActive);
            w.getChild("yys0").setVisible(yysActive);
            w.getChild("yys1").setVisible(yysActive);
        }
    }

    public static void showRankingList(DataObject data) {
        Layer layer = ParkerGame.createLayer("jsph", null);
        if (data != null) {
            ArrayList list = GameEntity.create(data, null).getList("list");
            int size = list.size();
            if (size > 0) {
                FlowContainer container = (FlowContainer) layer.getChild("phlt");
                container.clear();
                for (int i = 0; i < size; i++) {
                    Object item = list.get(i);
                    if (item instanceof GameEntity) {
                        container.addItem((GameEntity) item);
                    }
                }
            }
        }
        ParkerGame.show(layer);
    }

    private static void showProposeDialog(String buttonLabel, String message, String command) {
        Strings.showDialog("", message, new String[]{buttonLabel, Strings.get("STR_CANCEL")},
                new String[]{command, "cancel"});
    }

    private boolean handleDungeonWarning(Object command) {
        boolean handled = false;
        if (ParkerGame.find("alert") != null && "csljqw".equals(command)) {
            if (evilDoorArgs != null) {
                String instance = evilDoorArgs.getString("instance");
                String group = evilDoorArgs.getString("group");
                String type = evilDoorArgs.getString("type");
                enterEvilDoor(RiskSceneController.getInstance().getPlayerId(), instance, type, group);
            }
            handled = true;
        }
        return handled;
    }

    private boolean handleRiskAction(Object command, Object[] args) {
        boolean handled = false;
        if (ParkerGame.find("risk") != null) {
            if ("ycxg".equals(command)) {
                Widget w = ParkerGame.find("cgmui");
                if (w != null) {
                    w.close();
                    handled = true;
                } else {
                    requestInstanceList();
                    handled = true;
                }
            } else if ("slxg".equals(command)) {
                if (!inInstance) {
                    String instance = (String) args[0];
                    String player = RiskSceneController.getInstance().getPlayerId();
                    try {
                        ConnectionManager.getInstance().send(
                                InstanceRequest.enter(player, instance, "InstanceGroup-010000", "avatar", player));
                        currentStep = 0;
                    } catch (DataException e) {
                        e.printStackTrace();
                    }
                    Widget w = ParkerGame.find("cgmui");
                    if (w != null) {
                        w.close();
                    }
                } else {
                    Strings.show(Strings.get("STR_YJZFBN"), 1000);
                }
                handled = true;
            } else if ("jlbt".equals(command)) {
                ViewNode node = (ViewNode) args[0];
                if (node != null) {
                    String itemTpl = node.getString("itemTpl");
                    if (itemTpl != null) {
                        CooldownArc.getInstance();
                        CooldownArc.showItemInfo(itemTpl);
                    }
                }
                handled = true;
            } else if ("cggz".equals(command)) {
                GameUtils.showHelp(Strings.get("STR_CGGZ"), "cgjs");
                handled = true;
            }
        }
        return handled;
    }

    /** Parses an "HH:MM" prefix into minutes of the day. */
    private static int parseTimeToMinutes(String timeStr) {
        String hourStr = timeStr.substring(0, 2);
        String minuteStr = timeStr.substring(3, 5);
        return Integer.parseInt(hourStr) * 60 + Integer.parseInt(minuteStr);
    }

    public static void updateFeeling(int feelingValue) {
        Widget panel = ParkerGame.find("mggu");
        if (panel != null) {
            ViewNode node = panel.getNode();
            if (node != null) {
                node.put("feeling", feelingValue);
            }
            PaddedWidget item = (PaddedWidget) panel.getChild("item0");
            if (item != null) {
                item.click();
            }
        }
    }

    public static void updateBossPanel(DataObject data) throws DataException {
        ViewNode node = new ViewNode();
        Layer layer = ParkerGame.openLayer("bsui", node);
        node.bindTo(layer, true);
        if (layer != null) {
            TemplateCatalog catalog = GearManager.getInstance().getGuideCatalog();
            if (catalog != null) {
                Enumeration keys = catalog.keys();
                StringBuffer sb = new StringBuffer();
                while (keys.hasMoreElements()) {
                    DataObject guide = catalog.get((String) keys.nextElement());
                    if (guide != null && guide.getInt("type") == 5 && guide.getInt("actType") == 3) {
                        String time = guide.getString("triggerTime");
                        if (time != null) {
                            sb.append(time);
                            sb.append(";");
                        }
                    }
                }
                node.put("time", sb.toString());
            }
            if (data != null) {
                Iterator keys = data.keys();
                if (keys.hasNext()) {
                    Hashtable bosses = new Hashtable<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        bosses.put(key, data.getObject(key));
                    }
                    for (int i = 0; i < 3; i++) {
                        DataObject boss = (DataObject) bosses.get(BOSS_KEYS[i]);
                        if (boss != null) {
                            if (boss.getInt("status") == 2) {
                                String name = boss.getString("name");
                                String id = boss.getString("gId");
                                Widget bossName = layer.getChild("jsbt" + i);
                                if (bossName != null) {
                                    GameUtils.setChildText(bossName, "txtn", name);
                                }
                                node.put("gId" + i, id);
                                Widget waiting = layer.getChild("wrjs" + i);
                                if (waiting != null) {
                                    waiting.setVisible(false);
                                }
                            } else {
                                Widget bossButton = layer.getChild("jsbt" + i);
                                if (bossButton != null) {
                                    bossButton.setVisible(false);
                                }
                                Widget bossState = layer.getChild("jsz" + i);
                                if (bossState != null) {
                                    bossState.setVisible(false);
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < 3; i++) {
                        Widget bossState = layer.getChild("jsz" + i);
                        if (bossState != null) {
                            bossState.setVisible(false);
                        }
                        Widget bossButton = layer.getChild("jsbt" + i);
                        if (bossButton != null) {
                            bossButton.setVisible(false);
                        }
                        node.put("wrjs" + i, Strings.get("STR_BOSSHWCX"));
                    }
                }
            }
            DataObject guide = GearManager.getInstance().getRewardCatalog().get("guideTemplate-47");
            if (guide != null) {
                JsonArray rewards = guide.getArray("data");
                if (rewards != null) {
                    int size = rewards.length();
                    if (size > 6) {
                        size = 6;
                    }
                    for (int i = 0; i < size; i++) {
                        String itemTemplateId = rewards.getString(i);
                        if (itemTemplateId != null) {
                            String icon = GearManager.getInstance().getIcon(
                                    GearManager.getInstance().getItemCatalog().get(itemTemplateId));
                            if (icon != null) {
                                node.put("icon" + i, icon.concat(",").concat("icon/item.tdpk"));
                                node.put("itemTpl" + i, itemTemplateId);
                            }
                        }
                    }
                    for (; size < 6; size++) {
                        Widget button = layer.getChild("icbt" + size);
                        if (button != null) {
                            button.setVisible(false);
                        }
                        Widget icon = layer.getChild("icon" + size);
                        if (icon != null) {
                            icon.setVisible(false);
                        }
                    }
                }
            }
        }
    }

    private static void showDivorceDialog(String buttonLabel, String message, String command) {
        Strings.showDialog("", message, new String[]{buttonLabel, Strings.get("STR_CANCEL")},
                new String[]{command, "cancel"});
    }

    public static void setBoxSelectable(boolean visible) {
        Widget button = RiskSceneController.getInstance().getMainView().getChild("hdbt0");
        if (button != null) {
            if (visible) {
                button.setVisible(visible);
                ViewNode node = button.getNode();
                if (node == null) {
                    node = new ViewNode();
                }
                node.put("start", 1);
                node.put("type", 2);
                node.put("icon", "icon_hd_02," + Resources.uiPath + IMAGE_PACKS[1]);
                node.bindTo(button, true);
            } else {
                button.setVisible(visible);
            }
        }
    }

    private boolean refreshHeavenPanel(JsonArray counts) {
        boolean handled = false;
        if (ParkerGame.openLayer("hdui", null) != null) {
            TemplateCatalog catalog = GearManager.getInstance().getGuideCatalog();
            if (catalog != null) {
                Vector sortVector = new Vector<>();
                Enumeration keys = catalog.keys();
                while (keys.hasMoreElements()) {
                    DataObject data = catalog.get((String) keys.nextElement());
                    if (data != null) {
                        int index = data.getInt("index");
                        int position = sortVector.size();
                        for (int i = 0; i < sortVector.size(); i++) {
                            if (((DataObject) sortVector.elementAt(i)).getInt("index") > index) {
                                position = i;
                                break;
                            }
                        }
                        sortVector.insertElementAt(data, position);
                    }
                }
                getInstance();
                refreshGuideEntries(sortVector, counts);
            } else {
                AppLog.debug(this, "\u6ca1\u6709\u627e\u5230guide.ddf");
            }
            handled = true;
        }
        return handled;
    }

    private boolean handleUpgradeAction(Object command) {
        boolean handled = false;
        Widget panel = ParkerGame.find("xlup");
        if (panel != null) {
            if ("upfeel".equals(command)) {
                panel.close();
                String spouseName = getSpouseName();
                String spouseId = getSpouseId();
                if (spouseId != null && spouseName != null) {
                    showFeelingPanel(spouseName, spouseId, FriendManager.getInstance().getFeeling(spouseId));
                }
                handled = true;
            } else if ("change".equals(command)) {
                panel.close();
                changeToken = true;
                RiskSceneController.getInstance().openShelf("shelfTemplate-316");
                handled = true;
            } else if ("item".equals(command)) {
                if (spouseRecord != null) {
                    try {
                        String tokenId = spouseRecord.getString("tokenId");
                        if (tokenId != null) {
                            CooldownArc.getInstance();
                            CooldownArc.showItemInfo(tokenId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    private boolean handleHeavenAction(Object command, Object[] args) {
        boolean handled = true;
        Widget panel = ParkerGame.find("hdui");
        if (panel == null) {
            panel = ParkerGame.find("hdts");
        }
        if (panel == null) {
            handled = false;
        } else {
            if ("hdit".equals(command)) {
                int filter = Integer.parseInt((String) args[0]);
                FlowContainer guideList = (FlowContainer) panel.getChild("guidlt");
                for (Widget child = guideList.getFirstChild(); child != null; child = child.next) {
                    ViewNode node = child.getNode();
                    if (node != null) {
                        String triggerTime = node.getString("triggerTime");
                        boolean visible;
                        if (triggerTime != null) {
                            switch (filter) {
                                case 0:
                                    visible = true;
                                    break;
                                case 1:
                                    visible = !triggerTime.equals(Strings.get("STR_ALLDAY"));
                                    break;
                                case 2:
                                    visible = triggerTime.equals(Strings.get("STR_ALLDAY"));
                                    break;
                                case 3:
                                    visible = node.getInt("type") == 5 && node.getInt("actType") == 3;
                                    break;
                                default:
                                    visible = false;
                                    break;
                            }
                        } else {
                            visible = false;
                        }
                        child.setVisible(visible);
                    }
                }
                ContainerCell selected = (ContainerCell) guideList.getSelectedItem();
                if (selected != null) {
                    selected.click();
                }
                return handled;
            }
            if ("slguid".equals(command)) {
                guideArgs = null;
                guideArgs = (ViewNode) args[0];
                try {
                    if (guideArgs != null) {
                        ViewNode guideNode = guideArgs;
                        if (panel != null && guideNode != null) {
                            FlowContainer awards = (FlowContainer) panel.getChild("awards");
                            if (awards != null) {
                                awards.clear();
                                ReflowText desc = (ReflowText) panel.getChild("desc");
                                if (desc != null) {
                                    String description = guideNode.getString("description");
                                    if (description != null) {
                                        desc.setText(description);
                                    }
                                }
                                String guideId = guideNode.getString("guideId");
                                if (guideId != null) {
                                    DataObject guide = GearManager.getInstance().getRewardCatalog().get(guideId);
                                    if (guide != null) {
                                        JsonArray itemIds = guide.getArray("data");
                                        if (itemIds != null) {
                                            int size = itemIds.length();
                                            if (size > 0) {
                                                for (int i = 0; i < size; i++) {
                                                    String id = itemIds.getString(i);
                                                    if (id != null) {
                                                        String icon = GearManager.getInstance()
                                                                .getIcon(GearManager.getInstance().getItemCatalog().get(id));
                                                        if (icon != null) {
                                                            ViewNode node = new ViewNode();
                                                            awards.addItem(node);
                                                            node.put("icon", icon + ",icon/item.tdpk");
                                                            node.put("itemTpl", id);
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
                } catch (DataException e) {
                    e.printStackTrace();
                }
            } else if ("slaward".equals(command)) {
                ViewNode node = (ViewNode) args[0];
                if (node != null) {
                    String tpl = node.getString("itemTpl");
                    if (tpl != null) {
                        CooldownArc.getInstance();
                        CooldownArc.showItemInfo(tpl);
                    }
                }
            } else if ("cyhd".equals(command)) {
                joinSelectedActivity(false);
            } else if ("tele".equals(command)) {
                joinSelectedActivity(true);
            } else if ("cjhd".equals(command)) {
                goToHeavenBox(false);
            } else if ("hdcs".equals(command)) {
                goToHeavenBox(true);
            } else {
                handled = false;
            }
        }
        return handled;
    }

    public static void refreshInstancePanels() {
        if (!inInstance && !groupFinished) {
            Widget instancePanel = ParkerGame.find("fbjs");
            if (instancePanel != null) {
                instancePanel.close();
            }
            Widget trialPanel = ParkerGame.find("xgjs");
            if (trialPanel != null) {
                trialPanel.close();
            }
            Widget congratulatePanel = ParkerGame.find("cgcg");
            if (congratulatePanel != null) {
                congratulatePanel.close();
            }
        } else {
            try {
                ConnectionManager.getInstance().send(
                        InstanceRequest.refresh(RiskSceneController.getInstance().getPlayerId(), pendingRequest));
            } catch (DataException e) {
                e.printStackTrace();
            }
            if (MapScene.instance != null) {
                MapScene.instance.pendingTeam = null;
            }
        }
        RiskSceneController.getInstance().getMainView().getChild("jsbt").setVisible(inInstance);
        TaskManager.getInstance().setTaskPanelVisible(!inInstance);
    }

    private void sendTrialConfirm(int type) {
        if (trialState == 0) {
            String avatar = RiskSceneController.getInstance().getPlayerId();
            try {
                DataObject data = new DataObject();
                data.put("confirm", type);
                Packet packet = MarriageRequest.create(avatar, "trialConfirm", data.toString());
                ConnectionManager.getInstance().send(packet);
            } catch (DataException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showActivityPreparing(DataObject data) {
        if (data != null) {
            try {
                String icon = data.getString("icon");
                String time = data.getString("startTime");
                String name = data.getString("name");
                Widget button = RiskSceneController.getInstance().getMainView().getChild("hdbt0");
                if (button != null) {
                    button.setVisible(true);
                    ViewNode node = button.getNode();
                    if (node == null) {
                        node = new ViewNode();
                    }
                    node.bindTo(button, true);
                    node.put("start", 0);
                    String info = String.format(Strings.get("STR_ACT_PREPARE_INFO"), time);
                    node.put("info", name + info);
                    node.put("icon", icon + "," + Resources.uiPath + IMAGE_PACKS[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void requestUpgradeToken(String tokenId) {
        if (tokenId != null) {
            try {
                String player = RiskSceneController.getInstance().getPlayerId();
                DataObject data = new DataObject();
                data.put("tokenId", tokenId);
                Packet packet = MarriageRequest.create(player, "upgradeToken", data.toString());
                ConnectionManager.getInstance().send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void updateBoxButton(boolean visible) {
        Widget button = RiskSceneController.getInstance().getMainView().getChild("hdbt0");
        if (button != null) {
            if (visible) {
                button.setVisible(visible);
                ViewNode node = button.getNode();
                if (node == null) {
                    node = new ViewNode();
                }
                node.put("start", 1);
                node.put("type", 6);
                node.put("icon", "icon_hd_07," + Resources.uiPath + IMAGE_PACKS[1]);
                node.bindTo(button, true);
            } else {
                button.setVisible(visible);
            }
        }
    }

    private static boolean handleJoinAction(Object command, Object[] args) {
        boolean handled = false;
        Widget panel = ParkerGame.find("hdjy");
        if (panel != null) {
            if ("reward".equals(command)) {
                Integer.parseInt((String) args[0]);
                ViewNode node = (ViewNode) args[1];
                if (node != null) {
                    String itemTpl = node.getString("itemTpl");
                    if (itemTpl != null) {
                        CooldownArc.getInstance();
                        CooldownArc.showItemInfo(itemTpl);
                    }
                }
                handled = true;
            } else if ("enter".equals(command)) {
                if (!inInstance) {
                    ViewNode node = (ViewNode) args[0];
                    if (node != null) {
                        String id = node.getString("instanceId");
                        if (id != null) {
                            TeamEntity teamInfo = TaskManager.getInstance().getTeam();
                            if (teamInfo != null) {
                                String teamId = teamInfo.getId();
                                String playerId = RiskSceneController.getInstance().getPlayerId();
                                try {
                                    Packet packet = InstanceRequest.enter(teamId, id, "InstanceGroup-7100", "team", playerId);
                                    ConnectionManager.getInstance().send(packet);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                pendingEnter = true;
                                ConnectionManager.getInstance().send(
                                        InstanceRequest.createTeam(RiskSceneController.getInstance().getPlayerId()));
                                instanceId = id;
                                instanceGroupId = "InstanceGroup-7100";
                            }
                        }
                        panel.close();
                    }
                } else {
                    Strings.show(Strings.get("STR_YJZFBN"), 1000);
                }
                handled = true;
            }
        }
        return handled;
    }

    public static void syncInstanceStartTime() {
        if (instanceId != null) {
            try {
                if (instanceGroupId != null && instanceId != null) {
                    TemplateCatalog catalog = GearManager.getInstance().getInstanceCatalog();
                    if (catalog != null) {
                        DataObject group = catalog.get(instanceGroupId);
                        if (group != null) {
                            JsonArray instances = group.getArray("instances");
                            if (instances != null) {
                                int length = instances.length();
                                for (int i = 0; i < length; i++) {
                                    DataObject instance = instances.getObject(i);
                                    if (instance != null) {
                                        String id = instance.getString("instanceId");
                                        if (instanceId.equals(id)) {
                                            int timeLimit = instance.getInt("timeLimit");
                                            if (timeLimit > 0 && elapsed <= timeLimit) {
                                                startTime = RiskSceneController.getInstance().currentTime()
                                                        - (timeLimit - elapsed) * 1000;
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void confirmBuyToken(int index) {
        this.selectedIndex = index;
        String title = Strings.get("STR_NOTICE");
        DataObject item = GearManager.getInstance().getItemCatalog().get(proposeItemTemplates[index]);
        if (item != null) {
            String name = item.getString("name");
            Strings.showDialog(title,
                    String.format(Strings.get("STR_CHAIN_BUY_REMIND" + (index == 0 ? "1" : "")), name,
                            Integer.toString(buyPrices[index])),
                    new String[]{Strings.get("STR_BUY"), Strings.get("STR_CANCEL")}, new String[]{"okbuy", "cancel"});
        }
    }

    private void enterAncientTomb(String instance) {
        String player = RiskSceneController.getInstance().getPlayerId();
        try {
            int floor = this.ancientFloor;
            DataObject data = new DataObject();
            data.put("owner", player);
            data.put("instance", instance);
            data.put("group", "InstanceGroup-060000");
            data.put("type", "qinAncientTomb");
            data.put("avatar", player);
            data.put("floor", floor);
            instanceGroupId = "InstanceGroup-060000";
            Packet packet = InstanceRequest.create("", "enterAncientTomInstance", data.toString());
            ConnectionManager.getInstance().send(packet);
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    private static boolean handleBossAction(Object command, Object[] args) {
        Widget panel = ParkerGame.find("bsui");
        boolean handled;
        if (panel == null) {
            handled = false;
        } else if ("icbt".equals(command)) {
            int index = Integer.parseInt((String) args[0]);
            ViewNode node = panel.getNode();
            if (node != null) {
                String itemTpl = node.getString("itemTpl" + index);
                if (itemTpl != null) {
                    CooldownArc.getInstance();
                    CooldownArc.showItemInfo(itemTpl);
                }
            }
            handled = true;
        } else if ("kill".equals(command)) {
            int index = Integer.parseInt((String) args[0]);
            String location = BOSS_LOCATIONS[index % BOSS_LOCATIONS.length];
            if (location != null) {
                try {
                    ConnectionManager.getInstance().send(
                            NpcRequest.teleport(RiskSceneController.getInstance().getPlayerId(), location));
                } catch (DataException e) {
                    e.printStackTrace();
                }
            }
            handled = true;
        } else {
            if ("jswj".equals(command)) {
                int index = Integer.parseInt((String) args[0]);
                ViewNode node = panel.getNode();
                if (node != null) {
                    String id = node.getString("gId" + index);
                    if (id != null) {
                        FriendManager.getInstance().showPlayerInfo(id);
                    }
                }
            }
            handled = false;
        }
        return handled;
    }

    public static void updateInstanceCountdown() {
        if (inInstance) {
            Widget panel = ParkerGame.find("fbjs");
            if (panel == null) {
                panel = ParkerGame.find("jdfb");
            }
            if (panel != null) {
                ViewNode node = panel.getNode();
                if (node != null) {
                    long seconds = (RiskSceneController.getInstance().currentTime() - startTime) / 1000L;
                    if (seconds < 0L) {
                        startTime = RiskSceneController.getInstance().currentTime();
                        seconds = 1L;
                    }
                    node.put("djs", GameUtils.formatDuration((int) (elapsed - seconds)));
                    if (yysActive) {
                        node.put("yys1", GameUtils.formatDuration(timeExpired ? (int) remainingTime
                                : (int) (seconds + remainingTime)));
                    }
                }
            }
        }
    }

    private void buyTokenGoods(int index) {
        try {
            Packet packet = ShopRequest.buy(1, getDataField(index, "goodsId"),
                    RiskSceneController.getInstance().getPlayerId(), "shopTemplate-127", proposeItemTemplates[index], null);
            ConnectionManager.getInstance().send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goToHeavenBox(boolean auto) {
        switch (heavenBoxType) {
            case 2:
                if (traceIds != null) {
                    int index = GameUtils.randomInt(0, traceIds.size());
                    String traceId = (String) traceIds.get(index);
                    if (traceId != null) {
                        try {
                            if (auto) {
                                TaskManager.getInstance().moveTo(null, traceId);
                            } else {
                                ConnectionManager.getInstance().send(
                                        NpcRequest.teleport(RiskSceneController.getInstance().getPlayerId(), traceId));
                            }
                        } catch (DataException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 10:
                try {
                    if (wayGroups != null) {
                        int count = wayGroups.length();
                        if (count > 0) {
                            int index = GameUtils.randomInt(0, count);
                            DataObject wayGroup = wayGroups.getObject(index);
                            if (wayGroup != null) {
                                String id = wayGroup.getString("wayGroupId");
                                if (id != null) {
                                    try {
                                        if (auto) {
                                            TaskManager.getInstance().moveTo(null, id);
                                        } else {
                                            ConnectionManager.getInstance().send(
                                                    NpcRequest.teleport(RiskSceneController.getInstance().getPlayerId(), id));
                                        }
                                    } catch (DataException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    private static void selectFeelingItem(int index) {
        Widget panel = ParkerGame.find("mggu");
        if (panel != null) {
            ViewNode node = panel.getNode();
            if (node != null) {
                node.put("itemId", feelingItemTemplates[index]);
                for (int i = 0; i < feelingItemTemplates.length; i++) {
                    PaddedWidget item = (PaddedWidget) panel.getChild("item" + i);
                    if (item != null) {
                        if (i != index) {
                            item.setSelected(false);
                        } else {
                            item.setSelected(true);
                        }
                    }
                }
            }
        }
    }

    private void goToInstanceEntry(boolean auto) {
        String groupId = guideArgs.getString("instanceGroupId");
        if (groupId != null) {
            DataObject group = GearManager.getInstance().getInstanceCatalog().get(groupId);
            try {
                if (group != null) {
                    JsonArray instances = group.getArray("instances");
                    if (instances != null && instances.length() > 0) {
                        DataObject instance = instances.getObject(0);
                        if (instance != null) {
                            String pointId = instance.getString("enterPoint");
                            try {
                                if (auto) {
                                    TaskManager.getInstance().moveTo(null, pointId);
                                } else {
                                    ConnectionManager.getInstance().send(
                                            NpcRequest.teleport(RiskSceneController.getInstance().getPlayerId(), pointId));
                                }
                            } catch (DataException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void joinSelectedActivity(boolean auto) {
        int minutes = parseTimeToMinutes(GameUtils.formatClock(RiskSceneController.getInstance().currentTime()));
        if (guideArgs != null) {
            int type = guideArgs.getInt("type");
            String time = guideArgs.getString("triggerTime");
            if (!GameUtils.isEmpty(time)) {
                if (type == 5) {
                    int actionType = guideArgs.getInt("actType");
                    if (actionType == 3) {
                        requestBossStatus();
                        return;
                    }
                    if (actionType == 6) {
                        Strings.show(time.concat(Strings.get("STR_DOUBLE_EXP")));
                        return;
                    }
                }
                StringBuffer sb = new StringBuffer();
                switch (type) {
                    case 1: {
                        Quest quest = TaskManager.getInstance().getDailyQuest();
                        if (quest != null) {
                            if (auto) {
                                TaskManager.getInstance().autoRun(quest);
                                return;
                            }
                            TaskManager.getInstance().goTo(quest);
                            return;
                        }
                        Strings.show(Strings.get("STR_INSTANCE_NO_CONTROY_QUEST"), 1000);
                        return;
                    }
                    case 5: {
                        int actionType = guideArgs.getInt("actType");
                        if (time != null) {
                            if (time.equals(Strings.get("STR_ALLDAY"))) {
                                String groupId = guideArgs.getString("instanceGroupId");
                                if (groupId != null) {
                                    if (groupId.equals("InstanceGroup-010000")) {
                                        requestInstanceList();
                                        return;
                                    }
                                    if (groupId.equals("InstanceGroup-040000")) {
                                        try {
                                            TeamEntity team = TaskManager.getInstance().getTeam();
                                            String player = RiskSceneController.getInstance().getPlayerId();
                                            instanceGroupId = "InstanceGroup-040000";
                                            instanceId = "Instance-040001";
                                            if (team == null) {
                                                pendingEnter = true;
                                                ConnectionManager.getInstance().send(InstanceRequest.createTeam(player));
                                                return;
                                            }
                                            String teamId = team.getId();
                                            ConnectionManager.getInstance().send(
                                                    InstanceRequest.enter(teamId, instanceId, instanceGroupId, "team", player));
                                            return;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                    }
                                    if (groupId.equals("InstanceGroup-050000")) {
                                        showMatchDescription();
                                        return;
                                    }
                                    if (groupId.equals("InstanceGroup-060000")) {
                                        if (PlayerUnit.mainPlayer.getCharacterLevel() >= 20) {
                                            openAncientTomb();
                                            return;
                                        }
                                        Strings.show(Strings.get("STR_JSDJBG"));
                                        return;
                                    }
                                    goToInstanceEntry(auto);
                                }
                                return;
                            }
                            int start = parseTimeToMinutes(time);
                            int end = parseTimeToMinutes(time.substring(6, 11));
                            if (minutes < start && minutes + 5 >= start) {
                                if (actionType == 2) {
                                    Strings.show(sb.append(Strings.get("STR_MJZMZ"))
                                            .append(GameUtils.format("<sp ct=\"green\">%s</sp>", time))
                                            .append(Strings.get("STR_KQQDJ")).toString());
                                    return;
                                }
                                if (actionType == 10) {
                                    Strings.show(String.format(Strings.get("STR_ACT_PREPARE_INFO"), time));
                                    return;
                                }
                                Strings.show(sb.append(Strings.get("STR_BZHDSJ")).toString());
                                return;
                            }
                            if (minutes >= start && minutes <= end) {
                                if (actionType == 2) {
                                    sb.append(Strings.get("STR_MJZMZ"));
                                    if (!GameUtils.isEmpty(targetName)) {
                                        sb.append(GameUtils.format("<sp ct=\"green\">%s</sp>", targetName));
                                        sb.append(Strings.get("STR_SCKQ"));
                                        break;
                                    }
                                    Strings.show(Strings.get("STR_INSTANCE_NO_YJ"));
                                    return;
                                }
                                if (actionType == 10) {
                                    showHeavenBoxInfo();
                                    return;
                                }
                                if (actionType == 7) {
                                    goToInstanceEntry(auto);
                                }
                                return;
                            }
                            Strings.show(sb.append(Strings.get("STR_BZHDSJ")).toString());
                            return;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (sb.length() > 0) {
                    Scene scene = ParkerGame.openScene("hdts", null);
                    if (scene != null) {
                        ReflowText info = (ReflowText) scene.getChild("info");
                        AppLog.debug("sb===" + sb.toString());
                        if (info != null) {
                            info.setText(sb.toString());
                        }
                        ParkerGame.show(scene);
                    }
                }
            }
        }
    }

    private boolean checkChangeLimit(int index) {
        DataObject record = this.spouseRecord;
        if (record != null) {
            String tokenId = this.spouseRecord.getString("tokenId");
            if (tokenId != null) {
                for (int i = 0; i < proposeItemTemplates.length; i++) {
                    if (tokenId.equals(proposeItemTemplates[i])) {
                        if (index < i) {
                            Strings.showDialog(Strings.get("STR_NOTICE"), Strings.get("STR_XY_LOVE_INFO6"),
                                    new String[]{Strings.get("STR_OK"), Strings.get("STR_CANCEL")},
                                    new String[]{"okchange", "cancel"});
                            return true;
                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private void startCountdown(int time) {
        if (time >= 0) {
            if (Scheduler.instance.hasJob(this, 4111)) {
                Scheduler.instance.removeJob(this, 4111);
            }
            Scheduler.instance.scheduleWithRepeat(this, 4111, 1000L, -1);
            countdown = time;
        }
    }

    private void startDivorceTimer(boolean agree) {
        timeoutPending = false;
        divorceStartTime = RiskSceneController.getInstance().currentTime();
        if (Scheduler.instance.hasJob(this, 4110)) {
            timeoutPending = true;
            Scheduler.instance.removeJob(this, 4110);
        }
        Scheduler.instance.scheduleWithRepeat(this, 4110, 1000L, agree ? 70 : 60);
    }

    private void requestBuyActionValue(boolean buyEnabled) {
        this.buyEnabled = buyEnabled;
        String player = RiskSceneController.getInstance().getPlayerId();
        String userId = PlayerUnit.mainPlayer.getString("userId");
        try {
            DataObject data = new DataObject();
            data.put("avatar", player);
            data.put("userId", userId);
            Packet packet = InstanceRequest.create(player, "getBuyActionValue", data.toString());
            ConnectionManager.getInstance().send(packet);
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    public static void playCongratulateAnimation() {
        Layer layer = ParkerGame.createLayer("cgcg", null);
        if (layer != null) {
            TextWidget animation = (TextWidget) layer.getChild("cgamt");
            if ("InstanceGroup-050000".equals(instanceGroupId)) {
                animation.loadAnimation("uiani/".concat("cui43.anmt"));
            } else {
                animation.loadAnimation("other/".concat("congratulate.anmt"));
                animation.getAnimation().setAction(0, 1);
            }
            ParkerGame.show(layer);
        }
    }

    public static void showCsConfirm() {
        Strings.showDialog(Strings.get("STR_CZQR"), Strings.get("STR_CS_ENTER_MSG"),
                new String[]{Strings.get("STR_CS_LJQW"), Strings.get("STR_CS_ZHCS")}, new String[]{"csljqw", "cancel"});
    }

    public static void showMatchDescription() {
        Widget w = ParkerGame.find("mtro");
        if (w == null) {
            w = ParkerGame.openLayer("mtro", null);
        }
        ReflowText desc = (ReflowText) w.getChild("desc");
        if (desc != null) {
            desc.setText(Strings.get("STR_XY_DESC"));
        }
    }

    public static void hideMrmgPanel() {
        Widget w = ParkerGame.find("mrmg");
        if (w != null) {
            w.close();
        }
    }

    public static void showProposeInfo() {
        Strings.show(Strings.get("STR_XY_PROPOSE_INFO11"));
    }

    public final void cancelDivorceProcess() {
        Widget divo = ParkerGame.find("divo");
        if (divo != null) {
            divo.close();
        }
        setSpouseRecord(null);
        onDivorceCompleted();
    }

    public final void showDivorceAlter() {
        Widget divo = ParkerGame.find("divo");
        if (divo != null) {
            divo.close();
        }
        Strings.show(Strings.get("STR_XY_DIVORCE_ALTER13"));
        setSpouseRecord(null);
    }

    public final void showMarriageInfo() {
        Widget panel = ParkerGame.find("xxxy");
        if (panel != null) {
            panel.close();
        } else if (spouseRecord != null) {
            int worth = PlayerUnit.mainPlayer.getInt("marriageWorth");
            int level = 0;
            String spouseId = getSpouseId();
            if (spouseId != null) {
                level = FriendManager.getInstance().getIntimacyLevel(spouseId);
            }
            String spouseName = getSpouseName();
            ViewNode node = new ViewNode();
            node.put("level", level);
            node.put("worth", worth);
            node.put("name", spouseName);
            String tokenId = spouseRecord.getString("tokenId");
            node.put("area", GearManager.getInstance().getMarriageText(level, tokenId));
            Widget tsbt = ParkerGame.openWindow("xxxy", node).getChild("tsbt");
            if (tsbt != null) {
                tsbt.setVisible(true);
            }
        } else {
            Strings.show(Strings.get("STR_XY_LOVE_INFO0"));
        }
    }

    public final void openMarriagePanel() {
        if (spouseRecord != null) {
            getInstance().openUpgradePanel();
        } else {
            Strings.show(Strings.get("STR_XY_LOVE_INFO0"));
        }
    }

    public final void openUpgradePanel() {
        Widget panel = ParkerGame.find("xlup");
        if (panel != null) {
            panel.close();
        } else if (spouseRecord != null) {
            GameEntity entity = new MarriageTextProvider(this, (byte) 0);
            entity.loadInto(spouseRecord, entity.getMap());
            ParkerGame.openLayer("xlup", entity);
        }
    }

    public final void resumeAncientTombFlow() {
        if (resumeAncientTomb) {
            openAncientTomb();
        }
    }

    public final void reloadAncientTomb() {
        requestAncientTomb();
    }

    public final void refreshLevelButton() {
        if (ParkerGame.find("xqgm") != null && currentLevelButton != null) {
            currentLevelButton.click();
        }
    }

    public final void onProposeResult(int result, String name) {
        Widget panel = ParkerGame.find("mgmg");
        if (result >= 2 || panel != null) {
            if (result == 0) {
                if (panel != null) {
                    for (int i = 0; i < 3; i++) {
                        PaddedWidget button = (PaddedWidget) panel.getChild("but" + i);
                        if (button != null) {
                            button.setEnabled(false);
                        }
                    }
                }
                feelingStartTime = RiskSceneController.getInstance().currentTime();
                if (!Scheduler.instance.hasJob(this, 4109)) {
                    Scheduler.instance.scheduleWithRepeat(this, 4109, 1000L, 60);
                }
            } else if (result == 1) {
                panel.close();
            } else if (result == 2 || result == 3) {
                cancelProposeTimer();
                showProposePanel(true);
                String info7 = Strings.get("STR_XY_PROPOSE_INFO7");
                String info8 = String.format(Strings.get("STR_XY_PROPOSE_INFO8"), name);
                Strings.show(result != 2 ? info8 : info7);
            }
        }
    }

    public final void setTraceIds(JsonArray list) {
        if (traceIds == null) {
            traceIds = new ArrayList<>();
        }
        traceIds.clear();
        try {
            if (list != null) {
                int size = list.length();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        DataObject data = list.getObject(i);
                        if (data != null) {
                            String id = data.getString("traceId");
                            traceIds.add(id);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateMarryButton(Widget view) {
        if (view != null) {
            try {
                PaddedWidget marry = (PaddedWidget) view.getChild("marry");
                if (marry != null) {
                    if (PlayerUnit.mainPlayer.getInt("marriageWorth") == 0) {
                        spouseRecord = null;
                    }
                    marry.setVisible(true);
                    Widget mask = marry.getChild("mask");
                    if (mask != null) {
                        if (spouseRecord != null) {
                            mask.setVisible(false);
                            String tokenId = spouseRecord.getString("tokenId");
                            if (tokenId != null) {
                                String icon = GearManager.getInstance().getIcon(
                                        GearManager.getInstance().getItemCatalog().get(tokenId));
                                if (icon != null) {
                                    PlayerUnit.mainPlayer.put("maic", (Object) (icon + ",icon/item.tdpk"));
                                }
                            }
                        } else {
                            String icon = GearManager.getInstance().getIcon(
                                    GearManager.getInstance().getItemCatalog().get(proposeItemTemplates[2]));
                            if (icon != null) {
                                PlayerUnit.mainPlayer.put("maic", (Object) (icon + ",icon/item.tdpk"));
                            }
                            mask.setVisible(true);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void setTargetName(String name) {
        this.targetName = name;
    }

    public final void enterEvilDoor(String playerId, String instanceId, String type, String group) {
        TeamEntity team = TaskManager.getInstance().getTeam();
        if (team != null && team.getMemberCount() >= 2) {
            String teamId = team.getId();
            try {
                ConnectionManager connection = ConnectionManager.getInstance();
                DataObject data = new DataObject();
                data.put("avatar", playerId);
                data.put("instance", instanceId);
                data.put("owner", teamId);
                data.put("type", type);
                data.put("group", group);
                connection.send(InstanceRequest.create("", "enterEvilDoor", data.toString()));
                evilDoorActive = true;
                setCsbtVisible(false);
                setEvilDoorRecord(playerId, instanceId, type, group);
            } catch (DataException e) {
                e.printStackTrace();
            }
        }
    }

    public final void showWayGroupButton(boolean visible, JsonArray wayGroups) {
        this.wayGroups = null;
        Widget button = RiskSceneController.getInstance().getMainView().getChild("hdbt0");
        if (button != null) {
            if (visible) {
                button.setVisible(visible);
                ViewNode node = button.getNode();
                if (node == null) {
                    node = new ViewNode();
                }
                node.put("start", 1);
                node.put("type", 10);
                node.put("icon", "icon_hd_10," + Resources.uiPath + IMAGE_PACKS[1]);
                this.wayGroups = wayGroups;
                node.bindTo(button, true);
            } else {
                button.setVisible(visible);
            }
        }
    }

    public final void showTokenChangePanel(boolean onlyIfOpen, String tokenId) {
        if (ParkerGame.find("mcgu") != null || !onlyIfOpen) {
            Widget panel = ParkerGame.openLayer("mcgu", null);
            if (tokenId == null) {
                if (spouseRecord != null) {
                    tokenId = spouseRecord.getString("tokenId");
                }
            } else {
                Strings.show(Strings.get("STR_XY_LOVE_INFO5"));
            }
            if (panel != null) {
                String[] infos = Strings.get("STR_XY_PROPOSE_INFO0").split(";");
                String[] prices = Strings.get("STR_XY_PROPOSE_INFO1").split(";");
                String info2 = Strings.get("STR_XY_PROPOSE_INFO2");
                String buy = Strings.get("STR_BUY");
                String change = Strings.get("STR_XY_LOVE_INFO3");
                int[] colors = {QUALITY_COLORS[1], QUALITY_COLORS[3], QUALITY_COLORS[4]};
                for (int i = 0; i < 3; i++) {
                    Widget item = panel.getChild("item" + i);
                    PaddedWidget button = (PaddedWidget) panel.getChild("but" + i);
                    if (item != null && button != null) {
                        ViewNode node = new ViewNode();
                        node.bindTo(item, true);
                        DataObject template = GearManager.getInstance().getItemCatalog().get(proposeItemTemplates[i]);
                        if (template != null) {
                            String name = template.getString("name");
                            String icon = GearManager.getInstance().getIcon(template);
                            int count = CooldownArc.getInstance().getItemCount(getDataField(i, "itemTemplateId"));
                            if (name != null && icon != null) {
                                node.put("name", name);
                                node.put("icon", icon + ",icon/item.tdpk");
                                node.put("info", infos[i]);
                                GameUtils.setChildColor(item, "info", colors[i]);
                                button.setCommand("buy(" + i + ")");
                                button.setEnabled(true);
                                if (count > 0) {
                                    button.setLabel(change);
                                    button.setCommand("change(" + i + ")");
                                } else {
                                    button.setLabel(buy);
                                }
                                if (proposeItemTemplates[i].equals(tokenId)) {
                                    button.setVisible(false);
                                    node.put("count", Strings.get("STR_XY_LOVE_INFO2"));
                                } else {
                                    node.put("count", String.format(info2, Integer.toString(count)));
                                    node.put("cost", String.format(prices[i], Integer.toString(buyPrices[i])));
                                }
                            }
                        }
                        PaddedWidget itemButton = (PaddedWidget) item.getChild("item");
                        if (itemButton != null) {
                            itemButton.setCommand("item(" + i + ")");
                        }
                    }
                }
            }
        }
    }

    /**
     * Timer ticks: 4108 trial invite, 4109 propose wait, 4110 divorce wait,
     * 4111 tomb countdown, 4112 tomb random selection.
     */
    @Override
    public final boolean execute(int timerId) {
        switch (timerId) {
            case 4108:
                if (trialState == 0) {
                    Widget w = ParkerGame.find("mtcu");
                    if (w == null) {
                        return true;
                    }
                    long time = 60000L - (RiskSceneController.getInstance().currentTime() - inviteTime);
                    if (time <= 0L) {
                        w.close();
                        return true;
                    }
                    GameUtils.setChildText(w, "time", String.valueOf(time / 1000L));
                } else if (trialState == 1) {
                    Widget w = ParkerGame.find("mtro");
                    if (w == null) {
                        return true;
                    }
                    long time = 60000L - (RiskSceneController.getInstance().currentTime() - inviteTime);
                    if (time <= 0L) {
                        w.close();
                        return true;
                    }
                    GameUtils.setChildText(w, "time", String.valueOf(time / 1000L));
                }
                return false;
            case 4109: {
                Widget panel = ParkerGame.find("mgmg");
                boolean isSender;
                if (panel == null) {
                    panel = ParkerGame.find("mrmg");
                    if (panel == null) {
                        return true;
                    }
                    isSender = false;
                } else {
                    isSender = true;
                }
                long time = 60000L - (RiskSceneController.getInstance().currentTime() - feelingStartTime);
                if (time > 0L) {
                    ReflowText area = (ReflowText) panel.getChild("area");
                    if (area != null) {
                        if (isSender) {
                            area.setText(String.format(Strings.get("STR_XY_PROPOSE_INFO5"), partnerName,
                                    Long.toString(time / 1000L)));
                        } else {
                            ViewNode node = panel.getNode();
                            if (node != null) {
                                String name = node.getString("targetName");
                                area.setText(String.format(Strings.get("STR_XY_PROPOSE_INFO6"), name,
                                        Long.toString(time / 1000L)));
                            }
                        }
                    }
                    return false;
                }
                if (!isSender) {
                    panel.close();
                }
                return true;
            }
            case 4110: {
                Widget divorcePanel = ParkerGame.find("divo");
                long time = RiskSceneController.getInstance().currentTime() - divorceStartTime;
                if (divorcePanel != null) {
                    long remainTime = 70000L - time;
                    if (remainTime > 0L) {
                        TextLabel label = (TextLabel) divorcePanel.getChild("time");
                        if (label != null) {
                            label.setText(String.format(Strings.get("STR_XY_PROPOSE_INFO5"), partnerName,
                                    Long.toString(remainTime / 1000L)));
                        }
                        return false;
                    }
                    onDivorceTimeout();
                    return true;
                }
                Widget divorceDialog = ParkerGame.find("doed");
                if (divorceDialog != null) {
                    long remainTime = 60000L - time;
                    ViewNode node = divorceDialog.getNode();
                    if (node != null) {
                        if (remainTime > 0L) {
                            String name = node.getString("targetName");
                            String message = String.format(Strings.get("STR_XY_DIVORCE_ALTER10"), name,
                                    Long.toString(remainTime / 1000L));
                            ReflowText mess = (ReflowText) divorceDialog.getChild("mess");
                            if (mess != null) {
                                mess.setText(message);
                            }
                            return false;
                        }
                        onDivorceTimeout();
                        return true;
                    }
                }
                return false;
            }
            case 4111: {
                countdown--;
                if (countdown <= 0) {
                    countdown = 3600;
                }
                Widget w = ParkerGame.find("xqgm");
                if (w != null) {
                    GameUtils.setChildText(w, "time", GameUtils.formatDuration(countdown));
                }
                break;
            }
            case 4112:
                if (ParkerGame.find("gmsz") == null) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public final boolean invoke(Object command, Object[] args) {
        boolean handled;
        if (handleDungeonWarning(command)) {
            handled = true;
        } else if (handleHeavenAction(command, args)) {
            handled = true;
        } else if (handleJoinAction(command, args)) {
            handled = true;
        } else {
            Widget ranking = ParkerGame.find("jsph");
            boolean rankingHandled;
            if (ranking != null) {
                if ("cloph".equals(command)) {
                    ranking.close();
                    rankingHandled = true;
                } else if ("slph".equals(command)) {
                    ViewNode node = (ViewNode) args[0];
                    if (node != null) {
                        String avatarId = node.getString("avatarId");
                        if (avatarId != null) {
                            FriendManager.getInstance().showPlayerInfo(avatarId);
                        }
                    }
                    rankingHandled = true;
                } else {
                    rankingHandled = false;
                }
            } else {
                rankingHandled = false;
            }
            if (rankingHandled) {
                handled = true;
            } else if (handleInstanceAction(command)) {
                handled = true;
            } else if (handleRiskAction(command, args)) {
                handled = true;
            } else {
                boolean riskHandled;
                if (ParkerGame.find("risk") != null) {
                    if ("csbt".equals(command)) {
                        if (evilDoorArgs != null) {
                            String avatarId = evilDoorArgs.getString("avatarId");
                            String instance = evilDoorArgs.getString("instance");
                            String type = evilDoorArgs.getString("type");
                            String group = evilDoorArgs.getString("group");
                            if (avatarId != null && instance != null && type != null && group != null) {
                                enterEvilDoor(avatarId, instance, type, group);
                            }
                        }
                        riskHandled = true;
                    } else if ("selhd".equals(command)) {
                        ViewNode node = (ViewNode) args[0];
                        if (node != null) {
                            if (node.getInt("start") == 0) {
                                String info = node.getString("info");
                                if (info != null) {
                                    Strings.show(info);
                                }
                            } else {
                                switch (node.getInt("type")) {
                                    case 2: {
                                        Widget hdts = ParkerGame.find("hdts");
                                        if (hdts != null) {
                                            hdts.close();
                                            break;
                                        }
                                        if (MapScene.teamActive) {
                                            heavenBoxType = 2;
                                            Scene scene = ParkerGame.openScene("hdts", null);
                                            if (scene != null) {
                                                ReflowText info = (ReflowText) scene.getChild("info");
                                                StringBuffer sb = new StringBuffer();
                                                if (info != null) {
                                                    sb.append(Strings.get("STR_MJZMZ"));
                                                    if (targetName != null) {
                                                        sb.append(GameUtils.format("<sp ct=\"green\">%s</sp>", targetName));
                                                    }
                                                    info.setText(sb.append(Strings.get("STR_SCKQ")).toString());
                                                }
                                            }
                                            ParkerGame.show(scene);
                                        }
                                        break;
                                    }
                                    case 3:
                                        requestBossStatus();
                                        break;
                                    case 6: {
                                        String time = getTriggerTime();
                                        if (!GameUtils.isEmpty(time)) {
                                            Strings.show(time.concat(Strings.get("STR_DOUBLE_EXP")));
                                        }
                                        break;
                                    }
                                    case 10:
                                        showHeavenBoxInfo();
                                        break;
                                    case 11:
                                        SpecialActivity.getInstance();
                                        SpecialActivity.open();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        riskHandled = true;
                    } else {
                        riskHandled = false;
                    }
                } else {
                    riskHandled = false;
                }
                if (riskHandled) {
                    handled = true;
                } else if (handleBossAction(command, args)) {
                    handled = true;
                } else {
                    Widget trialConfirm = ParkerGame.find("mtcu");
                    boolean trialHandled;
                    if (trialConfirm != null) {
                        if ("agree".equals(command)) {
                            sendTrialConfirm(1);
                            trialConfirm.close();
                            trialHandled = true;
                        } else if ("reject".equals(command)) {
                            sendTrialConfirm(2);
                            trialConfirm.close();
                            trialHandled = true;
                        } else if ("close".equals(command)) {
                            sendTrialConfirm(2);
                            trialConfirm.close();
                            trialHandled = true;
                        } else {
                            trialHandled = false;
                        }
                    } else {
                        trialHandled = false;
                    }
                    if (trialHandled) {
                        handled = true;
                    } else {
                        Widget matchPanel = ParkerGame.find("mtro");
                        boolean matchHandled;
                        if (matchPanel != null) {
                            if ("invite".equals(command)) {
                                if (PlayerUnit.mainPlayer.getCharacterLevel() < 35) {
                                    Strings.show(Strings.get("STR_XY_LEVEL_ALTERT"));
                                } else {
                                    TeamEntity team = TaskManager.getInstance().getTeam();
                                    if (team == null) {
                                        showTeamDialog(Strings.get("STR_XY_TEAM_BUTTON0"),
                                                Strings.get("STR_XY_TEAM_ALTERT0").concat(Strings.get("STR_XY_CYHD")),
                                                "team(0)");
                                    } else {
                                        boolean ready = isSelfReady();
                                        int memberCount = team.getMemberCount();
                                        if (!ready && memberCount != 1) {
                                            Strings.show(Strings.get("STR_XY_TEAM_ALTERT5"));
                                        } else if (memberCount < 2) {
                                            showTeamDialog(Strings.get("STR_XY_TEAM_BUTTON0"),
                                                    Strings.get("STR_XY_TEAM_ALTERT1").concat(Strings.get("STR_XY_CYHD")),
                                                    "team(1)");
                                        } else if (memberCount > 2) {
                                            showTeamDialog(Strings.get("STR_XY_TEAM_BUTTON1"),
                                                    Strings.get("STR_XY_TEAM_ALTERT2").concat(Strings.get("STR_XY_CYHD")),
                                                    "team(2)");
                                        } else {
                                            PlayerUnit partner = getPartnerMember();
                                            if (partner != null) {
                                                if (PlayerUnit.mainPlayer.getGender().equals(partner.getGender())) {
                                                    showTeamDialog(Strings.get("STR_XY_TEAM_BUTTON1"),
                                                            Strings.get("STR_XY_TEAM_ALTERT3"), "team(3)");
                                                } else if (partner.getCharacterLevel() < 35) {
                                                    showTeamDialog(Strings.get("STR_XY_TEAM_BUTTON1"),
                                                            Strings.get("STR_XY_TEAM_ALTERT4"), "team(4)");
                                                } else {
                                                    String player = RiskSceneController.getInstance().getPlayerId();
                                                    try {
                                                        DataObject data = new DataObject();
                                                        data.put("instanceId", "Instance-050001");
                                                        Packet packet = MarriageRequest.create(player, "trialApply",
                                                                data.toString());
                                                        ConnectionManager.getInstance().send(packet);
                                                        Strings.show(Strings.get("STR_XY_TEAM_ALTERT6"));
                                                    } catch (DataException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } else {
                                                AppLog.error("getAnotherTeamate == null");
                                            }
                                        }
                                    }
                                }
                                matchHandled = true;
                            } else if (ParkerGame.find("alert") != null) {
                                if ("team".equals(command)) {
                                    switch (Integer.parseInt((String) args[0])) {
                                        case 0:
                                        case 1:
                                            TaskManager.getInstance();
                                            TaskManager.openTeamPanel(3);
                                            break;
                                        case 2:
                                        case 3:
                                        case 4:
                                            TaskManager.getInstance();
                                            TaskManager.openTeamPanel(0);
                                            break;
                                        default:
                                            break;
                                    }
                                    matchHandled = true;
                                } else if ("cancel".equals(command)) {
                                    matchPanel.close();
                                    matchHandled = true;
                                } else {
                                    matchHandled = false;
                                }
                            } else {
                                matchHandled = false;
                            }
                        } else {
                            matchHandled = false;
                        }
                        if (matchHandled) {
                            handled = true;
                        } else {
                            Widget feelingPanel = ParkerGame.find("mggu");
                            boolean feelingHandled;
                            if (feelingPanel != null) {
                                ViewNode node = feelingPanel.getNode();
                                if (node != null) {
                                    if ("give".equals(command)) {
                                        String itemId = node.getString("itemId");
                                        String targetId = node.getString("targetId");
                                        if (targetId != null && itemId != null) {
                                            String player = RiskSceneController.getInstance().getPlayerId();
                                            try {
                                                DataObject data = new DataObject();
                                                data.put("targetId", targetId);
                                                data.put("autoBuy", true);
                                                data.put("itemId", itemId);
                                                Packet packet = MarriageRequest.create(player, "sendFeelingItem",
                                                        data.toString());
                                                ConnectionManager.getInstance().send(packet);
                                            } catch (DataException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        feelingHandled = true;
                                    } else if ("item".equals(command)) {
                                        int index = Integer.parseInt((String) args[0]);
                                        Widget itemPanel = ParkerGame.find("mggu");
                                        if (itemPanel != null) {
                                            PaddedWidget giveButton = (PaddedWidget) itemPanel.getChild("givebt");
                                            if (giveButton != null) {
                                                giveButton.setEnabled(true);
                                            }
                                            ViewNode itemNode = itemPanel.getNode();
                                            if (itemNode != null) {
                                                int feeling = itemNode.getInt("feeling");
                                                int target = feelingThresholds[index] + feeling;
                                                if (index == 5 && feeling >= 100000) {
                                                    Strings.show(Strings.get("STR_XY_FEELING_INFO0"));
                                                    if (giveButton != null) {
                                                        giveButton.setEnabled(false);
                                                    }
                                                } else {
                                                    if (index == 5) {
                                                        target = 100000;
                                                    }
                                                    ReflowText area0 = (ReflowText) itemPanel.getChild("area0");
                                                    if (area0 != null) {
                                                        area0.setText(String.format(Strings.get("STR_XY_FEELING_INFO2"),
                                                                Integer.toString(feeling), Integer.toString(target)));
                                                    }
                                                    ReflowText area1 = (ReflowText) itemPanel.getChild("area1");
                                                    if (area1 != null) {
                                                        String cost = Strings.get("STR_XY_FEELING_INFO1")
                                                                + feelingItemPrices[index];
                                                        area1.setText(index < 2 ? cost + Strings.get("STR_GOLD")
                                                                : cost + Strings.get("STR_SUPERMONEY"));
                                                    }
                                                }
                                            }
                                        }
                                        selectFeelingItem(index);
                                        feelingHandled = true;
                                    } else {
                                        feelingHandled = false;
                                    }
                                } else {
                                    feelingHandled = false;
                                }
                            } else {
                                feelingHandled = false;
                            }
                            if (feelingHandled) {
                                handled = true;
                            } else {
                                boolean alertHandled;
                                if (ParkerGame.find("alert") != null) {
                                    if ("propose".equals(command)) {
                                        switch (Integer.parseInt((String) args[0])) {
                                            case 0:
                                            case 1:
                                                TaskManager.getInstance();
                                                TaskManager.openTeamPanel(3);
                                                break;
                                            case 2:
                                            case 3:
                                                TaskManager.getInstance();
                                                TaskManager.openTeamPanel(0);
                                                break;
                                            case 4:
                                                showFeelingPanel(partnerName, this.partnerId, partnerWorth);
                                                break;
                                            default:
                                                break;
                                        }
                                        alertHandled = true;
                                    } else {
                                        if ("divorce".equals(command)) {
                                            int index = Integer.parseInt((String) args[0]);
                                            if (index == 0) {
                                                TaskManager.getInstance();
                                                TaskManager.openTeamPanel(3);
                                            } else if (index == 1) {
                                                TaskManager.getInstance();
                                                TaskManager.openTeamPanel(0);
                                            }
                                        }
                                        alertHandled = false;
                                    }
                                } else {
                                    alertHandled = false;
                                }
                                if (alertHandled) {
                                    handled = true;
                                } else {
                                    boolean proposeHandled;
                                    if (ParkerGame.find("mgmg") != null) {
                                        if ("propose".equals(command)) {
                                            int index = Integer.parseInt((String) args[0]);
                                            String targetId = this.partnerId;
                                            String tokenId = getDataField(index, "itemTemplateId");
                                            String player = RiskSceneController.getInstance().getPlayerId();
                                            try {
                                                DataObject data = new DataObject();
                                                data.put("targetId", targetId);
                                                data.put("tokenId", tokenId);
                                                Packet packet = MarriageRequest.create(player, "propose", data.toString());
                                                ConnectionManager.getInstance().send(packet);
                                            } catch (DataException e) {
                                                e.printStackTrace();
                                            }
                                            proposeHandled = true;
                                        } else if ("buy".equals(command)) {
                                            int index = Integer.parseInt((String) args[0]);
                                            switch (index) {
                                                case 0:
                                                    if (PlayerUnit.mainPlayer.getGold() < buyPrices[0] * 10000) {
                                                        Strings.show(Strings.get("STR_XY_PROPOSE_INFO4"));
                                                        break;
                                                    }
                                                    confirmBuyToken(index);
                                                    break;
                                                case 1:
                                                case 2:
                                                    if (PlayerUnit.mainPlayer.getSuperMoney() < buyPrices[index]) {
                                                        GameUtils.showRecharge();
                                                        break;
                                                    }
                                                    confirmBuyToken(index);
                                                    break;
                                                default:
                                                    confirmBuyToken(index);
                                                    break;
                                            }
                                            proposeHandled = true;
                                        } else if ("okbuy".equals(command)) {
                                            buyTokenGoods(selectedIndex);
                                            proposeHandled = true;
                                        } else if ("item".equals(command)) {
                                            String tpl = getDataField(Integer.parseInt((String) args[0]), "itemTemplateId");
                                            if (tpl != null) {
                                                CooldownArc.getInstance();
                                                CooldownArc.showItemInfo(tpl);
                                            }
                                            proposeHandled = true;
                                        } else {
                                            proposeHandled = false;
                                        }
                                    } else {
                                        proposeHandled = false;
                                    }
                                    if (proposeHandled) {
                                        handled = true;
                                    } else {
                                        Widget receivedPanel = ParkerGame.find("mrmg");
                                        boolean receivedHandled;
                                        if (receivedPanel != null) {
                                            ViewNode node = receivedPanel.getNode();
                                            if (node != null) {
                                                String targetId = node.getString("targetId");
                                                String tokenId = node.getString("tokenId");
                                                String name = node.getString("targetName");
                                                if ("agree".equals(command)) {
                                                    if (targetId != null) {
                                                        String player = RiskSceneController.getInstance().getPlayerId();
                                                        try {
                                                            DataObject data = new DataObject();
                                                            data.put("targetId", targetId);
                                                            Packet packet = MarriageRequest.create(player, "agreePropose",
                                                                    data.toString());
                                                            ConnectionManager.getInstance().send(packet);
                                                        } catch (DataException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    receivedHandled = true;
                                                } else if ("reject".equals(command)) {
                                                    if (name != null) {
                                                        Strings.showDialog(Strings.get("STR_NOTICE"),
                                                                String.format(Strings.get("STR_XY_PROPOSE_INFO10"), name),
                                                                new String[]{Strings.get("STR_OK"), Strings.get("STR_CANCEL")},
                                                                new String[]{"okreject", "cancel"});
                                                    }
                                                    receivedHandled = true;
                                                } else if ("okreject".equals(command)) {
                                                    if (targetId != null && tokenId != null) {
                                                        String player = RiskSceneController.getInstance().getPlayerId();
                                                        try {
                                                            DataObject data = new DataObject();
                                                            data.put("targetId", targetId);
                                                            data.put("tokenId", tokenId);
                                                            Packet packet = MarriageRequest.create(player, "refusePropose",
                                                                    data.toString());
                                                            ConnectionManager.getInstance().send(packet);
                                                        } catch (DataException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    cancelProposeTimer();
                                                    receivedPanel.close();
                                                    receivedHandled = true;
                                                } else if ("item".equals(command)) {
                                                    if (tokenId != null) {
                                                        CooldownArc.getInstance();
                                                        CooldownArc.showItemInfo(tokenId);
                                                    }
                                                    receivedHandled = true;
                                                } else if ("close".equals(command)) {
                                                    cancelProposeTimer();
                                                    receivedPanel.close();
                                                    receivedHandled = true;
                                                } else {
                                                    receivedHandled = false;
                                                }
                                            } else {
                                                receivedHandled = false;
                                            }
                                        } else {
                                            receivedHandled = false;
                                        }
                                        if (receivedHandled) {
                                            handled = true;
                                        } else {
                                            Widget divorcePanel = ParkerGame.find("divo");
                                            boolean divorceHandled;
                                            if (divorcePanel != null) {
                                                if ("hpfs".equals(command)) {
                                                    TeamEntity team = TaskManager.getInstance().getTeam();
                                                    divorceCheck: {
                                                        if (team == null) {
                                                            showDivorceDialog(Strings.get("STR_XY_TEAM_BUTTON0"),
                                                                    Strings.get("STR_XY_DIVORCE_ALTER1"), "divorce(0)");
                                                        } else {
                                                            boolean ready = isSelfReady();
                                                            int memberCount = team.getMemberCount();
                                                            if (!ready && memberCount != 1) {
                                                                Strings.show(Strings.get("STR_XY_DIVORCE_ALTER2"));
                                                            } else if (memberCount != 2) {
                                                                showDivorceDialog(Strings.get("STR_XY_TEAM_BUTTON0"),
                                                                        Strings.get("STR_XY_DIVORCE_ALTER1"), "divorce(1)");
                                                            } else {
                                                                PlayerUnit partner = getPartnerMember();
                                                                if (partner != null) {
                                                                    String name = partner.getName();
                                                                    String id = partner.getId();
                                                                    if (id != null) {
                                                                        partnerName = name;
                                                                        this.partnerId = id;
                                                                        if (!id.equals(getSpouseId())) {
                                                                            Strings.show(String.format(
                                                                                    Strings.get("STR_XY_DIVORCE_ALTER3"), name));
                                                                            break divorceCheck;
                                                                        }
                                                                    }
                                                                    if (PlayerUnit.mainPlayer.getMapId() == partner.getMapId()
                                                                            && MapScene.instance.isNearby(id)) {
                                                                        showDivorceDialog(Strings.get("STR_OK"),
                                                                                String.format(Strings.get("STR_XY_DIVORCE_ALTER9"),
                                                                                        partnerName), "okdivorce");
                                                                    } else {
                                                                        Strings.show(Strings.get("STR_XY_DIVORCE_ALTER4"));
                                                                    }
                                                                } else {
                                                                    AppLog.error("getAnotherTeamate == null");
                                                                }
                                                            }
                                                        }
                                                    }
                                                    divorceHandled = true;
                                                } else if ("qzlh".equals(command)) {
                                                    showDivorceDialog(Strings.get("STR_OK"),
                                                            String.format(Strings.get("STR_XY_DIVORCE_ALTER7"), getSpouseName()),
                                                            "okqzlh");
                                                    divorceHandled = true;
                                                } else if ("okdivorce".equals(command)) {
                                                    Packet packet = MarriageRequest.create(
                                                            RiskSceneController.getInstance().getPlayerId(), "divorce", "{}");
                                                    ConnectionManager.getInstance().send(packet);
                                                    divorceHandled = true;
                                                } else if ("okqzlh".equals(command)) {
                                                    Packet packet = MarriageRequest.create(
                                                            RiskSceneController.getInstance().getPlayerId(), "forceDivorce", "{}");
                                                    ConnectionManager.getInstance().send(packet);
                                                    divorceHandled = true;
                                                } else if ("close".equals(command)) {
                                                    divorcePanel.close();
                                                    divorceHandled = true;
                                                } else {
                                                    divorceHandled = false;
                                                }
                                            } else {
                                                divorceHandled = false;
                                            }
                                            if (divorceHandled) {
                                                handled = true;
                                            } else {
                                                boolean divorceRequestHandled;
                                                if (ParkerGame.find("doed") != null) {
                                                    if ("okdivorce".equals(command)) {
                                                        Packet packet = MarriageRequest.create(
                                                                RiskSceneController.getInstance().getPlayerId(),
                                                                "agreeDivorce", "{}");
                                                        ConnectionManager.getInstance().send(packet);
                                                        cancelDivorceTimer();
                                                        divorceRequestHandled = true;
                                                    } else if ("okdivorce".equals(command)) {
                                                        sendRefuseDivorce();
                                                        cancelDivorceTimer();
                                                        divorceRequestHandled = true;
                                                    } else if ("cancel".equals(command)) {
                                                        sendRefuseDivorce();
                                                        cancelDivorceTimer();
                                                        divorceRequestHandled = true;
                                                    } else {
                                                        divorceRequestHandled = false;
                                                    }
                                                } else {
                                                    divorceRequestHandled = false;
                                                }
                                                if (divorceRequestHandled) {
                                                    handled = true;
                                                } else if (handleUpgradeAction(command)) {
                                                    handled = true;
                                                } else {
                                                    boolean changeHandled;
                                                    if (ParkerGame.find("mcgu") != null) {
                                                        if ("change".equals(command)) {
                                                            int index = Integer.parseInt((String) args[0]);
                                                            selectedIndex = index;
                                                            if (!checkChangeLimit(index)) {
                                                                requestUpgradeToken(proposeItemTemplates[index]);
                                                            }
                                                            changeHandled = true;
                                                        } else if ("okchange".equals(command)) {
                                                            requestUpgradeToken(proposeItemTemplates[selectedIndex]);
                                                            changeHandled = true;
                                                        } else if ("buy".equals(command)) {
                                                            int index = Integer.parseInt((String) args[0]);
                                                            switch (index) {
                                                                case 0:
                                                                    if (PlayerUnit.mainPlayer.getGold() < buyPrices[0]) {
                                                                        Strings.show(Strings.get("STR_XY_PROPOSE_INFO4"));
                                                                        break;
                                                                    }
                                                                    confirmBuyToken(index);
                                                                    break;
                                                                case 1:
                                                                case 2:
                                                                    if (PlayerUnit.mainPlayer.getSuperMoney() < buyPrices[index]) {
                                                                        GameUtils.showRecharge();
                                                                        break;
                                                                    }
                                                                    confirmBuyToken(index);
                                                                    break;
                                                                default:
                                                                    confirmBuyToken(index);
                                                                    break;
                                                            }
                                                            changeHandled = true;
                                                        } else if ("okbuy".equals(command)) {
                                                            buyTokenGoods(selectedIndex);
                                                            changeHandled = true;
                                                        } else if ("item".equals(command)) {
                                                            int index = Integer.parseInt((String) args[0]);
                                                            CooldownArc.getInstance();
                                                            CooldownArc.showItemInfo(proposeItemTemplates[index]);
                                                            changeHandled = true;
                                                        } else {
                                                            changeHandled = false;
                                                        }
                                                    } else {
                                                        changeHandled = false;
                                                    }
                                                    if (changeHandled) {
                                                        handled = true;
                                                    } else {
                                                        boolean tombHandled;
                                                        if (ParkerGame.find("xqgm") != null) {
                                                            if ("giveup".equals(command)) {
                                                                if (!inInstance || !"InstanceGroup-060000".equals(instanceGroupId)) {
                                                                    Strings.showDialog(Strings.get("STR_NOTICE"),
                                                                            Strings.get("STR_GUMU_GIVEUP0"),
                                                                            new String[]{Strings.get("STR_GUMU_GIVEUP1"),
                                                                                    Strings.get("STR_CANCEL")},
                                                                            new String[]{"okgiveup", "cancel"});
                                                                }
                                                                tombHandled = true;
                                                            } else if ("okgiveup".equals(command)) {
                                                                if (actionValue > 0) {
                                                                    String player = RiskSceneController.getInstance().getPlayerId();
                                                                    String userId = PlayerUnit.mainPlayer.getString("userId");
                                                                    try {
                                                                        DataObject data = new DataObject();
                                                                        data.put("avatar", player);
                                                                        data.put("group", "InstanceGroup-060000");
                                                                        data.put("owner", player);
                                                                        data.put("type", "qinAncientTomb");
                                                                        data.put("userId", userId);
                                                                        Packet packet = InstanceRequest.create("",
                                                                                "giveupAncientTomInstance", data.toString());
                                                                        ConnectionManager.getInstance().send(packet);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Strings.show(Strings.get("STR_GUMU_GIVEUP2"));
                                                                }
                                                                tombHandled = true;
                                                            } else if ("about".equals(command)) {
                                                                GameUtils.showHelp(Strings.get("STR_GMJS"), "tomb");
                                                                tombHandled = true;
                                                            } else if ("reward".equals(command)) {
                                                                ViewNode node = (ViewNode) args[0];
                                                                if (node != null) {
                                                                    String tpl = node.getString("itemTpl");
                                                                    if (tpl != null) {
                                                                        CooldownArc.getInstance();
                                                                        CooldownArc.showItemInfo(tpl);
                                                                    }
                                                                }
                                                                tombHandled = true;
                                                            } else if ("level".equals(command)) {
                                                                if (!inInstance) {
                                                                    if (actionValue > 0) {
                                                                        ViewNode node = (ViewNode) args[0];
                                                                        if (node != null) {
                                                                            switch (node.getInt("state")) {
                                                                                case 1:
                                                                                    enterAncientTomb(selectedInstanceId);
                                                                                    break;
                                                                                case 2: {
                                                                                    Widget selectPanel = ParkerGame.find("gmsz");
                                                                                    if (selectPanel != null) {
                                                                                        selectPanel.close();
                                                                                        break;
                                                                                    }
                                                                                    Widget newSelectPanel = ParkerGame.openWindow("gmsz", null);
                                                                                    if (newSelectPanel != null) {
                                                                                        Widget enter = newSelectPanel.getChild("enter");
                                                                                        if (enter != null) {
                                                                                            enter.setVisible(false);
                                                                                        }
                                                                                    }
                                                                                    try {
                                                                                        String player = RiskSceneController.getInstance().getPlayerId();
                                                                                        DataObject data = new DataObject();
                                                                                        data.put("groupId", "InstanceGroup-060000");
                                                                                        data.put("dest", player);
                                                                                        Packet packet = InstanceRequest.create(player,
                                                                                                "randomInstanceId", data.toString());
                                                                                        ConnectionManager.getInstance().send(packet);
                                                                                    } catch (Exception e) {
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                    break;
                                                                                }
                                                                                default:
                                                                                    break;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        requestBuyActionValue(true);
                                                                    }
                                                                }
                                                                tombHandled = true;
                                                            } else if ("enter".equals(command)) {
                                                                Widget selectPanel = ParkerGame.find("gmsz");
                                                                if (selectPanel != null) {
                                                                    selectPanel.close();
                                                                }
                                                                enterAncientTomb(selectedInstanceId);
                                                                tombHandled = true;
                                                            } else if ("add".equals(command)) {
                                                                requestBuyActionValue(false);
                                                                tombHandled = true;
                                                            } else if ("okbuy".equals(command)) {
                                                                if (PlayerUnit.mainPlayer.getSuperMoney() < buyPrice) {
                                                                    GameUtils.showRecharge();
                                                                } else {
                                                                    try {
                                                                        Packet packet = InstanceRequest.create(
                                                                                RiskSceneController.getInstance().getPlayerId(),
                                                                                "buyActionValueGoods", "{}");
                                                                        ConnectionManager.getInstance().send(packet);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                                tombHandled = true;
                                                            } else if ("buyenter".equals(command)) {
                                                                tombHandled = true;
                                                            } else {
                                                                tombHandled = false;
                                                            }
                                                        } else {
                                                            tombHandled = false;
                                                        }
                                                        if (tombHandled) {
                                                            handled = true;
                                                        } else {
                                                            boolean guideHandled;
                                                            if (ParkerGame.find("gmzy") != null && "gmzybt".equals(command)) {
                                                                openAncientTomb();
                                                                guideHandled = true;
                                                            } else {
                                                                guideHandled = false;
                                                            }
                                                            handled = guideHandled;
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
                }
            }
        }
        return handled;
    }

    public final void onRemoved(int timerId) {
        switch (timerId) {
            case 4108: {
                Widget w = ParkerGame.find("mtcu");
                if (w != null) {
                    w.close();
                }
                break;
            }
            case 4110:
                onDivorceTimeout();
                break;
            case 4112: {
                Widget selectPanel = ParkerGame.find("gmsz");
                if (selectPanel != null) {
                    Widget enter = selectPanel.getChild("enter");
                    if (enter != null) {
                        enter.setVisible(true);
                    }
                    if (selectedInstanceId != null && currentLevelButton != null) {
                        ViewNode node = currentLevelButton.getNode();
                        if (node != null) {
                            String icon = getInstanceIcon("InstanceGroup-060000", selectedInstanceId);
                            if (icon != null) {
                                node.put("icon", icon);
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public final void applyGroupData(JsonArray counts) {
        if (counts != null && counts.length() > 0) {
            try {
                switch (requestType) {
                    case 1:
                        if (counts != null) {
                            int length = counts.length();
                            if (length > 0) {
                                String[] groupIds = new String[length];
                                int[] times = new int[length];
                                int[] maxTimes = new int[length];
                                for (int i = 0; i < length; i++) {
                                    DataObject record = counts.getObject(i);
                                    groupIds[i] = record.getString("instanceGroupId");
                                    times[i] = record.getInt("count");
                                    maxTimes[i] = GearManager.getInstance().getInstanceCatalog().get(groupIds[i])
                                            .getInt("maxTimes");
                                }
                                JsonArray instances = GearManager.getInstance().getInstanceCatalog().get(groupIds[0])
                                        .getArray("instances");
                                int size = instances.length();
                                sortedInstances.clear();
                                for (int i = 0; i < size; i++) {
                                    String id = instances.getObject(i).getString("instanceId");
                                    String icon = instances.getObject(i).getString("icon");
                                    int minLevel = instances.getObject(i).getInt("minLevel");
                                    sortedInstances.add(new SortEntry(this, id, icon, minLevel));
                                }
                                OrderComparator comparator = new OrderComparator(this);
                                Collections.sort(sortedInstances, comparator);
                                ViewNode node = new ViewNode();
                                Layer layer = ParkerGame.createLayer("cgmui", node);
                                node.put("times", times[0] + "/" + maxTimes[0]);
                                int level = PlayerUnit.mainPlayer.getLevel();
                                SelectionGroup options = (SelectionGroup) layer.getChild("xglt");
                                options.clear();
                                for (int i = 0; i < size; i++) {
                                    Option option = (Option) options.addCell();
                                    TiledImage image = (TiledImage) option.getChild("icon");
                                    image.setPackPath(Resources.uiPath + "instance.tdpk");
                                    image.setTileName(Resources.uiPath + "icon_cg_0" + (i + 1));
                                    SortEntry entry = (SortEntry) sortedInstances.elementAt(i);
                                    int minLevel = entry.order;
                                    String id = entry.name;
                                    if (minLevel > level) {
                                        option.setEnabled(false);
                                    } else {
                                        option.setCommand("slxg".concat("(").concat(id).concat(")"));
                                    }
                                }
                                String[] rewardButtons = {"jlbt0", "jlbt1", "jlbt2", "jlbt3", "jlbt4"};
                                DataObject guide = GearManager.getInstance().getRewardCatalog().get("guideTemplate-57");
                                if (guide != null) {
                                    JsonArray rewards = guide.getArray("data");
                                    if (rewards != null && rewards.length() > 0) {
                                        for (int i = 0; i < rewardButtons.length; i++) {
                                            String tpl = rewards.getString(i);
                                            if (tpl != null) {
                                                String icon = GearManager.getInstance().getIcon(
                                                        GearManager.getInstance().getItemCatalog().get(tpl));
                                                if (icon != null) {
                                                    ViewNode rewardNode = new ViewNode();
                                                    rewardNode.put("icon", icon.concat(",").concat("icon/item.tdpk"));
                                                    rewardNode.put("itemTpl", tpl);
                                                    rewardNode.bindTo(layer.getChild(rewardButtons[i]), true);
                                                }
                                            }
                                        }
                                    }
                                }
                                ParkerGame.show(layer);
                            }
                        }
                        break;
                    case 2: {
                        Widget panel = ParkerGame.find("hdjy");
                        if (panel != null) {
                            int count = counts.getObject(0).getInt("count");
                            DataObject group = GearManager.getInstance().getInstanceCatalog().get("InstanceGroup-7100");
                            if (group != null) {
                                int maxTimes = group.getInt("maxTimes");
                                ViewNode node = panel.getNode();
                                if (node != null) {
                                    node.put("count", count + "/" + maxTimes);
                                }
                            }
                        }
                        break;
                    }
                    case 3:
                        refreshHeavenPanel(counts);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void setEvilDoorRecord(String playerId, String instanceId, String type, String group) {
        if (evilDoorArgs == null) {
            evilDoorArgs = new ViewNode();
        }
        evilDoorArgs.put("avatarId", playerId);
        evilDoorArgs.put("instance", instanceId);
        evilDoorArgs.put("type", type);
        evilDoorArgs.put("group", group);
    }

    public final void setCsbtVisible(boolean visible) {
        if (evilDoorActive) {
            Widget w = RiskSceneController.getInstance().getMainView().getChild("csbt");
            if (w != null) {
                w.setVisible(visible);
            }
        }
    }

    public final void onInstanceChanged() {
        try {
            if (inInstance) {
                currentInstance = null;
                ConnectionManager.getInstance().send(PlayerRequest.queryInfo(PlayerUnit.mainPlayer.getId()));
                if (instanceGroupId != null) {
                    TemplateCatalog catalog = GearManager.getInstance().getInstanceCatalog();
                    if (catalog != null) {
                        DataObject group = catalog.get(instanceGroupId);
                        if (group != null) {
                            JsonArray instances = group.getArray("instances");
                            if (instances != null) {
                                int length = instances.length();
                                for (int i = 0; i < length; i++) {
                                    String id = instances.getObject(i).getString("instanceId");
                                    if (id != null && id.equals(instanceId)) {
                                        instanceName = instances.getObject(i).getString("instanceName");
                                    }
                                }
                            }
                        }
                    }
                    if (instanceGroupId.equals("InstanceGroup-010000")) {
                        refreshInstanceInfo();
                        if (instanceGroupId.equals("InstanceGroup-010000")) {
                            AutoPlayer.getInstance().start();
                        }
                    } else if (instanceGroupId.equals("InstanceGroup-7500") || instanceGroupId.equals("InstanceGroup-050000")) {
                        refreshInstanceInfo();
                        MapScene.instance.clearTeamState();
                    } else if (instanceGroupId.equals("InstanceGroup-7100") || instanceGroupId.equals("InstanceGroup-040000")) {
                        Layer present = ParkerGame.createLayer("fbjs", new ViewNode());
                        present.setVisible(true);
                        present.getChild("drjs").setVisible(!yysActive);
                        present.getChild("yys0").setVisible(yysActive);
                        present.getChild("yys1").setVisible(yysActive);
                        present.getChild("jlbt0").setVisible(true);
                        present.getChild("jlbt1").setVisible(true);
                        ParkerGame.show(present);
                    } else if (instanceGroupId.equals("InstanceGroup-5022") || instanceGroupId.equals("InstanceGroup-5021")
                            || instanceGroupId.equals("InstanceGroup-5023")) {
                        AutoPlayer.getInstance().start();
                    } else if (instanceGroupId.equals("InstanceGroup-060000")) {
                        String id = instanceId;
                        int type;
                        if ("Instance-060001".equals(id)) {
                            type = 1;
                        } else if ("Instance-060006".equals(id) || "Instance-060007".equals(id)
                                || "Instance-060008".equals(id) || "Instance-060009".equals(id)) {
                            type = 2;
                        } else {
                            type = 0;
                        }
                        switch (type) {
                            case 0: {
                                ViewNode toolbarNode = new ViewNode();
                                Layer layer = ParkerGame.createLayer("jdfb", toolbarNode);
                                layer.setVisible(true);
                                toolbarNode.put("name", instanceName);
                                ParkerGame.show(layer);
                                break;
                            }
                            case 1:
                                refreshInstanceInfo();
                                AutoPlayer.getInstance().start();
                                break;
                            case 2: {
                                Layer layer = ParkerGame.createLayer("gmtyfb", null);
                                layer.setVisible(true);
                                String desc = null;
                                if ("Instance-060009".equals(instanceId)) {
                                    desc = Strings.get("STR_GUMU_WATER");
                                } else if ("Instance-060006".equals(instanceId) || "Instance-060007".equals(instanceId)) {
                                    desc = Strings.get("STR_GUMU_BAOZANG");
                                } else if ("Instance-060008".equals(instanceId)) {
                                    desc = Strings.get("STR_GUMU_QIANDAI");
                                }
                                ReflowText reflowText = (ReflowText) layer.getChild("desc");
                                if (reflowText != null) {
                                    reflowText.setText(desc);
                                }
                                ParkerGame.show(layer);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } else {
                Widget instancePanel = ParkerGame.find("fbjs");
                if (instancePanel != null) {
                    instancePanel.close();
                }
                Widget trialPanel = ParkerGame.find("xgjs");
                if (trialPanel != null) {
                    trialPanel.close();
                }
                Widget congratulatePanel = ParkerGame.find("cgcg");
                if (congratulatePanel != null) {
                    congratulatePanel.close();
                }
                if (groupFinished) {
                    AutoPlayer.getInstance().start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onTrialConfirm(DataObject data) {
        try {
            String playerId = RiskSceneController.getInstance().getPlayerId();
            DataObject states = data.getObject("data");
            if (states != null) {
                Iterator keys = states.keys();
                int otherState = -1;
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (key != null) {
                        int value = states.getInt(key);
                        if (playerId.equals(key)) {
                            trialState = value;
                            continue;
                        }
                        otherState = value;
                    }
                }
                if (trialState <= 1 && otherState <= 1) {
                    if (trialState == 0) {
                        Widget w = ParkerGame.find("mtcu");
                        ViewNode node = new ViewNode();
                        if (w == null) {
                            ParkerGame.openLayer("mtcu", node);
                        }
                        node.put("info", Strings.get("STR_INVITE_INFO"));
                        inviteTime = RiskSceneController.getInstance().currentTime();
                        if (!Scheduler.instance.hasJob(this, 4108)) {
                            Scheduler.instance.scheduleWithRepeat(this, 4108, 1000L, 60);
                        }
                        return;
                    }
                    if (trialState == 1 && ParkerGame.find("mtro") != null) {
                        inviteTime = RiskSceneController.getInstance().currentTime();
                        if (!Scheduler.instance.hasJob(this, 4108)) {
                            Scheduler.instance.scheduleWithRepeat(this, 4108, 1000L, 60);
                        }
                    }
                    return;
                }
                Widget confirmPanel = ParkerGame.find("mtcu");
                if (confirmPanel != null) {
                    confirmPanel.close();
                }
                Widget matchPanel = ParkerGame.find("mtro");
                if (matchPanel != null) {
                    matchPanel.close();
                }
                Strings.show(getUnreadyMemberName() + Strings.get("STR_TRIAL_CONFIRM_INFO"));
            }
        } catch (Exception e) {
            AppLog.error(e.toString());
        }
    }

    public final void showProposePanel(boolean onlyIfOpen) {
        Widget panel = ParkerGame.find("mgmg");
        if (panel == null) {
            if (onlyIfOpen) {
                return;
            }
            panel = ParkerGame.openLayer("mgmg", null);
        }
        if (panel != null) {
            ReflowText area = (ReflowText) panel.getChild("area");
            if (area != null) {
                area.setText(Strings.get("STR_XY_PROPOSE_INFO9"));
            }
            String[] infos = Strings.get("STR_XY_PROPOSE_INFO0").split(";");
            String[] prices = Strings.get("STR_XY_PROPOSE_INFO1").split(";");
            String info2 = Strings.get("STR_XY_PROPOSE_INFO2");
            String buy = Strings.get("STR_BUY");
            String propose = Strings.get("STR_XY_PROPOSE_INFO3");
            int[] colors = {QUALITY_COLORS[1], QUALITY_COLORS[3], QUALITY_COLORS[4]};
            for (int i = 0; i < 3; i++) {
                Widget item = panel.getChild("item" + i);
                PaddedWidget button = (PaddedWidget) panel.getChild("but" + i);
                if (item != null && button != null) {
                    ViewNode node = new ViewNode();
                    node.bindTo(item, true);
                    DataObject template = GearManager.getInstance().getItemCatalog().get(getDataField(i, "itemTemplateId"));
                    if (template != null) {
                        String name = template.getString("name");
                        String icon = GearManager.getInstance().getIcon(template);
                        int count = CooldownArc.getInstance().getItemCount(getDataField(i, "itemTemplateId"));
                        if (name != null && icon != null) {
                            node.put("name", name);
                            node.put("icon", icon + ",icon/item.tdpk");
                            node.put("count", String.format(info2, Integer.toString(count)));
                            node.put("info", infos[i]);
                            node.put("cost", String.format(prices[i], Integer.toString(buyPrices[i])));
                        }
                        GameUtils.setChildColor(item, "info", colors[i]);
                        button.setCommand("buy(" + i + ")");
                        button.setEnabled(true);
                        if (count > 0) {
                            button.setLabel(propose);
                            button.setCommand("propose(" + i + ")");
                        } else {
                            button.setLabel(buy);
                        }
                    }
                    PaddedWidget itemButton = (PaddedWidget) item.getChild("item");
                    if (itemButton != null) {
                        itemButton.setCommand("item(" + i + ")");
                    }
                }
            }
        }
    }

    public final void setSpouseRecord(DataObject data) {
        if (data != null && data.has("wifeId")) {
            spouseRecord = data;
        } else {
            spouseRecord = null;
        }
    }

    public final void requestInstanceList() {
        String[] groups = {"InstanceGroup-010000"};
        try {
            requestType = 1;
            ConnectionManager.getInstance().send(
                    InstanceRequest.queryCounts(RiskSceneController.getInstance().getPlayerId(), groups));
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    public final void setProposeData(DataObject data) {
        dataRecord = data;
        if (changeToken) {
            showTokenChangePanel(false, (String) null);
        } else {
            showProposePanel(false);
        }
    }

    public final void updateInstanceProgress() {
        if (inInstance) {
            Widget panel = ParkerGame.find("xgjs");
            if (panel != null) {
                ViewNode node = panel.getNode();
                if (node != null && !timeExpired) {
                    long now = RiskSceneController.getInstance().currentTime();
                    if ((remainingTime = (now - startTime) / 1000L) < 0L) {
                        startTime = now;
                        remainingTime = 1L;
                    }
                    int deltaTime = (int) ((System.currentTimeMillis() - stepStartTime) / 1000L);
                    if (currentStep + 1 >= totalSteps) {
                        currentStep = totalSteps - 1;
                    }
                    node.put("yys1", GameUtils.formatDuration((int) remainingTime));
                    node.put("curb", (currentStep + 1) + "/" + totalSteps);
                    if ("InstanceGroup-010000".equals(instanceGroupId)) {
                        node.put("next", currentStep + 1 >= totalSteps ? Strings.get("STR_YQCEC")
                                : GameUtils.formatDuration(stepInterval - deltaTime));
                    } else {
                        node.put("next", "--:--");
                    }
                }
            }
        }
    }

    public final void showProposeReceived(DataObject data) {
        Widget panel = ParkerGame.find("mrmg");
        if (panel == null) {
            panel = ParkerGame.openLayer("mrmg", new ViewNode());
        }
        try {
            String name = data.getString("targetName");
            String tokenId = data.getString("tokenId");
            String targetId = data.getString("targetId");
            if (name != null && tokenId != null) {
                ViewNode node = panel.getNode();
                if (node != null && targetId != null) {
                    node.put("targetId", targetId);
                    node.put("tokenId", tokenId);
                    node.put("targetName", name);
                }
                Widget item = panel.getChild("item");
                if (item != null) {
                    ViewNode itemNode = new ViewNode();
                    itemNode.bindTo(item, true);
                    DataObject template = GearManager.getInstance().getItemCatalog().get(tokenId);
                    if (template != null) {
                        String itemName = template.getString("name");
                        String icon = GearManager.getInstance().getIcon(template);
                        if (itemName != null && icon != null) {
                            itemNode.put("icon", icon + ",icon/item.tdpk");
                            itemNode.put("info", itemName);
                        }
                    }
                }
                feelingStartTime = RiskSceneController.getInstance().currentTime();
                if (!Scheduler.instance.hasJob(this, 4109)) {
                    Scheduler.instance.scheduleWithRepeat(this, 4109, 1000L, 60);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadStepInterval() throws DataException {
        stepStartTime = System.currentTimeMillis();
        if (currentInstance != null && currentStep + 1 < totalSteps) {
            stepInterval = currentInstance.getArray("steps").getObject(currentStep + 1).getInt("stepInterval");
        }
    }

    public final void showDivorceRequest(DataObject data) {
        try {
            Widget divorcePanel = ParkerGame.find("divo");
            if (divorcePanel != null) {
                divorcePanel.close();
                cancelDivorceTimer();
            }
            if (ParkerGame.find("doed") == null) {
                String name = data.getString("targetName");
                Widget dialog = ParkerGame.openScene("doed", new ViewNode());
                String hint = Strings.get("STR_HINT");
                ((TextLabel) dialog.getChild("title")).setText(hint);
                String message = String.format(Strings.get("STR_XY_DIVORCE_ALTER10"), name, "60");
                ((ReflowText) dialog.getChild("mess")).setText(message);
                FlowContainer buttons = (FlowContainer) dialog.getChild("meli");
                buttons.removeAll();
                String[] names = Strings.get("STR_XY_DIVORCE_ALTER14").split(";");
                String[] labels = {names[0], names[1]};
                String[] commands = {"okdivorce", "cancel"};
                for (int i = 0; i < labels.length; i++) {
                    ContainerCell cell = (ContainerCell) buttons.addCell();
                    cell.setLabel(labels[i]);
                    cell.setCommand(commands[i]);
                }
                ParkerGame.show((Scene) dialog);
                startDivorceTimer(false);
                ViewNode node = dialog.getNode();
                if (node != null && name != null) {
                    partnerName = name;
                    node.put("targetName", name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadSpawnInterval() throws DataException {
        stepStartTime = System.currentTimeMillis();
        if (currentInstance != null && currentStep + 1 < totalSteps) {
            stepInterval = currentInstance.getArray("steps").getObject(currentStep + 1).getInt("spawnInterval");
        }
    }

    public final void onDivorceRefused(DataObject data) {
        timeoutPending = true;
        cancelDivorceTimer();
        Widget divorcePanel = ParkerGame.find("divo");
        if (divorcePanel != null) {
            PaddedWidget agreeButton = (PaddedWidget) divorcePanel.getChild("hpbt");
            if (agreeButton != null) {
                agreeButton.setEnabled(true);
            }
            PaddedWidget forceButton = (PaddedWidget) divorcePanel.getChild("qzbt");
            if (forceButton != null) {
                forceButton.setEnabled(true);
            }
            GameUtils.setChildText(divorcePanel, "time", "");
        }
        String info12 = Strings.get("STR_XY_DIVORCE_ALTER12");
        Strings.show(String.format(info12, data.getString("targetName")));
    }

    public final void onDivorced(DataObject data) {
        String name = data.getString("targetName");
        if (name != null) {
            Strings.show(String.format(Strings.get("STR_XY_DIVORCE_ALTER8"), name), -1);
        }
        setSpouseRecord(null);
    }

    public final void requestActivityCounts() {
        String[] groups = {"InstanceGroup-010000", "InstanceGroup-7100", "InstanceGroup-040000", "InstanceGroup-050000"};
        try {
            requestType = 3;
            ConnectionManager.getInstance().send(
                    InstanceRequest.queryCounts(RiskSceneController.getInstance().getPlayerId(), groups));
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    public final void onAncientTombInstance(DataObject data) {
        if (data != null) {
            selectedInstanceId = null;
            String id = data.getString("instanceId");
            if (!GameUtils.isEmpty(id)) {
                selectedInstanceId = id;
            }
            requestActionValue();
        }
    }

    public final void updateAncientTomb(DataObject data) {
        Widget panel = ParkerGame.find("xqgm");
        try {
            if (panel == null) {
                startCountdown(data.getInt("leftTime"));
            } else if (data != null) {
                String levelTitle = Strings.get("STR_FLOOR");
                actionValue = data.getInt("actionValue");
                Widget add = panel.getChild("add");
                if (add != null) {
                    add.setVisible(actionValue == 0);
                }
                GameUtils.setChildText(panel, "value", Integer.toString(actionValue));
                countdown = data.getInt("leftTime");
                if (countdown >= 0) {
                    GameUtils.setChildText(panel, "time", GameUtils.formatDuration(countdown));
                    startCountdown(data.getInt("leftTime"));
                } else {
                    GameUtils.setChildText(panel, "time", "");
                }
                ancientFloor = data.getInt("ancienTomFloor");
                currentLevelButton = (PaddedWidget) panel.getChild("level" + (ancientFloor - 1) % 5);
                Widget arrow = panel.getChild("arrow" + (ancientFloor - 1) % 5);
                if (currentLevelButton != null) {
                    Widget over = currentLevelButton.getChild("over");
                    if (over != null) {
                        over.setVisible(false);
                    }
                    if (arrow != null) {
                        arrow.setVisible(true);
                    }
                    ViewNode node = new ViewNode();
                    node.bindTo(currentLevelButton, true);
                    node.put("title", String.format(levelTitle, Integer.valueOf(ancientFloor)));
                    if (selectedInstanceId != null) {
                        String icon = getInstanceIcon("InstanceGroup-060000", selectedInstanceId);
                        node.put("state", 1);
                        if (icon != null) {
                            node.put("icon", icon);
                        }
                    } else {
                        node.put("state", 2);
                        node.put("icon", "ui_gmwh0".concat(",").concat(Resources.uiPath.concat(IMAGE_PACKS[1])));
                    }
                    Widget animation = currentLevelButton.getChild("anmt");
                    if (animation != null) {
                        animation.setVisible(true);
                    }
                }
                JsonArray floorList = data.getArray("floorList");
                int passedCount = 0;
                int tens = ancientFloor / 10;
                int rest = ancientFloor % 10;
                // first floor of the five-floor page that contains the current floor
                int firstFloor;
                if (rest == 0) {
                    firstFloor = tens * 10 - 5 + 1;
                } else if (rest <= 5) {
                    firstFloor = tens * 10 + 1;
                } else {
                    firstFloor = tens * 10 + 5 + 1;
                }
                if (floorList != null) {
                    passedCount = ancientFloor - firstFloor;
                    for (int i = 0, j = passedCount - 1; i < passedCount; i++, j--) {
                        Widget passedArrow = panel.getChild("arrow" + i);
                        if (passedArrow != null) {
                            passedArrow.setVisible(true);
                        }
                        Widget levelButton = panel.getChild("level" + i);
                        if (levelButton != null) {
                            DataObject floor = floorList.getObject(j);
                            if (floor != null) {
                                String id = floor.getString("instanceId");
                                if (id != null) {
                                    ViewNode node = new ViewNode();
                                    node.bindTo(levelButton, true);
                                    node.put("title", String.format(levelTitle, Integer.valueOf(floor.getInt("floor"))));
                                    node.put("state", 0);
                                    String icon = getInstanceIcon("InstanceGroup-060000", id);
                                    if (icon != null) {
                                        node.put("icon", icon);
                                    }
                                }
                            }
                        }
                    }
                }
                String lockedIcon = "ui_gmmb0".concat(",").concat(Resources.uiPath.concat(IMAGE_PACKS[1]));
                for (int i = passedCount + 1; i < 5; i++) {
                    PaddedWidget levelButton = (PaddedWidget) panel.getChild("level" + i);
                    if (levelButton != null) {
                        ViewNode node = new ViewNode();
                        node.bindTo(levelButton, true);
                        node.put("icon", lockedIcon);
                        GameUtils.setChildText(levelButton, "title", String.format(levelTitle, Integer.valueOf(firstFloor + i)));
                        Widget over = levelButton.getChild("over");
                        if (over != null) {
                            over.setVisible(false);
                        }
                        levelButton.setEnabled(false);
                    }
                }
                DataObject guide = GearManager.getInstance().getRewardCatalog().get("guideTemplate-5");
                if (guide != null) {
                    JsonArray rewards = guide.getArray("data");
                    if (rewards != null && rewards.length() > 0) {
                        for (int i = 0; i < 5; i++) {
                            String itemTemplateId = rewards.getString(i);
                            if (itemTemplateId != null) {
                                String icon = GearManager.getInstance().getIcon(
                                        GearManager.getInstance().getItemCatalog().get(itemTemplateId));
                                if (icon != null) {
                                    ViewNode node = new ViewNode();
                                    node.put("icon", icon.concat(",").concat("icon/item.tdpk"));
                                    node.put("itemTpl", itemTemplateId);
                                    node.bindTo(panel.getChild("reward" + i), true);
                                }
                            }
                        }
                    }
                }
            }
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    public final void enableEvilDoor() {
        evilDoorActive = true;
    }

    public final void showBuyActionValue(DataObject data) {
        if (data != null) {
            try {
                if (data.getInt("count") >= 20) {
                    Strings.show(Strings.get("STR_GUMU_BUY3"));
                } else {
                    buyPrice = data.getObject("price").getInt("value");
                    Strings.showDialog(Strings.get("STR_NOTICE"),
                            String.format(Strings.get("STR_GUMU_BUY0"), Integer.valueOf(buyPrice)),
                            new String[]{Strings.get("STR_BUY"), Strings.get("STR_CANCEL")},
                            new String[]{"okbuy", "cancel"});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void closeEvilDoor() {
        Widget alert = ParkerGame.find("alert");
        if (alert != null) {
            alert.close();
        }
        Widget csbt = RiskSceneController.getInstance().getMainView().getChild("csbt");
        if (csbt != null) {
            csbt.setVisible(false);
        }
        Widget hdbt = RiskSceneController.getInstance().getMainView().getChild("hdbt");
        if (hdbt != null) {
            hdbt.setVisible(false);
        }
        evilDoorActive = false;
    }

    public final void onRandomInstance(DataObject data) {
        try {
            if ("InstanceGroup-060000".equals(data.getString("groupId"))) {
                this.selectedInstanceId = data.getString("instanceId");
                if (this.selectedInstanceId != null) {
                    String id = this.selectedInstanceId;
                    Widget selectPanel = ParkerGame.find("gmsz");
                    if (selectPanel != null) {
                        TextWidget animation = (TextWidget) selectPanel.getChild("anmt");
                        if (animation != null) {
                            animation.setVisible(true);
                            AnimationModel model = animation.getAnimation();
                            int action = Integer.parseInt(id.substring(id.length() - 1));
                            if (model != null) {
                                model.setAction(action, 1);
                            }
                            if (!Scheduler.instance.hasJob(this, 4112)) {
                                Scheduler.instance.scheduleWithRepeat(this, 4112, 1000L, 1);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showTeamInstancePanel() {
        try {
            boolean allDay = true;
            ViewNode viewNode = new ViewNode();
            Layer layer = ParkerGame.createLayer("hdjy", viewNode);
            int level = PlayerUnit.mainPlayer.getLevel();
            String trigger1 = "";
            String trigger2 = "";
            DataObject guide = GearManager.getInstance().getGuideCatalog().get("guideTemplate-1");
            boolean open;
            boolean firstAllDay;
            if (guide != null) {
                trigger1 = guide.getString("triggerTime");
                if (Strings.get("STR_INSTANCE_ALL_DAY").equals(trigger1)) {
                    open = true;
                    firstAllDay = true;
                } else {
                    int start = parseTimeToMinutes(trigger1);
                    int end = parseTimeToMinutes(trigger1.substring(6, 11));
                    int minutes = parseTimeToMinutes(GameUtils.formatClock(RiskSceneController.getInstance().currentTime()));
                    open = minutes > start && minutes < end;
                    firstAllDay = false;
                }
            } else {
                open = false;
                firstAllDay = false;
            }
            DataObject secondGuide = GearManager.getInstance().getGuideCatalog().get("guideTemplate-64");
            if (secondGuide != null) {
                trigger2 = secondGuide.getString("triggerTime");
                if (Strings.get("STR_INSTANCE_ALL_DAY").equals(trigger2)) {
                    open = true;
                } else {
                    int start = parseTimeToMinutes(trigger2);
                    int end = parseTimeToMinutes(trigger2.substring(6, 11));
                    int minutes = parseTimeToMinutes(GameUtils.formatClock(RiskSceneController.getInstance().currentTime()));
                    if (minutes > start && minutes < end) {
                        open = true;
                    }
                    allDay = firstAllDay;
                }
            } else {
                allDay = firstAllDay;
            }
            if (allDay) {
                viewNode.put("triggerTime", Strings.get("STR_INSTANCE_ALL_DAY"));
            } else if (trigger1 != null && trigger2 != null) {
                viewNode.put("triggerTime", trigger1 + "," + trigger2);
            }
            if (!open) {
                GameUtils.setChildColor(layer, "triggerTime", 16711680);
            }
            requestType = 2;
            String[] groups = {"InstanceGroup-7100"};
            Packet packet = InstanceRequest.queryCounts(RiskSceneController.getInstance().getPlayerId(), groups);
            ConnectionManager.getInstance().send(packet);
            DataObject group = GearManager.getInstance().getInstanceCatalog().get("InstanceGroup-7100");
            if (group != null) {
                group.getInt("maxTimes");
                JsonArray instances = group.getArray("instances");
                if (instances != null) {
                    int length = instances.length();
                    int unlocked = 0;
                    for (int i = 0; i < length; i++) {
                        DataObject instance = instances.getObject(i);
                        if (instance != null) {
                            if (level < instance.getInt("minLevel")) {
                                break;
                            }
                            unlocked++;
                        }
                    }
                    if (unlocked > 0) {
                        for (int i = 0; i <= unlocked * 2 && i < length * 2 - 1; i++) {
                            layer.getChild("path" + i).setVisible(true);
                        }
                        if (unlocked < length) {
                            layer.getChild("lock" + unlocked).setVisible(true);
                        }
                        for (int i = 0; i < unlocked; i++) {
                            DataObject instance = instances.getObject(i);
                            if (instance != null) {
                                ViewNode node = new ViewNode();
                                PaddedWidget entry = (PaddedWidget) layer.getChild("entbt" + i);
                                entry.setVisible(true);
                                entry.setEnabled(open);
                                entry.setNode(node);
                                node.put("instanceId", instance.getString("instanceId"));
                            }
                        }
                    }
                    DataObject rewardGuide = GearManager.getInstance().getRewardCatalog().get("guideTemplate-1");
                    if (rewardGuide != null) {
                        JsonArray rewards = rewardGuide.getArray("data");
                        if (rewards != null) {
                            int size = rewards.length();
                            for (int i = 0; i < size && i < 6; i++) {
                                String itemTemplateId = rewards.getString(i);
                                if (itemTemplateId != null) {
                                    ViewNode node = new ViewNode();
                                    layer.getChild("icon" + i).setVisible(true);
                                    Widget icbt = layer.getChild("icbt" + i);
                                    icbt.setVisible(true);
                                    icbt.setNode(node);
                                    node.put("itemTpl", itemTemplateId);
                                    String icon = GearManager.getInstance().getIcon(
                                            GearManager.getInstance().getItemCatalog().get(itemTemplateId));
                                    if (icon != null) {
                                        viewNode.put("icon" + i, icon + ",icon/item.tdpk");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            ParkerGame.show(layer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onActionValueBought(DataObject data) {
        actionValue = data.getInt("actionValue");
        Widget panel = ParkerGame.find("xqgm");
        if (panel != null) {
            GameUtils.setChildText(panel, "value", Integer.toString(actionValue));
        }
        int changeValue = data.getInt("changeValue");
        if (changeValue > 0) {
            Strings.show(String.format(Strings.get("STR_GUMU_BUY4"), Integer.valueOf(changeValue)));
        }
    }

    public final void resetEvilDoor() {
        MapScene.teamActive = false;
        evilDoorActive = false;
    }

    public final void propose() {
        if (spouseRecord != null) {
            Strings.show(Strings.get("STR_XY_PROPOSE_ALTER1"));
        } else {
            TeamEntity team = TaskManager.getInstance().getTeam();
            if (team == null) {
                showProposeDialog(Strings.get("STR_XY_TEAM_BUTTON0"),
                        Strings.get("STR_XY_TEAM_ALTERT0").concat(Strings.get("STR_XY_PROPOSE")), "propose(0)");
            } else {
                boolean ready = isSelfReady();
                int memberCount = team.getMemberCount();
                if (!ready && memberCount != 1) {
                    Strings.show(Strings.get("STR_XY_TEAM_ALTERT5"));
                } else if (memberCount < 2) {
                    showProposeDialog(Strings.get("STR_XY_TEAM_BUTTON0"),
                            Strings.get("STR_XY_TEAM_ALTERT1").concat(Strings.get("STR_XY_PROPOSE")), "propose(1)");
                } else if (memberCount > 2) {
                    showProposeDialog(Strings.get("STR_XY_TEAM_BUTTON1"),
                            Strings.get("STR_XY_TEAM_ALTERT2").concat(Strings.get("STR_XY_PROPOSE")), "propose(2)");
                } else {
                    PlayerUnit partner = getPartnerMember();
                    if (partner != null) {
                        String name = partner.getName();
                        if (PlayerUnit.mainPlayer.getGender().equals(partner.getGender())) {
                            showProposeDialog(Strings.get("STR_XY_TEAM_BUTTON1"), Strings.get("STR_XY_PROPOSE_ALTER0"),
                                    "propose(3)");
                        } else {
                            PlayerUnit other = getPartnerMember();
                            if ((other != null ? (GameEntity) other.getEntity("marriage") : null) != null) {
                                String info = Strings.get("STR_XY_PROPOSE_ALTER1");
                                if (name != null) {
                                    Strings.show(name.concat(info));
                                }
                            } else {
                                String id = partner.getId();
                                if (id != null) {
                                    int feeling = FriendManager.getInstance().getFeeling(id);
                                    partnerName = name;
                                    partnerId = id;
                                    partnerWorth = feeling;
                                    if (feeling < 100000) {
                                        showProposeDialog(Strings.get("STR_XY_TEAM_BUTTON2"),
                                                String.format(Strings.get("STR_XY_PROPOSE_ALTER3"), name), "propose(4)");
                                        return;
                                    }
                                }
                                if (PlayerUnit.mainPlayer.getMapId() == partner.getMapId() && MapScene.instance.isNearby(id)) {
                                    changeToken = false;
                                    RiskSceneController.getInstance().openShelf("shelfTemplate-316");
                                } else {
                                    Strings.show(Strings.get("STR_XY_PROPOSE_ALTER2"));
                                }
                            }
                        }
                    } else {
                        AppLog.error("getAnotherTeamate == null");
                    }
                }
            }
        }
    }

    public final void openDivorcePanel() {
        if (spouseRecord == null) {
            Strings.show(Strings.get("STR_XY_DIVORCE_ALTER0"));
        } else {
            Widget divorceDialog = ParkerGame.find("doed");
            if (divorceDialog != null) {
                divorceDialog.close();
                cancelDivorceTimer();
            }
            if (ParkerGame.find("divo") == null) {
                ParkerGame.openLayer("divo", null);
            }
        }
    }

    public final String getSpouseId() {
        if (spouseRecord != null) {
            String gender = PlayerUnit.mainPlayer.getGender();
            try {
                return "male".equals(gender) ? spouseRecord.getString("wifeId") : spouseRecord.getString("husbandId");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public final void startDivorceWait() {
        Widget divorcePanel = ParkerGame.find("divo");
        if (divorcePanel != null) {
            PaddedWidget agreeButton = (PaddedWidget) divorcePanel.getChild("hpbt");
            if (agreeButton != null) {
                agreeButton.setEnabled(false);
            }
            PaddedWidget forceButton = (PaddedWidget) divorcePanel.getChild("qzbt");
            if (forceButton != null) {
                forceButton.setEnabled(false);
            }
            startDivorceTimer(true);
        }
    }

    public final void showDivorceNotice() {
        Strings.show(String.format(Strings.get("STR_XY_DIVORCE_ALTER11"), partnerName));
    }

    public final void onDivorceCompleted() {
        Strings.show(Strings.get("STR_XY_DIVORCE_ALTER6"));
        setSpouseRecord(null);
    }
}
