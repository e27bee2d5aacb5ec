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
import com.game.message.BaseRequest;
import com.game.message.NpcRequest;
import com.game.core.message.PlayerRequest;
import com.game.message.ShopRequest;
import com.game.quest.Quest;
import com.game.util.GameUtils;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.data.TemplateCatalog;
import com.cyvetra.engine.task.TaskWorker;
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

/**
 * The shared object is reached through getInstance, and the engine enters it through the
 * overriding invoke and execute methods. Screens are not held in fields but looked up by scene
 * name on every call, so a closed panel shows up as null and the handler for it declines the
 * command.
 */
public final class MarriageManager implements PacketHandler, ActivityListener, Invoker, Task {

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static MarriageManager instance;
    /**
     * Seconds until the next trial step, shown in the xgjs next field. loadStepInterval or
     * loadSpawnInterval reads it from the record of step currentStep + 1.
     */
    public static int stepInterval;
    /**
     * Zero-based index of the trial step. The slxg command resets it to 0 for a new run, and the
     * panels show it one-based as currentStep + 1 / totalSteps.
     */
    public static int currentStep;
    /**
     * Decides whether fbjs shows the drjs label or the yys0 and yys1 pair. When set,
     * updateInstanceInfo and updateInstanceCountdown also write yys1. resetYys clears it.
     */
    public static boolean yysActive;
    /**
     * Group of the instance being entered or played. It is set before the entry request
     * (enterAncientTomb, handleJoinAction, the 040000 guide path), so onInstanceChanged can pick
     * the panel for that group once setInstance reports the entry.
     */
    public static String instanceGroupId;
    /**
     * Together with inInstance it decides whether refreshInstancePanels closes the instance panels
     * or asks again for the record. Outside an instance, onInstanceChanged restarts the AutoPlayer
     * while it is set.
     */
    public static boolean groupFinished;
    public static boolean inInstance;
    /**
     * Set when entering a team instance has to create a team first. enterPendingInstance consumes
     * it when the team exists and sends the stored instanceId and instanceGroupId.
     */
    public static boolean pendingEnter;
    /**
     * Seconds value used by the countdowns. syncInstanceStartTime places startTime at (timeLimit -
     * elapsed) seconds ago. djs then shows elapsed minus the seconds since startTime.
     */
    public static int elapsed;
    public static int counter;
    /**
     * Used in three ways: refreshInstanceInfo sets it to timeLimit - elapsed,
     * updateInstanceProgress overwrites it with the seconds since startTime, and
     * updateInstanceCountdown adds the seconds since start to it unless timeExpired is set.
     */
    public static long remainingTime;
    /**
     * Clock reference in milliseconds of RiskSceneController.currentTime, from which the instance
     * countdowns measure the seconds passed.
     */
    public static long startTime;
    /**
     * System.currentTimeMillis value taken when a step interval is loaded. updateInstanceProgress
     * subtracts it to get the seconds into the current step.
     */
    public static long stepStartTime;
    /**
     * When set, updateInstanceProgress skips its redraw and updateInstanceCountdown shows
     * remainingTime without adding the time passed.
     */
    public static boolean timeExpired;
    public static String instanceName = "";
    /**
     * Sent with requestInstanceRecord by refreshInstancePanels while inside an instance or after a
     * finished group.
     */
    public static String pendingRequest = "";
    public static String instanceId = "";
    /**
     * Feeling added by each of the six feeling items, aligned by index with feelingItemTemplates
     * and feelingItemPrices. The item command previews feeling plus this value, and index 5 caps
     * the preview at 100000.
     */
    public static final int[] feelingThresholds = {150, 1200, 1500, 5000, 15000, 100000};
    /**
     * Price shown for each feeling item. Indexes 0 and 1 are labelled with STR_GOLD and the rest
     * with STR_SUPERMONEY.
     */
    public static final int[] feelingItemPrices = {5, 100, 100, 1000, 4000, 30000};
    /**
     * Price of each propose token. Index 0 is compared with getMoney after multiplying by 10000
     * (300 * 10000 = 3000000); indexes 1 and 2 are compared with getSuperMoney as they are.
     */
    public static final int[] buyPrices = {300, 3000, 10000};
    /**
     * The six feeling item templates. The index doubles as the suffix of the mggu widgets item0 to
     * item5.
     */
    public static final String[] feelingItemTemplates = {"itemTemplate-43016", "itemTemplate-43018",
            "itemTemplate-43019", "itemTemplate-43020", "itemTemplate-43021", "itemTemplate-43022"};
    /**
     * The three propose tokens, in order. checkChangeLimit asks for confirmation before changing
     * to a token at a lower index than the one held, and updateMarryButton shows index 2 as the
     * unmarried icon.
     */
    public static final String[] proposeItemTemplates = {"itemTemplate-43039", "itemTemplate-43040",
            "itemTemplate-43041"};
    /**
     * Record of the current trial instance, found by refreshInstanceInfo. Its steps array feeds
     * loadStepInterval and loadSpawnInterval, and onInstanceChanged resets it to null on every
     * entry.
     */
    private DataObject currentInstance;
    private int totalSteps;
    /**
     * Set by the fbtc command when leaving a group 060000 instance, so resumeAncientTombFlow
     * reopens the tomb panel once. openAncientTomb clears it.
     */
    private boolean resumeAncientTomb;
    /**
     * Set just before an instance count request (1 instance list, 2 team instance panel, 3
     * activity guide). applyGroupData reads it to decide what the reply draws.
     */
    private int requestType;
    /**
     * Node of the guide row picked with slguid. joinSelectedActivity and goToInstanceEntry read
     * its type, actType, triggerTime and instanceGroupId.
     */
    private ViewNode guideArgs;
    /**
     * setCsbtVisible acts only while this is set. enterEvilDoor and enableEvilDoor set it;
     * closeEvilDoor and resetEvilDoor clear it.
     */
    private boolean evilDoorActive;
    /**
     * Last evil door entry (avatarId, instance, type, group), kept on one reused node so the csbt
     * and csljqw commands can send the entry again.
     */
    private ViewNode evilDoorArgs;
    /**
     * Name written into the green span of the actType 2 hint texts. An empty value makes the
     * in-window guide path show STR_INSTANCE_NO_YJ instead.
     */
    private String targetName;
    /**
     * Target ids for heaven box type 2. goToHeavenBox picks one at random.
     */
    private ArrayList traceIds;
    /**
     * Kind of heaven box hint last opened: 2 from the selhd type 2 path, 10 from
     * showHeavenBoxInfo. goToHeavenBox branches on it.
     */
    private int heavenBoxType;
    /**
     * Way groups for heaven box type 10, stored by showWayGroupButton only when the button is
     * shown.
     */
    private JsonArray wayGroups;
    /**
     * Start of the 60-second trial invite window counted down by job 4108.
     */
    private long inviteTime;
    /**
     * The local player's trial confirm state from onTrialConfirm. sendTrialConfirm sends only
     * while it is 0, and job 4108 updates mtcu for 0 and mtro for 1.
     */
    private int trialState;
    /**
     * Start of the 60-second propose wait counted by job 4109, on both the proposing and the
     * receiving side.
     */
    private long feelingStartTime;
    /**
     * Start of the divorce wait counted by job 4110 (70 seconds on divo, 60 on doed).
     */
    private long divorceStartTime;
    /**
     * The teammate captured by propose() or the hpfs command: name, id and feeling. The wait texts
     * and the propose(4) feeling panel use them.
     */
    private String partnerName;
    private String partnerId;
    private int partnerWorth;
    /**
     * The marriage record. setSpouseRecord keeps it only when it has wifeId, and every married
     * check in this class tests it for null.
     */
    private DataObject spouseRecord;
    /**
     * Propose shop data from setProposeData. Its data array holds one entry per token index, read
     * through getDataField.
     */
    private DataObject dataRecord;
    /**
     * Decides whether setProposeData opens the token change panel (true, set by the change
     * command) or the propose panel (false, set by propose()).
     */
    private boolean changeToken;
    /**
     * Token index carried from the buy or change command to the okbuy or okchange confirmation.
     */
    private int selectedIndex;
    /**
     * When set, the next onDivorceTimeout call skips its timed-out toast and clears the flag.
     */
    private boolean timeoutPending;
    /**
     * Seconds left on the tomb timer, decremented by job 4111 and wrapped to 3600 at zero.
     */
    private int countdown;
    /**
     * Current tomb floor from updateAncientTomb. enterAncientTomb sends it, and it decides which
     * of the five level slots is current.
     */
    private int ancientFloor;
    /**
     * Tomb action value. Entering a floor and giving up need it above zero, and at zero the add
     * button is shown.
     */
    private int actionValue;
    /**
     * Tomb instance chosen by the server or by the random roll. Null means the current floor
     * button is in roll state 2.
     */
    private String selectedInstanceId;
    /**
     * The level button of the current floor. refreshLevelButton reruns its script, and
     * onRemoved(4112) puts the rolled icon on it.
     */
    private PaddedWidget currentLevelButton;
    /**
     * Price of one action value purchase, stored by showBuyActionValue and compared with super
     * money at okbuy.
     */
    private int buyPrice;
    private boolean buyEnabled;
    private final int stateIdle;
    private final int stateWaiting;
    private final int stateDone;
    /**
     * SortEntry list of the first group's instances, rebuilt and sorted by applyGroupData for the
     * cgmui panel.
     */
    Vector sortedInstances;
    private final int maxRounds;
    private final int zero;
    private final int one;
    private final int two;
    private final int unitOne;
    private final int unitZero;
    private final int unitTwo;

    /**
     * Only fixes the final int fields; sortedInstances starts empty and is refilled on each
     * instance list reply.
     */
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
        // Asks for the tomb action value with an empty JSON body. onAncientTombInstance sends this
        // once it has stored the floor's instance id.
        Packet packet = InstanceRequest.buildRequest(RiskSceneController.getInstance().getPlayerId(), "getActionValue", "{}");
        ConnectionManager.getInstance().sendPacket(packet);
    }

    public static void showClickHint() {
        // Opens the gmzy hint and labels its guide0 widget; while gmzy is open, invoke turns
        // gmzybt into openAncientTomb. Nothing is labelled if the screen fails to open.
        Widget scene = ParkerGame.showScreen("gmzy", null);
        if (scene != null) {
            CooldownArc.setLabelText(scene.findByName("guide0"), Strings.get("STR_CLICK_TO_OPEN"));
        }
    }

    private void refreshInstanceInfo() throws DataException {
        // Builds the xgjs toolbar: the layer is loaded with a fresh node, the name, curb and next
        // values are set on that node, and only then is the layer released.
        ViewNode toolbarNode = new ViewNode();
        Layer layer = ParkerGame.loadScreen("xgjs", toolbarNode);
        layer.setVisible(true);
        // The group record must exist, since getArray is called straight on the lookup result.
        JsonArray instances = GearManager.getInstance().getVehicleGradeTable().getRecord(instanceGroupId).getArray("instances");
        int length = instances.size();
        for (int i = 0; i < length; i++) {
            // Stops at the first matching instanceId. With no match, currentInstance, instanceName
            // and totalSteps keep their old values (currentInstance is null after
            // onInstanceChanged), and the toolbar shows those.
            if (instances.getObject(i).getString("instanceId").equals(instanceId)) {
                currentInstance = instances.getObject(i);
                instanceName = currentInstance.getString("instanceName");
                totalSteps = currentInstance.getArray("steps").size();
                // What is left of the limit: timeLimit 600 with elapsed 120 gives 480 seconds.
                remainingTime = currentInstance.getInt("timeLimit") - elapsed;
                break;
            }
        }
        toolbarNode.setValue("name", instanceName);
        // One-based display: currentStep 2 of 5 steps reads 3/5.
        toolbarNode.setValue("curb", (currentStep + 1) + "/" + totalSteps);
        // On the last step (4 + 1 == 5) next shows the STR_YQCEC text instead of the stepInterval
        // number.
        toolbarNode.setValue("next", currentStep + 1 == totalSteps ? Strings.get("STR_YQCEC") : Integer.valueOf(stepInterval));
        ParkerGame.releaseScreen(layer);
    }

    private static void requestBossStatus() {
        // Sent with an empty id and body. It serves the boss guide row (type 5, actType 3) and the
        // type 3 activity button.
        Packet packet = InstanceRequest.buildRequest("", "bossStatus", "{}");
        ConnectionManager.getInstance().sendPacket(packet);
    }

    private static String getTriggerTime() {
        // Returns the triggerTime of guideTemplate-59, or an empty string when the record is
        // missing or reading it throws. The type 6 button toasts only a non-empty result.
        String time = "";
        try {
            DataObject guideTemplate = GearManager.getInstance().getHornTable().getRecord("guideTemplate-59");
            if (guideTemplate != null) {
                time = guideTemplate.getString("triggerTime");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    private void showHeavenBoxInfo() {
        // Toggles the hdts hint: calling again while it is open closes it and changes nothing
        // else.
        Widget hdts = ParkerGame.findScene("hdts");
        if (hdts != null) {
            hdts.removeFromParent();
        } else {
            // heavenBoxType is set before the hint opens, so its cjhd and hdcs commands take the
            // way-group branch of goToHeavenBox.
            heavenBoxType = 10;
            Scene scene = ParkerGame.loadGroup("hdts", null);
            if (scene != null) {
                ReflowText info = (ReflowText) scene.findByName("info");
                StringBuffer sb = new StringBuffer();
                if (info != null) {
                    info.setText(sb.append(Strings.get("STR_HEAVEN_BOX_INFO")).toString());
                }
            }
            // The group is released whether or not it loaded; the text is STR_HEAVEN_BOX_INFO
            // alone.
            ParkerGame.releaseGroup(scene);
        }
    }

    private static boolean isSelfReady() {
        // Finds the local player's own team entry by GId and returns that entry's isRoleLeader
        // flag. No team, no member list or no match gives false, and callers then refuse unless
        // the team has exactly one member.
        String name = RiskSceneController.getInstance().getPlayerId();
        TeamEntity teamInfo = TaskManager.getInstance().getTeam();
        if (teamInfo != null) {
            ArrayList members = teamInfo.getMembers();
            if (members != null) {
                int count = members.size();
                for (int i = 0; i < count; i++) {
                    PlayerUnit teamMember = (PlayerUnit) members.get(i);
                    if (teamMember != null && name.equals(teamMember.getGId())) {
                        return teamMember.isRoleLeader();
                    }
                }
            }
        }
        return false;
    }

    private static String getUnreadyMemberName() {
        // Returns the name of the first member whose isRoleLeader is false, or null when there is
        // none. onTrialConfirm puts it in front of the not-confirmed toast.
        TeamEntity teamInfo = TaskManager.getInstance().getTeam();
        if (teamInfo != null) {
            ArrayList members = teamInfo.getMembers();
            if (members != null) {
                int count = members.size();
                for (int i = 0; i < count; i++) {
                    PlayerUnit teamMember = (PlayerUnit) members.get(i);
                    if (teamMember != null && !teamMember.isRoleLeader()) {
                        return teamMember.getName();
                    }
                }
            }
        }
        return null;
    }

    private static PlayerUnit getPartnerMember() {
        // Returns the first member whose GId differs from the local player's. In a two-member team
        // that is the other player; with no team or nobody else it is null. Callers check
        // memberCount == 2 before relying on it.
        String name = RiskSceneController.getInstance().getPlayerId();
        TeamEntity teamInfo = TaskManager.getInstance().getTeam();
        if (teamInfo != null) {
            ArrayList members = teamInfo.getMembers();
            if (members != null) {
                int count = members.size();
                for (int i = 0; i < count; i++) {
                    PlayerUnit teamMember = (PlayerUnit) members.get(i);
                    if (teamMember != null && !name.equals(teamMember.getGId())) {
                        return teamMember;
                    }
                }
            }
        }
        return null;
    }

    private static void sendRefuseDivorce() {
        // Refuses an incoming divorce request. Used by the doed cancel button and when that dialog
        // times out.
        Packet packet = BaseRequest.buildRequest(RiskSceneController.getInstance().getPlayerId(), "refuseDivorce", "{}");
        ConnectionManager.getInstance().sendPacket(packet);
    }

    private void cancelProposeTimer() {
        // Stops the 60-second propose wait (job 4109) if it is scheduled; hasJob is checked first
        // so removeJob is called only for an existing job.
        if (TaskWorker.instance.hasJob(this, 4109)) {
            TaskWorker.instance.removeJob(this, 4109);
        }
    }

    private String getSpouseName() {
        // Reads the spouse's name from the other side of the record: a player whose gender is male
        // reads wifeName, any other gender reads husbandName. Null without a record or when the
        // read throws.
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
        // Ends a divorce wait on whichever side shows it. On the initiator's divo panel it
        // re-enables the agree (hpbt) and force (qzbt) buttons and clears the time label. On the
        // receiver's doed dialog it closes the dialog and sends refuseDivorce, so an unanswered
        // request counts as refused. execute calls this when job 4110 runs out, and onRemoved
        // calls it when that job ends.
        Widget divorcePanel = ParkerGame.findScene("divo");
        if (divorcePanel != null) {
            PaddedWidget agreeButton = (PaddedWidget) divorcePanel.findByName("hpbt");
            if (agreeButton != null) {
                agreeButton.setEnabled(true);
            }
            PaddedWidget forceButton = (PaddedWidget) divorcePanel.findByName("qzbt");
            if (forceButton != null) {
                forceButton.setEnabled(true);
            }
            GameUtils.setLabelText(divorcePanel, "time", "");
            // timeoutPending silences the timed-out toast for one call and is then cleared. It is
            // set when startDivorceTimer replaces a running job, when the receiver agrees, and
            // when the server reports a refusal.
            if (!timeoutPending) {
                Strings.showToast(Strings.get("STR_XY_PROPOSE_INFO7"));
            }
            timeoutPending = false;
        } else {
            Widget divorceDialog = ParkerGame.findScene("doed");
            if (divorceDialog != null) {
                divorceDialog.removeFromParent();
                sendRefuseDivorce();
            } else {
                if (!timeoutPending) {
                    Strings.showToast(Strings.get("STR_XY_PROPOSE_INFO7"));
                }
                timeoutPending = false;
            }
        }
    }

    private void cancelDivorceTimer() {
        // Cancels job 4110 if present. Used when the receiver answers, when the server refuses,
        // and when a new divorce panel replaces the other one.
        if (TaskWorker.instance.hasJob(this, 4110)) {
            TaskWorker.instance.removeJob(this, 4110);
        }
    }

    private void openAncientTomb() {
        // Cleared first, so the reopen after leaving a tomb instance happens at most once.
        resumeAncientTomb = false;
        // Toggles the xqgm tomb panel: if it is open it is closed and nothing is requested.
        Widget w = ParkerGame.findScene("xqgm");
        if (w != null) {
            w.removeFromParent();
        } else {
            Widget panel = ParkerGame.showScreen("xqgm", null);
            if (panel != null) {
                Widget add = panel.findByName("add");
                if (add != null) {
                    // The add button stays hidden until updateAncientTomb shows it for an action
                    // value of 0.
                    add.setVisible(false);
                }
            }
            // The panel is filled later from the server's replies, starting with this tomb
            // instance request.
            requestAncientTomb();
        }
    }

    private void requestAncientTomb() {
        try {
            // Drops the earlier floor choice, so level buttons show roll state 2 until
            // onAncientTombInstance stores the new id.
            selectedInstanceId = null;
            String player = RiskSceneController.getInstance().getPlayerId();
            DataObject data = new DataObject();
            data.put("avatar", player);
            // The tomb is asked for in group InstanceGroup-060000 with type qinAncientTomb, with
            // the player as both avatar and owner.
            data.put("group", "InstanceGroup-060000");
            data.put("owner", player);
            data.put("type", "qinAncientTomb");
            Packet packet = InstanceRequest.buildRequest("", "getAncientTomInstance", data.toString());
            ConnectionManager.getInstance().sendPacket(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MarriageManager getInstance() {
        // Created lazily on first use; later calls return the same object.
        if (instance == null) {
            instance = new MarriageManager();
        }
        return instance;
    }

    private static String getInstanceIcon(String groupId, String instanceId) {
        // Builds an icon reference for one instance of a group: the instance's icon, a comma, then
        // GameConfig.cacheDirectory joined with gamePageNames[1]. For icon ui_a that is ui_a, a
        // comma and that path.
        String icon = null;
        try {
            TemplateCatalog catalog = GearManager.getInstance().getVehicleGradeTable();
            if (catalog != null) {
                DataObject group = catalog.getRecord(groupId);
                if (group != null) {
                    JsonArray instances = group.getArray("instances");
                    if (instances != null) {
                        int length = instances.size();
                        for (int i = 0; i < length; i++) {
                            String id = instances.getObject(i).getString("instanceId");
                            // A matching instance without an icon does not end the search; the
                            // loop goes on and, with no later match, the method returns null.
                            if (id != null && id.equals(instanceId)) {
                                DataObject instance = instances.getObject(i);
                                if (instance != null) {
                                    icon = instance.getString("icon");
                                    if (icon != null) {
                                        return icon.concat(",").concat(GameConfig.cacheDirectory.concat(gamePageNames[1]));
                                    }
                                }
                            }
                        }
                        return icon;
                    }
                }
            }
        } catch (Exception e) {
            // A read failure is printed and null is returned, since icon is non-null only on the
            // return inside the loop.
            e.printStackTrace();
        }
        return icon;
    }

    public static void updateInstanceInfo(DataObject data) throws DataException {
        // Updates the fbjs record section when that panel is open. The five record widgets are
        // shown only with a record, djs shows elapsed, yys1 shows remainingTime while yysActive,
        // and the record's fields or STR_NONE fill the rest.
        Widget fbjs = ParkerGame.findScene("fbjs");
        if (fbjs != null) {
            ViewNode node = fbjs.getListener();
            // A panel without a listener node gets a new one here, so the values below have a node
            // to go on.
            if (node == null) {
                node = new ViewNode();
                node.addChild(fbjs, true);
            }
            boolean visible = data != null;
            // These five findByName calls expect each widget to exist in fbjs.
            fbjs.findByName("youtx").setVisible(visible);
            fbjs.findByName("nambt").setVisible(visible);
            fbjs.findByName("zaitx").setVisible(visible);
            fbjs.findByName("wjlv").setVisible(visible);
            fbjs.findByName("jcztx").setVisible(visible);
            node.setValue("djs", GameUtils.formatDuration(elapsed));
            if (yysActive) {
                node.setValue("yys1", GameUtils.formatDuration((int) remainingTime));
            }
            if (data != null) {
                int level = data.getInt("level");
                String avatarName = data.getString("avatarName");
                int time = data.getInt("finishedTime");
                node.setInt("wjlv", level);
                node.setValue("nambt", avatarName);
                node.setValue("fbjl", GameUtils.formatDuration(time));
                // Stored so the nambt command in handleInstanceAction can ask for that player's
                // details.
                node.setValue("avatarId", data.getString("avatarId"));
            } else {
                node.setValue("fbjl", Strings.get("STR_NONE"));
            }
        }
    }

    public static void updateActivityButton(DataObject data, boolean visible) {
        // Acts only when data is given and the main view has hdbt0; with visible false it only
        // hides the button.
        if (data != null) {
            Widget button = RiskSceneController.getInstance().getMainView().findByName("hdbt0");
            if (button != null) {
                if (visible) {
                    int type = -1;
                    String text = data.toString();
                    String icon = "";
                    // The type comes from a substring search of the data's text. Any of act-005002
                    // to act-005004 gives type 3, which the selhd command turns into a boss status
                    // request; act-010001 gives type 11, which opens SpecialActivity. Anything
                    // else leaves type -1 and an empty icon, which selhd's switch ignores.
                    if (text.contains("act-005002") || text.contains("act-005003") || text.contains("act-005004")) {
                        type = 3;
                        icon = "icon_hd_04," + GameConfig.cacheDirectory + gamePageNames[1];
                    } else if (text.contains("act-010001")) {
                        type = 11;
                        icon = "icon_hd_09," + GameConfig.cacheDirectory + gamePageNames[1];
                    }
                    button.setVisible(visible);
                    ViewNode node = button.getListener();
                    if (node == null) {
                        node = new ViewNode();
                    }
                    // start 1 makes selhd act on the type instead of toasting the info text that
                    // showActivityPreparing sets up with start 0.
                    node.setInt("start", 1);
                    node.setInt("type", type);
                    node.setValue("icon", icon);
                    node.addChild(button, true);
                } else {
                    button.setVisible(visible);
                }
            }
        }
    }

    public static void showFeelingPanel(String targetName, String targetId, int feeling) {
        // Reuses an open mggu panel or opens one. The target and the current feeling go on its
        // listener node, where the give and item commands read them.
        Widget panel = ParkerGame.findScene("mggu");
        if (panel == null) {
            panel = ParkerGame.showScreen("mggu", new ViewNode());
        }
        if (panel != null) {
            ViewNode node = panel.getListener();
            if (node == null) {
                node = new ViewNode();
                node.addChild(panel, true);
            }
            node.setValue("targetName", targetName);
            node.setValue("targetId", targetId);
            node.setInt("feeling", feeling);
            // One row per feeling item; the loop index matches item0 to item5 and the same index
            // in feelingThresholds.
            int count = feelingItemTemplates.length;
            for (int i = 0; i < count; i++) {
                PaddedWidget item = (PaddedWidget) panel.findByName("item" + i);
                ViewNode child = new ViewNode();
                // The child node is created and attached before the null check; only the values
                // written to it depend on the widget and template being present.
                child.addChild(item, true);
                if (item != null) {
                    DataObject template = GearManager.getInstance().getSkillSpellTable().getRecord(feelingItemTemplates[i]);
                    if (template != null) {
                        String itemName = null;
                        try {
                            itemName = template.getString("name");
                        } catch (DataException e) {
                            e.printStackTrace();
                        }
                        String icon = GearManager.getInstance().resolveIcon(template);
                        if (itemName != null && icon != null) {
                            child.setValue("name", itemName);
                            child.setValue("icon", icon + ",icon/item.tdpk");
                            // The first item reads +150. The last puts the STR_XY_PROPOSE_INFO12
                            // text in front of its threshold, 100000, instead of the plus sign.
                            child.setValue("info", (i != count - 1 ? "+" : Strings.get("STR_XY_PROPOSE_INFO12"))
                                    + feelingThresholds[i]);
                        }
                    }
                    // item0's enter script runs in iteration 0, after item0's own values are bound
                    // and before the other rows are filled.
                    if (i == 0) {
                        item.runEnterScript();
                    }
                }
            }
        }
    }

    private static void showTeamDialog(String buttonLabel, String message, String command) {
        // Shows a two-button alert: the first button sends command (for example team(2)), the
        // second sends cancel. invoke gets the number back as args[0] of the team command while
        // the alert and mtro are open.
        Strings.showDialog("", message, new String[]{buttonLabel, Strings.get("STR_CANCEL")},
                new String[]{command, "cancel"});
    }

    private static void refreshGuideEntries(Vector entries, JsonArray counts) {
        // Fills the guidlt list of hdui with one row per guide entry, in the order given. Rows
        // above the player's level are marked, and progress is written for instance groups (from
        // counts, the server's per-group run counts) and for the class quest.
        Widget panel = ParkerGame.findScene("hdui");
        if (panel != null) {
            FlowContainer guideList = (FlowContainer) panel.findByName("guidlt");
            if (guideList != null) {
                // A missing counts array counts as empty, so every group shows zero runs.
                int countSize = counts != null ? counts.size() : 0;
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
                                    ContainerCell cell = (ContainerCell) guideList.addNode(entity);
                                    entity.setProperty("level", entryLevel);
                                    // Rows above the player's level get level label value 16711680
                                    // and are treated as locked for the quest progress below.
                                    if (entryLevel > level) {
                                        GameUtils.setLabelInt(cell, "level", 16711680);
                                        unlocked = false;
                                    }
                                    String groupId = data.getString("instanceGroupId");
                                    if (!GameUtils.isEmptyString(groupId)) {
                                        TemplateCatalog catalog = GearManager.getInstance().getVehicleGradeTable();
                                        int maxTimes = 0;
                                        int times = 0;
                                        if (catalog != null) {
                                            DataObject group = catalog.getRecord(groupId);
                                            if (group != null) {
                                                maxTimes = group.getInt("maxTimes");
                                            }
                                            for (int k = 0; k < countSize; k++) {
                                                DataObject record = counts.getObject(k);
                                                // Finds this group's run count. The first record
                                                // with a matching instanceGroupId wins, and no match
                                                // leaves times at 0.
                                                if (record != null && groupId.equals(record.getString("instanceGroupId"))) {
                                                    times = record.getInt("count");
                                                    break;
                                                }
                                            }
                                        }
                                        // finished needs a positive limit: maxTimes 3 with times 3
                                        // is finished, and with maxTimes 0 no progress is written
                                        // at all.
                                        if (maxTimes > 0 && times >= maxTimes) {
                                            finished = true;
                                        }
                                        if (maxTimes > 0) {
                                            // One of three runs reads as the STR_WCD text followed
                                            // by 1/3. The process label gets 16711680 when
                                            // finished and 16777215 otherwise.
                                            entity.setProperty("process", (Object) (Strings.get("STR_WCD") + times + "/" + maxTimes));
                                            GameUtils.setLabelInt(cell, "process", finished ? 16711680 : 16777215);
                                        }
                                    } else {
                                        switch (type) {
                                            case 1: {
                                                String actCount = data.getString("actCount");
                                                if (!GameUtils.isEmptyString(actCount)) {
                                                    // actCount must parse as an integer. A parse failure
                                                    // lands in the outer catch and ends the whole loop,
                                                    // leaving later rows unbuilt.
                                                    int required = Integer.parseInt(actCount);
                                                    int done;
                                                    // For an unlocked row, progress is the class quest's
                                                    // completeStep. With no quest, level 25 or more
                                                    // counts as 10 done and a lower level as 0; locked
                                                    // rows count 0. Example: actCount 10, no quest,
                                                    // level 30 gives 10/10, complete.
                                                    if (unlocked) {
                                                        Quest quest = TaskManager.getInstance().getClassQuest();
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
                                                    entity.setProperty("process", (Object) (Strings.get("STR_WCD") + done + "/" + required));
                                                    GameUtils.setLabelInt(cell, "process", complete ? 16711680 : 16777215);
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            // Once the rows exist, and only when there was at least one entry, the
                            // first active row of hdlt runs its enter script.
                            FlowContainer activityList = (FlowContainer) panel.findByName("hdlt");
                            if (activityList != null) {
                                ContainerCell selected = (ContainerCell) activityList.firstActiveChild();
                                if (selected != null) {
                                    selected.runEnterScript();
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
        // Sets the selected state of the risk panel's rbbt button. While in an instance it also
        // relabels gjbt on the first open panel of fbjs, xgjs and jdfb: STR_TZGJ when selected,
        // STR_KSGJ when not.
        Widget risk = ParkerGame.findScene("risk");
        if (risk != null) {
            PaddedWidget rbbt = (PaddedWidget) risk.findByName("rbbt");
            if (rbbt != null) {
                rbbt.setSelected(selected);
            }
            if (inInstance) {
                Widget instancePanel = ParkerGame.findScene("fbjs");
                if (instancePanel == null) {
                    instancePanel = ParkerGame.findScene("xgjs");
                }
                if (instancePanel == null) {
                    instancePanel = ParkerGame.findScene("jdfb");
                }
                if (instancePanel != null) {
                    Widget gjbt = instancePanel.findByName("gjbt");
                    if (gjbt != null) {
                        GameUtils.setLabelText(gjbt, "btna", selected ? Strings.get("STR_TZGJ") : Strings.get("STR_KSGJ"));
                    }
                }
            }
        }
    }

    private boolean handleInstanceAction(Object command) {
        // Gives true only when a panel is found and the command is ycjs, nambt, ckjl, fbgj or
        // fbtc; otherwise invoke goes on to its next handler.
        boolean handled = true;
        // The instance panel is the first open one of fbjs, xgjs, gmtyfb and jdfb; the commands
        // after ycjs also accept the cgcg congratulation panel.
        Widget panel = ParkerGame.findScene("fbjs");
        if (panel == null) {
            panel = ParkerGame.findScene("xgjs");
        }
        if (panel == null) {
            panel = ParkerGame.findScene("gmtyfb");
        }
        if (panel == null) {
            panel = ParkerGame.findScene("jdfb");
        }
        if ("ycjs".equals(command)) {
            if (panel == null) {
                handled = false;
            } else {
                // Toggles the panel. If it was visible, it is hidden, jsbt switches to
                // STR_INSTANCE_SHOW_JS and the task panel is shown; if hidden, the reverse.
                boolean visible = panel.isVisible();
                panel.setVisible(!visible);
                GameUtils.setLabelText(RiskSceneController.getInstance().getMainView().findByName("jsbt"), "btna",
                        visible ? Strings.get("STR_INSTANCE_SHOW_JS") : Strings.get("STR_INSTANCE_NO_JS"));
                TaskManager.getInstance().setTaskPanelVisible(visible);
                RiskSceneController.getInstance().taskPanel.setVisible(visible);
            }
        } else {
            if (panel == null) {
                panel = ParkerGame.findScene("cgcg");
            }
            if (panel == null) {
                handled = false;
            } else if ("nambt".equals(command)) {
                // Reads the avatarId that updateInstanceInfo stored for the best record.
                ViewNode node = panel.getListener();
                if (node != null) {
                    String avatarId = node.getString("avatarId");
                    if (avatarId != null) {
                        FriendManager.getInstance().queryAvatarInfo(avatarId);
                    }
                }
            } else if ("ckjl".equals(command)) {
                try {
                    ConnectionManager connection = ConnectionManager.getInstance();
                    String playerId = RiskSceneController.getInstance().getPlayerId();
                    // Asks for the finished-record list of the current instanceId, from this
                    // player.
                    String id = instanceId;
                    DataObject data = new DataObject();
                    data.put("src", playerId);
                    data.put("instanceId", id);
                    connection.sendPacket(InstanceRequest.buildRequest("", "getInstanceFinishedRecordList", data.toString()));
                } catch (DataException e) {
                    e.printStackTrace();
                }
            } else if ("fbgj".equals(command)) {
                // AutoPlayer mode 1 counts as running and is stopped; any other mode starts it.
                if (AutoPlayer.getInstance().getMode() == 1) {
                    AutoPlayer.getInstance().stop(false);
                } else {
                    AutoPlayer.getInstance().start();
                }
            } else if ("fbtc".equals(command)) {
                resumeAncientTomb = false;
                // Leaving from group 060000 marks resumeAncientTomb so resumeAncientTombFlow can
                // reopen the tomb panel; any other group clears it.
                if ("InstanceGroup-060000".equals(instanceGroupId)) {
                    resumeAncientTomb = true;
                }
                ConnectionManager.getInstance().sendPacket(InstanceRequest.buildRequest(RiskSceneController.getInstance().getPlayerId(),
                        "exitInstance", new DataObject().toString()));
            } else {
                handled = false;
            }
        }
        return handled;
    }

    private String getDataField(int index, String field) {
        // Reads one field of entry index in dataRecord's data array, which holds one entry per
        // propose token. Null when there is no record, the index is past the end (index 2 of a
        // two-entry array), or the read throws.
        if (dataRecord != null) {
            try {
                JsonArray list = dataRecord.getArray("data");
                if (list != null && list.size() > index) {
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
        // Searches every group record, in the catalog's key order, for one that lists the
        // instance, and returns that record's groupId field. Null for a null instance, no match or
        // a read failure.
        if (instance == null) {
            return null;
        }
        try {
            TemplateCatalog catalog = GearManager.getInstance().getVehicleGradeTable();
            if (catalog != null) {
                Enumeration keys = catalog.getTemplateKeys();
                while (keys.hasMoreElements()) {
                    DataObject group = catalog.getRecord((String) keys.nextElement());
                    if (group != null) {
                        JsonArray instances = group.getArray("instances");
                        if (instances != null) {
                            int length = instances.size();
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
        // Clears yysActive and shows drjs in place of yys0 and yys1 on an open fbjs panel. With
        // the panel closed the flag is left as it is.
        Widget w = ParkerGame.findScene("fbjs");
        if (w != null) {
            yysActive = false;
            w.findByName("drjs").setVisible(!yysActive);
            w.findByName("yys0").setVisible(yysActive);
            w.findByName("yys1").setVisible(yysActive);
        }
    }

    public static void showRankingList(DataObject data) {
        // Loads jsph and, for a non-empty list, replaces the phlt rows with the list's GameEntity
        // items, skipping anything else. Null data or an empty list leaves the old rows, and the
        // screen is released in every case.
        Layer layer = ParkerGame.loadScreen("jsph", null);
        if (data != null) {
            ArrayList list = GameEntity.create(data, null).getList("list");
            int size = list.size();
            if (size > 0) {
                FlowContainer container = (FlowContainer) layer.findByName("phlt");
                container.clearChildren();
                for (int i = 0; i < size; i++) {
                    Object item = list.get(i);
                    if (item instanceof GameEntity) {
                        container.addNode((GameEntity) item);
                    }
                }
            }
        }
        ParkerGame.releaseScreen(layer);
    }

    private static void showProposeDialog(String buttonLabel, String message, String command) {
        // Same alert shape as showTeamDialog. Its propose(n) command comes back to invoke's alert
        // branch, where n picks the follow-up; 4 opens the feeling panel.
        Strings.showDialog("", message, new String[]{buttonLabel, Strings.get("STR_CANCEL")},
                new String[]{command, "cancel"});
    }

    private boolean handleDungeonWarning(Object command) {
        // Handles csljqw, the first button of showCsConfirm, only while an alert is open. It
        // enters the stored evil door with the local player's id, not the stored avatarId, and
        // claims the command even when nothing is stored.
        boolean handled = false;
        if (ParkerGame.findScene("alert") != null && "csljqw".equals(command)) {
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
        // The four commands below need the risk scene open; anything else gives false.
        boolean handled = false;
        if (ParkerGame.findScene("risk") != null) {
            if ("ycxg".equals(command)) {
                // ycxg toggles the instance list: it closes an open cgmui, or else asks for
                // counts, and applyGroupData builds cgmui from the reply.
                Widget w = ParkerGame.findScene("cgmui");
                if (w != null) {
                    w.removeFromParent();
                    handled = true;
                } else {
                    requestInstanceList();
                    handled = true;
                }
            } else if ("slxg".equals(command)) {
                // slxg carries the instance id picked in cgmui as args[0]; applyGroupData writes
                // slxg(id) into each enabled option. Outside an instance it creates a solo
                // instance of InstanceGroup-010000 and resets currentStep to 0 for the new run;
                // inside one it only toasts.
                if (!inInstance) {
                    String instance = (String) args[0];
                    String player = RiskSceneController.getInstance().getPlayerId();
                    try {
                        ConnectionManager.getInstance().sendPacket(
                                InstanceRequest.requestCreateInstance(player, instance, "InstanceGroup-010000", "avatar", player));
                        currentStep = 0;
                    } catch (DataException e) {
                        e.printStackTrace();
                    }
                    Widget w = ParkerGame.findScene("cgmui");
                    if (w != null) {
                        w.removeFromParent();
                    }
                } else {
                    Strings.showToast(Strings.get("STR_YJZFBN"), 1000);
                }
                handled = true;
            } else if ("jlbt".equals(command)) {
                // jlbt's node holds the itemTpl of a reward button bound by applyGroupData.
                ViewNode node = (ViewNode) args[0];
                if (node != null) {
                    String itemTpl = node.getString("itemTpl");
                    if (itemTpl != null) {
                        CooldownArc.getInstance();
                        CooldownArc.showItemDetail(itemTpl);
                    }
                }
                handled = true;
            } else if ("cggz".equals(command)) {
                GameUtils.showItemDescription(Strings.get("STR_CGGZ"), "cgjs");
                handled = true;
            }
        }
        return handled;
    }

    /** Parses an "HH:MM" prefix into minutes of the day. */
    private static int parseTimeToMinutes(String timeStr) {
        // Reads characters 0-1 as hours and 3-4 as minutes: 20:30 gives 20 * 60 + 30 = 1230.
        // Callers pass windows such as 12:00-14:00 and take the end with substring(6, 11), 14:00,
        // which is 840. A shorter or non-numeric string throws.
        String hourStr = timeStr.substring(0, 2);
        String minuteStr = timeStr.substring(3, 5);
        return Integer.parseInt(hourStr) * 60 + Integer.parseInt(minuteStr);
    }

    public static void updateFeeling(int feelingValue) {
        // Stores the new feeling on an open mggu panel and then reruns item0's enter script; a
        // closed panel is not opened.
        Widget panel = ParkerGame.findScene("mggu");
        if (panel != null) {
            ViewNode node = panel.getListener();
            if (node != null) {
                node.setInt("feeling", feelingValue);
            }
            PaddedWidget item = (PaddedWidget) panel.findByName("item0");
            if (item != null) {
                item.runEnterScript();
            }
        }
    }

    public static void updateBossPanel(DataObject data) throws DataException {
        // Shows the bsui boss panel from three sources: the trigger times of boss guides, the
        // per-boss server data, and up to six reward items of guideTemplate-47.
        ViewNode node = new ViewNode();
        Layer layer = ParkerGame.showScreen("bsui", node);
        node.addChild(layer, true);
        if (layer != null) {
            TemplateCatalog catalog = GearManager.getInstance().getHornTable();
            if (catalog != null) {
                Enumeration keys = catalog.getTemplateKeys();
                StringBuffer sb = new StringBuffer();
                // Joins the triggerTime of every guide with type 5 and actType 3, each followed by
                // a semicolon (12:00-12:30;20:00-20:30;), in catalog key order.
                while (keys.hasMoreElements()) {
                    DataObject guide = catalog.getRecord((String) keys.nextElement());
                    if (guide != null && guide.getInt("type") == 5 && guide.getInt("actType") == 3) {
                        String time = guide.getString("triggerTime");
                        if (time != null) {
                            sb.append(time);
                            sb.append(";");
                        }
                    }
                }
                node.setValue("time", sb.toString());
            }
            if (data != null) {
                Iterator keys = data.keys();
                if (keys.hasNext()) {
                    // The boss entries are copied into a table by key and read back through
                    // BOSS_KEYS, so only those three keys show, in that order, at slots 0 to 2.
                    Hashtable bosses = new Hashtable<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        bosses.put(key, data.getObject(key));
                    }
                    for (int i = 0; i < 3; i++) {
                        DataObject boss = (DataObject) bosses.get(BOSS_KEYS[i]);
                        if (boss != null) {
                            // Status 2 puts the boss name on jsbt i, keeps its gId for the jswj
                            // command and hides the wrjs i label. Any other status hides jsbt i
                            // and jsz i. A key missing from the data leaves its slot untouched.
                            if (boss.getInt("status") == 2) {
                                String name = boss.getString("name");
                                String id = boss.getString("gId");
                                Widget bossName = layer.findByName("jsbt" + i);
                                if (bossName != null) {
                                    GameUtils.setLabelText(bossName, "txtn", name);
                                }
                                node.setValue("gId" + i, id);
                                Widget waiting = layer.findByName("wrjs" + i);
                                if (waiting != null) {
                                    waiting.setVisible(false);
                                }
                            } else {
                                Widget bossButton = layer.findByName("jsbt" + i);
                                if (bossButton != null) {
                                    bossButton.setVisible(false);
                                }
                                Widget bossState = layer.findByName("jsz" + i);
                                if (bossState != null) {
                                    bossState.setVisible(false);
                                }
                            }
                        }
                    }
                } else {
                    // An empty data object hides all three slots and sets each wrjs label to
                    // STR_BOSSHWCX; null data skips the whole boss section.
                    for (int i = 0; i < 3; i++) {
                        Widget bossState = layer.findByName("jsz" + i);
                        if (bossState != null) {
                            bossState.setVisible(false);
                        }
                        Widget bossButton = layer.findByName("jsbt" + i);
                        if (bossButton != null) {
                            bossButton.setVisible(false);
                        }
                        node.setValue("wrjs" + i, Strings.get("STR_BOSSHWCX"));
                    }
                }
            }
            DataObject guide = GearManager.getInstance().getPetSkillTable().getRecord("guideTemplate-47");
            if (guide != null) {
                JsonArray rewards = guide.getArray("data");
                if (rewards != null) {
                    int size = rewards.size();
                    // At most six rewards. The loop after this one hides the unused slots, so four
                    // rewards hide icbt4, icon4, icbt5 and icon5.
                    if (size > 6) {
                        size = 6;
                    }
                    for (int i = 0; i < size; i++) {
                        String itemTemplateId = rewards.getString(i);
                        if (itemTemplateId != null) {
                            String icon = GearManager.getInstance().resolveIcon(
                                    GearManager.getInstance().getSkillSpellTable().getRecord(itemTemplateId));
                            if (icon != null) {
                                node.setValue("icon" + i, icon.concat(",").concat("icon/item.tdpk"));
                                // itemTpl i is what the icbt command in handleBossAction reads to
                                // show item details.
                                node.setValue("itemTpl" + i, itemTemplateId);
                            }
                        }
                    }
                    for (; size < 6; size++) {
                        Widget button = layer.findByName("icbt" + size);
                        if (button != null) {
                            button.setVisible(false);
                        }
                        Widget icon = layer.findByName("icon" + size);
                        if (icon != null) {
                            icon.setVisible(false);
                        }
                    }
                }
            }
        }
    }

    private static void showDivorceDialog(String buttonLabel, String message, String command) {
        // Same alert shape; divorce(n) reaches invoke's alert branch, and okdivorce or okqzlh are
        // handled while the divo panel is open.
        Strings.showDialog("", message, new String[]{buttonLabel, Strings.get("STR_CANCEL")},
                new String[]{command, "cancel"});
    }

    public static void setBoxSelectable(boolean visible) {
        // Shows hdbt0 as activity type 2, which selhd turns into the trace-based heaven box hint
        // when MapScene.serviceNpcAdded is set; false only hides it.
        Widget button = RiskSceneController.getInstance().getMainView().findByName("hdbt0");
        if (button != null) {
            if (visible) {
                button.setVisible(visible);
                ViewNode node = button.getListener();
                if (node == null) {
                    node = new ViewNode();
                }
                node.setInt("start", 1);
                node.setInt("type", 2);
                node.setValue("icon", "icon_hd_02," + GameConfig.cacheDirectory + gamePageNames[1]);
                node.addChild(button, true);
            } else {
                button.setVisible(visible);
            }
        }
    }

    private boolean refreshHeavenPanel(JsonArray counts) throws DataException {
        // Opens hdui, orders every guide record by its index field and passes them with the counts
        // to refreshGuideEntries. Gives true when hdui was shown.
        boolean handled = false;
        if (ParkerGame.showScreen("hdui", null) != null) {
            TemplateCatalog catalog = GearManager.getInstance().getHornTable();
            if (catalog != null) {
                Vector sortVector = new Vector<>();
                Enumeration keys = catalog.getTemplateKeys();
                while (keys.hasMoreElements()) {
                    DataObject data = catalog.getRecord((String) keys.nextElement());
                    if (data != null) {
                        int index = data.getInt("index");
                        int position = sortVector.size();
                        // Insertion sort: each record goes before the first one with a larger
                        // index, so equal indexes keep arrival order. Indexes arriving as 3, 1, 2
                        // end as 1, 2, 3.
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
                // Logs a debug message when the guide table is absent; the panel is still reported
                // as shown.
                AppLog.debug(this, "\u6ca1\u6709\u627e\u5230guide.ddf");
            }
            handled = true;
        }
        return handled;
    }

    private boolean handleUpgradeAction(Object command) {
        // Handles upfeel, change and item while the xlup panel is open.
        boolean handled = false;
        Widget panel = ParkerGame.findScene("xlup");
        if (panel != null) {
            // upfeel closes xlup and opens the feeling panel for the spouse, with the current
            // feeling from FriendManager. It needs both the spouse name and id.
            if ("upfeel".equals(command)) {
                panel.removeFromParent();
                String spouseName = getSpouseName();
                String spouseId = getSpouseId();
                if (spouseId != null && spouseName != null) {
                    showFeelingPanel(spouseName, spouseId, FriendManager.getInstance().getFeeling(spouseId));
                }
                handled = true;
            } else if ("change".equals(command)) {
                panel.removeFromParent();
                // changeToken makes the next setProposeData call open the token change panel, not
                // the propose panel.
                changeToken = true;
                RiskSceneController.getInstance().openShelf("shelfTemplate-316");
                handled = true;
            } else if ("item".equals(command)) {
                if (spouseRecord != null) {
                    try {
                        // Shows the details of the token held in the spouse record.
                        String tokenId = spouseRecord.getString("tokenId");
                        if (tokenId != null) {
                            CooldownArc.getInstance();
                            CooldownArc.showItemDetail(tokenId);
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
        // Works while hdui or the hdts hint is open; unknown commands give false.
        boolean handled = true;
        Widget panel = ParkerGame.findScene("hdui");
        if (panel == null) {
            panel = ParkerGame.findScene("hdts");
        }
        if (panel == null) {
            handled = false;
        } else {
            if ("hdit".equals(command)) {
                // hdit filters guide rows by args[0]: 0 shows all, 1 rows whose triggerTime is not
                // the all-day text, 2 only all-day rows, 3 only boss rows (type 5, actType 3). Any
                // other filter value, and any row without triggerTime, is hidden.
                int filter = Integer.parseInt((String) args[0]);
                FlowContainer guideList = (FlowContainer) panel.findByName("guidlt");
                for (Widget child = guideList.getFirstChild(); child != null; child = child.next) {
                    ViewNode node = child.getListener();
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
                // After filtering, the first active row runs its enter script, re-selecting a
                // visible row.
                ContainerCell selected = (ContainerCell) guideList.firstActiveChild();
                if (selected != null) {
                    selected.runEnterScript();
                }
                return handled;
            }
            if ("slguid".equals(command)) {
                guideArgs = null;
                // slguid keeps the clicked row's node in guideArgs, which cyhd, tele and
                // goToInstanceEntry read later.
                guideArgs = (ViewNode) args[0];
                try {
                    if (guideArgs != null) {
                        ViewNode guideNode = guideArgs;
                        if (panel != null && guideNode != null) {
                            FlowContainer awards = (FlowContainer) panel.findByName("awards");
                            if (awards != null) {
                                // The awards list is cleared first, so a new selection does not
                                // add to the old rows.
                                awards.clearChildren();
                                ReflowText desc = (ReflowText) panel.findByName("desc");
                                if (desc != null) {
                                    String description = guideNode.getString("description");
                                    if (description != null) {
                                        desc.setText(description);
                                    }
                                }
                                String guideId = guideNode.getString("guideId");
                                if (guideId != null) {
                                    // guideId names a pet skill table record whose data array
                                    // lists reward item template ids; one award row is added for
                                    // each id that resolves to an icon.
                                    DataObject guide = GearManager.getInstance().getPetSkillTable().getRecord(guideId);
                                    if (guide != null) {
                                        JsonArray itemIds = guide.getArray("data");
                                        if (itemIds != null) {
                                            int size = itemIds.size();
                                            if (size > 0) {
                                                for (int i = 0; i < size; i++) {
                                                    String id = itemIds.getString(i);
                                                    if (id != null) {
                                                        String icon = GearManager.getInstance()
                                                                .resolveIcon(GearManager.getInstance().getSkillSpellTable().getRecord(id));
                                                        if (icon != null) {
                                                            ViewNode node = new ViewNode();
                                                            awards.addNode(node);
                                                            node.setValue("icon", icon + ",icon/item.tdpk");
                                                            node.setValue("itemTpl", id);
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
                        CooldownArc.showItemDetail(tpl);
                    }
                }
            } else if ("cyhd".equals(command)) {
                // cyhd and tele both run the selected activity; tele passes true, which teleports
                // instead of asking for a walking path.
                joinSelectedActivity(false);
            } else if ("tele".equals(command)) {
                joinSelectedActivity(true);
            } else if ("cjhd".equals(command)) {
                // cjhd and hdcs go to a heaven box by heavenBoxType; hdcs is the teleporting form.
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
        // Outside an instance with no finished group, every instance panel is closed. Otherwise
        // the record named by pendingRequest is requested again.
        if (!inInstance && !groupFinished) {
            Widget instancePanel = ParkerGame.findScene("fbjs");
            if (instancePanel != null) {
                instancePanel.removeFromParent();
            }
            Widget trialPanel = ParkerGame.findScene("xgjs");
            if (trialPanel != null) {
                trialPanel.removeFromParent();
            }
            Widget congratulatePanel = ParkerGame.findScene("cgcg");
            if (congratulatePanel != null) {
                congratulatePanel.removeFromParent();
            }
            Widget tombPanel = ParkerGame.findScene("jdfb");
            if (tombPanel != null) {
                tombPanel.removeFromParent();
            }
            Widget variantPanel = ParkerGame.findScene("gmtyfb");
            if (variantPanel != null) {
                variantPanel.removeFromParent();
            }
        } else {
            try {
                ConnectionManager.getInstance().sendPacket(
                        InstanceRequest.requestInstanceRecord(RiskSceneController.getInstance().getPlayerId(), pendingRequest));
            } catch (DataException e) {
                e.printStackTrace();
            }
        }
        // jsbt is visible only inside an instance, and the task panel is shown only outside one.
        Widget jsbt = RiskSceneController.getInstance().getMainView().findByName("jsbt");
        jsbt.setVisible(inInstance);
        GameUtils.setLabelText(jsbt, "btna", Strings.get("STR_INSTANCE_NO_JS")); // the panel shown: a press hides it
        TaskManager.getInstance().setTaskPanelVisible(!inInstance);
    }

    private void sendTrialConfirm(int type) {
        // Sends only while trialState is 0; type 1 is used for agree, 2 for both reject and close.
        if (trialState == 0) {
            String avatar = RiskSceneController.getInstance().getPlayerId();
            try {
                DataObject data = new DataObject();
                data.put("confirm", type);
                Packet packet = BaseRequest.buildRequest(avatar, "trialConfirm", data.toString());
                ConnectionManager.getInstance().sendPacket(packet);
            } catch (DataException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showActivityPreparing(DataObject data) {
        // Shows hdbt0 in the preparing state. start 0 makes the selhd command toast info instead
        // of acting, and info is the name followed by STR_ACT_PREPARE_INFO formatted with the
        // start time.
        if (data != null) {
            try {
                String icon = data.getString("icon");
                String time = data.getString("startTime");
                String name = data.getString("name");
                Widget button = RiskSceneController.getInstance().getMainView().findByName("hdbt0");
                if (button != null) {
                    button.setVisible(true);
                    ViewNode node = button.getListener();
                    if (node == null) {
                        node = new ViewNode();
                    }
                    node.addChild(button, true);
                    node.setInt("start", 0);
                    String info = String.format(Strings.get("STR_ACT_PREPARE_INFO"), time);
                    node.setValue("info", name + info);
                    node.setValue("icon", icon + "," + GameConfig.cacheDirectory + gamePageNames[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void requestUpgradeToken(String tokenId) {
        // Asks the server to switch the held token to tokenId; a null id sends nothing.
        if (tokenId != null) {
            try {
                String player = RiskSceneController.getInstance().getPlayerId();
                DataObject data = new DataObject();
                data.put("tokenId", tokenId);
                Packet packet = BaseRequest.buildRequest(player, "upgradeToken", data.toString());
                ConnectionManager.getInstance().sendPacket(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void updateBoxButton(boolean visible) {
        // Shows hdbt0 as activity type 6; selhd then toasts the guideTemplate-59 trigger time with
        // the double experience text.
        Widget button = RiskSceneController.getInstance().getMainView().findByName("hdbt0");
        if (button != null) {
            if (visible) {
                button.setVisible(visible);
                ViewNode node = button.getListener();
                if (node == null) {
                    node = new ViewNode();
                }
                node.setInt("start", 1);
                node.setInt("type", 6);
                node.setValue("icon", "icon_hd_07," + GameConfig.cacheDirectory + gamePageNames[1]);
                node.addChild(button, true);
            } else {
                button.setVisible(visible);
            }
        }
    }

    private static boolean handleJoinAction(Object command, Object[] args) {
        // Handles the hdjy team instance panel, using static state only.
        boolean handled = false;
        Widget panel = ParkerGame.findScene("hdjy");
        if (panel != null) {
            if ("reward".equals(command)) {
                // reward carries an index in args[0], which must parse as an integer, and the
                // reward node in args[1], whose itemTpl is shown.
                Integer.parseInt((String) args[0]);
                ViewNode node = (ViewNode) args[1];
                if (node != null) {
                    String itemTpl = node.getString("itemTpl");
                    if (itemTpl != null) {
                        CooldownArc.getInstance();
                        CooldownArc.showItemDetail(itemTpl);
                    }
                }
                handled = true;
            } else if ("enter".equals(command)) {
                // enter reads the instanceId bound to an entbt button by showTeamInstancePanel. In
                // a team it creates the instance of group InstanceGroup-7100 for the team at once.
                // Without a team it asks for one and stores instanceId, instanceGroupId and
                // pendingEnter, so enterPendingInstance can finish the entry once the team exists.
                if (!inInstance) {
                    ViewNode node = (ViewNode) args[0];
                    if (node != null) {
                        String id = node.getString("instanceId");
                        if (id != null) {
                            TeamEntity teamInfo = TaskManager.getInstance().getTeam();
                            if (teamInfo != null) {
                                String teamId = teamInfo.getGId();
                                String playerId = RiskSceneController.getInstance().getPlayerId();
                                try {
                                    Packet packet = InstanceRequest.requestCreateInstance(teamId, id, "InstanceGroup-7100", "team", playerId);
                                    ConnectionManager.getInstance().sendPacket(packet);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                pendingEnter = true;
                                ConnectionManager.getInstance().sendPacket(
                                        InstanceRequest.requestCreateTeam(RiskSceneController.getInstance().getPlayerId()));
                                instanceId = id;
                                instanceGroupId = "InstanceGroup-7100";
                            }
                        }
                        // The panel closes once the node is read, whether or not it held an id.
                        panel.removeFromParent();
                    }
                } else {
                    Strings.showToast(Strings.get("STR_YJZFBN"), 1000);
                }
                handled = true;
            }
        }
        return handled;
    }

    /** The team asked for to enter a team instance (pendingEnter: enter with no team) is there: the instance is asked for. */
    public static void enterPendingInstance(TeamEntity team) throws DataException {
        // pendingEnter is cleared before sending, so a later team notification does not create a
        // second instance.
        if (pendingEnter) {
            pendingEnter = false;
            ConnectionManager.getInstance().sendPacket(InstanceRequest.requestCreateInstance(team.getGId(), instanceId,
                    instanceGroupId, "team", RiskSceneController.getInstance().getPlayerId()));
        }
    }

    public static void syncInstanceStartTime() {
        // Sets startTime so that the time since it equals the part of the limit already used:
        // startTime = now - (timeLimit - elapsed) * 1000. With timeLimit 900 and elapsed 300 it
        // lies 600000 ms back, and updateInstanceCountdown starts from 600 seconds since start.
        if (instanceId != null) {
            try {
                if (instanceGroupId != null && instanceId != null) {
                    TemplateCatalog catalog = GearManager.getInstance().getVehicleGradeTable();
                    if (catalog != null) {
                        DataObject group = catalog.getRecord(instanceGroupId);
                        if (group != null) {
                            JsonArray instances = group.getArray("instances");
                            if (instances != null) {
                                int length = instances.size();
                                for (int i = 0; i < length; i++) {
                                    DataObject instance = instances.getObject(i);
                                    if (instance != null) {
                                        String id = instance.getString("instanceId");
                                        if (instanceId.equals(id)) {
                                            int timeLimit = instance.getInt("timeLimit");
                                            // A missing or zero limit, or elapsed past the limit,
                                            // leaves startTime alone; the method returns at the
                                            // first matching instance either way.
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
        // selectedIndex is kept so okbuy buys the token the dialog named.
        this.selectedIndex = index;
        String title = Strings.get("STR_NOTICE");
        DataObject item = GearManager.getInstance().getSkillSpellTable().getRecord(proposeItemTemplates[index]);
        if (item != null) {
            String name = null;
            try {
                name = item.getString("name");
            } catch (DataException e) {
                e.printStackTrace();
            }
            // Index 0 uses the STR_CHAIN_BUY_REMIND1 text and the others STR_CHAIN_BUY_REMIND;
            // both are formatted with the item name and its buyPrices entry, for example 10000 for
            // index 2. A missing template means no dialog.
            Strings.showDialog(title,
                    String.format(Strings.get("STR_CHAIN_BUY_REMIND" + (index == 0 ? "1" : "")), name,
                            Integer.toString(buyPrices[index])),
                    new String[]{Strings.get("STR_BUY"), Strings.get("STR_CANCEL")}, new String[]{"okbuy", "cancel"});
        }
    }

    private void enterAncientTomb(String instance) {
        // Enters a tomb floor, sending the floor from the last updateAncientTomb along with the
        // chosen instance.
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
            // instanceGroupId is set before the reply, so onInstanceChanged, run when setInstance
            // reports the entry, takes the tomb branch.
            instanceGroupId = "InstanceGroup-060000";
            Packet packet = InstanceRequest.buildRequest("", "enterAncientTomInstance", data.toString());
            ConnectionManager.getInstance().sendPacket(packet);
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    private static boolean handleBossAction(Object command, Object[] args) {
        // Works only while bsui is open.
        Widget panel = ParkerGame.findScene("bsui");
        boolean handled;
        if (panel == null) {
            handled = false;
        } else if ("icbt".equals(command)) {
            // icbt i shows the reward that updateBossPanel stored as itemTpl i.
            int index = Integer.parseInt((String) args[0]);
            ViewNode node = panel.getListener();
            if (node != null) {
                String itemTpl = node.getString("itemTpl" + index);
                if (itemTpl != null) {
                    CooldownArc.getInstance();
                    CooldownArc.showItemDetail(itemTpl);
                }
            }
            handled = true;
        } else if ("kill".equals(command)) {
            int index = Integer.parseInt((String) args[0]);
            // kill walks to the location of boss slot i; the index wraps by BOSS_LOCATIONS.length.
            String location = BOSS_LOCATIONS[index % BOSS_LOCATIONS.length];
            if (location != null) {
                try {
                    ConnectionManager.getInstance().sendPacket(
                            NpcRequest.requestObjectPath(RiskSceneController.getInstance().getPlayerId(), location));
                } catch (DataException e) {
                    e.printStackTrace();
                }
            }
            handled = true;
        } else {
            if ("jswj".equals(command)) {
                // jswj i asks for the avatar stored as gId i, which is set only for bosses with
                // status 2.
                int index = Integer.parseInt((String) args[0]);
                ViewNode node = panel.getListener();
                if (node != null) {
                    String id = node.getString("gId" + index);
                    if (id != null) {
                        FriendManager.getInstance().queryAvatarInfo(id);
                    }
                }
            }
            handled = false;
        }
        return handled;
    }

    public static void updateInstanceCountdown() {
        // Redraws djs and yys1 on fbjs, or on jdfb when fbjs is closed, from the seconds since
        // startTime.
        if (inInstance) {
            Widget panel = ParkerGame.findScene("fbjs");
            if (panel == null) {
                panel = ParkerGame.findScene("jdfb");
            }
            if (panel != null) {
                ViewNode node = panel.getListener();
                if (node != null) {
                    long seconds = (RiskSceneController.getInstance().currentTime() - startTime) / 1000L;
                    // A clock behind startTime resets startTime to now and counts one second.
                    if (seconds < 0L) {
                        startTime = RiskSceneController.getInstance().currentTime();
                        seconds = 1L;
                    }
                    // djs shows elapsed minus the seconds since start: elapsed 600 and 45 seconds
                    // give 555.
                    node.setValue("djs", GameUtils.formatDuration((int) (elapsed - seconds)));
                    if (yysActive) {
                        // yys1 shows remainingTime unchanged once timeExpired is set, and
                        // otherwise remainingTime plus the seconds since start.
                        node.setValue("yys1", GameUtils.formatDuration(timeExpired ? (int) remainingTime
                                : (int) (seconds + remainingTime)));
                    }
                }
            }
        }
    }

    private void buyTokenGoods(int index) {
        // Buys the token at index from shop shopTemplate-127 with the goodsId dataRecord lists for
        // that index; a missing entry passes null as the goodsId.
        try {
            Packet packet = ShopRequest.requestBuyGoods(1, getDataField(index, "goodsId"),
                    RiskSceneController.getInstance().getPlayerId(), "shopTemplate-127", proposeItemTemplates[index], null);
            ConnectionManager.getInstance().sendPacket(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goToHeavenBox(boolean auto) {
        // Goes to a random target for the current heaven box kind: type 2 picks from traceIds,
        // type 10 from wayGroups. auto true teleports through TaskManager, false asks the server
        // for a path; any other type does nothing.
        switch (heavenBoxType) {
            case 2:
                if (traceIds != null) {
                    int index = GameUtils.randomInt(0, traceIds.size());
                    String traceId = (String) traceIds.get(index);
                    if (traceId != null) {
                        try {
                            if (auto) {
                                TaskManager.getInstance().startTeleport(null, traceId);
                            } else {
                                ConnectionManager.getInstance().sendPacket(
                                        NpcRequest.requestObjectPath(RiskSceneController.getInstance().getPlayerId(), traceId));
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
                        int count = wayGroups.size();
                        if (count > 0) {
                            int index = GameUtils.randomInt(0, count);
                            DataObject wayGroup = wayGroups.getObject(index);
                            if (wayGroup != null) {
                                String id = wayGroup.getString("wayGroupId");
                                if (id != null) {
                                    try {
                                        if (auto) {
                                            TaskManager.getInstance().startTeleport(null, id);
                                        } else {
                                            ConnectionManager.getInstance().sendPacket(
                                                    NpcRequest.requestObjectPath(RiskSceneController.getInstance().getPlayerId(), id));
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
        // Stores the chosen template as itemId, which the give command sends, and marks only item
        // index as selected among item0 to item5.
        Widget panel = ParkerGame.findScene("mggu");
        if (panel != null) {
            ViewNode node = panel.getListener();
            if (node != null) {
                node.setValue("itemId", feelingItemTemplates[index]);
                for (int i = 0; i < feelingItemTemplates.length; i++) {
                    PaddedWidget item = (PaddedWidget) panel.findByName("item" + i);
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
        // Reads guideArgs' group, so guideArgs must be set; joinSelectedActivity checks it. It
        // goes to the enterPoint of the group's first instance and teleports when auto is true.
        String groupId = guideArgs.getString("instanceGroupId");
        if (groupId != null) {
            DataObject group = GearManager.getInstance().getVehicleGradeTable().getRecord(groupId);
            try {
                if (group != null) {
                    JsonArray instances = group.getArray("instances");
                    if (instances != null && instances.size() > 0) {
                        DataObject instance = instances.getObject(0);
                        if (instance != null) {
                            String pointId = instance.getString("enterPoint");
                            try {
                                if (auto) {
                                    TaskManager.getInstance().startTeleport(null, pointId);
                                } else {
                                    ConnectionManager.getInstance().sendPacket(
                                            NpcRequest.requestObjectPath(RiskSceneController.getInstance().getPlayerId(), pointId));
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
        // Acts on the guide row stored by slguid, using the current time of day in minutes to
        // decide whether a timed activity is about to start, running or closed.
        int minutes = parseTimeToMinutes(GameUtils.formatTime(RiskSceneController.getInstance().currentTime()));
        if (guideArgs != null) {
            int type = guideArgs.getInt("type");
            String time = guideArgs.getString("triggerTime");
            // An empty triggerTime does nothing at all.
            if (!GameUtils.isEmptyString(time)) {
                // Before the type switch, boss rows (type 5, actType 3) ask for boss status and
                // double-experience rows (actType 6) only toast their time.
                if (type == 5) {
                    int actionType = guideArgs.getInt("actType");
                    if (actionType == 3) {
                        requestBossStatus();
                        return;
                    }
                    if (actionType == 6) {
                        Strings.showToast(time.concat(Strings.get("STR_DOUBLE_EXP")));
                        return;
                    }
                }
                StringBuffer sb = new StringBuffer();
                switch (type) {
                    case 1: {
                        // Type 1 is the class quest: auto triggers it, otherwise it is submitted,
                        // and with no quest a toast says so.
                        Quest quest = TaskManager.getInstance().getClassQuest();
                        if (quest != null) {
                            if (auto) {
                                TaskManager.getInstance().handleQuestTrigger(quest);
                                return;
                            }
                            TaskManager.getInstance().handleQuestSubmit(quest);
                            return;
                        }
                        Strings.showToast(Strings.get("STR_INSTANCE_NO_CONTROY_QUEST"), 1000);
                        return;
                    }
                    case 5: {
                        int actionType = guideArgs.getInt("actType");
                        if (time != null) {
                            // All-day rows go by group: 010000 opens the instance list, 040000
                            // enters the team instance (creating a team first with pendingEnter
                            // when there is none), 050000 shows the match description, 060000
                            // opens the tomb from level 20, and any other group goes to its entry
                            // point.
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
                                                ConnectionManager.getInstance().sendPacket(InstanceRequest.requestCreateTeam(player));
                                                return;
                                            }
                                            String teamId = team.getGId();
                                            ConnectionManager.getInstance().sendPacket(
                                                    InstanceRequest.requestCreateInstance(teamId, instanceId, instanceGroupId, "team", player));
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
                                        if (PlayerUnit.mainPlayer.getLevel() >= 20) {
                                            openAncientTomb();
                                            return;
                                        }
                                        Strings.showToast(Strings.get("STR_JSDJBG"));
                                        return;
                                    }
                                    goToInstanceEntry(auto);
                                }
                                return;
                            }
                            // Timed rows use an HH:MM-HH:MM window. With 20:00-20:30, start is
                            // 1200 and end 1230; at 19:57 (1197) the five-minute lead check holds,
                            // as 1197 < 1200 and 1202 >= 1200.
                            int start = parseTimeToMinutes(time);
                            int end = parseTimeToMinutes(time.substring(6, 11));
                            // During the lead time, actType 2 toasts the window in green, 10
                            // toasts the preparing text and others STR_BZHDSJ.
                            if (minutes < start && minutes + 5 >= start) {
                                if (actionType == 2) {
                                    Strings.showToast(sb.append(Strings.get("STR_MJZMZ"))
                                            .append(GameUtils.formatString("<sp ct=\"green\">%s</sp>", time))
                                            .append(Strings.get("STR_KQQDJ")).toString());
                                    return;
                                }
                                if (actionType == 10) {
                                    Strings.showToast(String.format(Strings.get("STR_ACT_PREPARE_INFO"), time));
                                    return;
                                }
                                Strings.showToast(sb.append(Strings.get("STR_BZHDSJ")).toString());
                                return;
                            }
                            // Inside the window, both ends included, actType 2 builds the hint
                            // into sb and breaks out to the hdts display below, which needs a
                            // targetName; 10 opens the heaven box hint; 7 goes to the instance
                            // entry.
                            if (minutes >= start && minutes <= end) {
                                if (actionType == 2) {
                                    sb.append(Strings.get("STR_MJZMZ"));
                                    if (!GameUtils.isEmptyString(targetName)) {
                                        sb.append(GameUtils.formatString("<sp ct=\"green\">%s</sp>", targetName));
                                        sb.append(Strings.get("STR_SCKQ"));
                                        break;
                                    }
                                    Strings.showToast(Strings.get("STR_INSTANCE_NO_YJ"));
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
                            // Earlier than the lead time or past the end, the STR_BZHDSJ toast is
                            // shown.
                            Strings.showToast(sb.append(Strings.get("STR_BZHDSJ")).toString());
                            return;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Only the actType 2 in-window path gets here with text, which is shown in the
                // hdts group.
                if (sb.length() > 0) {
                    Scene scene = ParkerGame.loadGroup("hdts", null);
                    if (scene != null) {
                        ReflowText info = (ReflowText) scene.findByName("info");
                        AppLog.debug("sb===" + sb.toString());
                        if (info != null) {
                            info.setText(sb.toString());
                        }
                        ParkerGame.releaseGroup(scene);
                    }
                }
            }
        }
    }

    private boolean checkChangeLimit(int index) {
        // Finds the held token's index in proposeItemTemplates. A lower requested index shows an
        // okchange confirm and gives true, so the caller waits for it: holding index 2 and asking
        // for 0 shows the dialog. Asking for 2, or holding a token not in the list, gives false
        // and the change goes ahead.
        DataObject record = this.spouseRecord;
        if (record != null) {
            String tokenId = null;
            try {
                tokenId = this.spouseRecord.getString("tokenId");
            } catch (DataException e) {
                e.printStackTrace();
            }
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
        // Negative times are ignored. A running job 4111 is replaced by one ticking every 1000 ms
        // with repeat count -1, and countdown is seeded for the ticks to decrement.
        if (time >= 0) {
            if (TaskWorker.instance.hasJob(this, 4111)) {
                TaskWorker.instance.removeJob(this, 4111);
            }
            TaskWorker.instance.scheduleWithRepeat(this, 4111, 1000L, -1);
            countdown = time;
        }
    }

    private void startDivorceTimer(boolean agree) {
        // Restarts the divorce wait job 4110 at one tick per second. The initiator (agree true)
        // gets 70 ticks, matching the 70000 ms window execute checks on divo; the receiver gets
        // 60, matching the doed window.
        timeoutPending = false;
        divorceStartTime = RiskSceneController.getInstance().currentTime();
        // Replacing a running job sets timeoutPending, so the timeout path skips its toast once.
        if (TaskWorker.instance.hasJob(this, 4110)) {
            timeoutPending = true;
            TaskWorker.instance.removeJob(this, 4110);
        }
        TaskWorker.instance.scheduleWithRepeat(this, 4110, 1000L, agree ? 70 : 60);
    }

    private void requestBuyActionValue(boolean buyEnabled) {
        // Asks for the action value purchase offer for this avatar and user id; the flag is stored
        // in buyEnabled.
        this.buyEnabled = buyEnabled;
        String player = RiskSceneController.getInstance().getPlayerId();
        String userId = PlayerUnit.mainPlayer.getString("userId");
        try {
            DataObject data = new DataObject();
            data.put("avatar", player);
            data.put("userId", userId);
            Packet packet = InstanceRequest.buildRequest(player, "getBuyActionValue", data.toString());
            ConnectionManager.getInstance().sendPacket(packet);
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    public static void playCongratulateAnimation() {
        // Loads cgcg and picks the animation by group: InstanceGroup-050000 plays cui43, anything
        // else plays congratulate with action 0 set. cgamt must exist on the layer.
        Layer layer = ParkerGame.loadScreen("cgcg", null);
        if (layer != null) {
            TextWidget animation = (TextWidget) layer.findByName("cgamt");
            if ("InstanceGroup-050000".equals(instanceGroupId)) {
                animation.setText("uiani/".concat("cui43.anmt"));
            } else {
                animation.setText("other/".concat("congratulate.anmt"));
                animation.getData().setAction(0, 1);
            }
            ParkerGame.releaseScreen(layer);
        }
    }

    public static void showCsConfirm() {
        // The first button sends csljqw, which handleDungeonWarning turns into entering the stored
        // evil door.
        Strings.showDialog(Strings.get("STR_CZQR"), Strings.get("STR_CS_ENTER_MSG"),
                new String[]{Strings.get("STR_CS_LJQW"), Strings.get("STR_CS_ZHCS")}, new String[]{"csljqw", "cancel"});
    }

    public static void showMatchDescription() {
        // Reuses or opens mtro, the panel where the invite command is handled, and sets its
        // description.
        Widget w = ParkerGame.findScene("mtro");
        if (w == null) {
            w = ParkerGame.showScreen("mtro", null);
        }
        ReflowText desc = (ReflowText) w.findByName("desc");
        if (desc != null) {
            desc.setText(Strings.get("STR_XY_DESC"));
        }
    }

    public static void hideMrmgPanel() {
        Widget w = ParkerGame.findScene("mrmg");
        if (w != null) {
            w.removeFromParent();
        }
    }

    public static void showProposeInfo() {
        Strings.showToast(Strings.get("STR_XY_PROPOSE_INFO11"));
    }

    public final void cancelDivorceProcess() {
        // Closes divo, drops the spouse record and shows the completed toast through
        // onDivorceCompleted.
        Widget divo = ParkerGame.findScene("divo");
        if (divo != null) {
            divo.removeFromParent();
        }
        setSpouseRecord(null);
        onDivorceCompleted();
    }

    public final void showDivorceAlter() {
        // Closes divo, shows STR_XY_DIVORCE_ALTER13 and drops the spouse record.
        Widget divo = ParkerGame.findScene("divo");
        if (divo != null) {
            divo.removeFromParent();
        }
        Strings.showToast(Strings.get("STR_XY_DIVORCE_ALTER13"));
        setSpouseRecord(null);
    }

    public final void showMarriageInfo() {
        // Toggles the xxxy panel. Opening needs a spouse record, otherwise the not-married toast
        // appears. level is the feeling level with the spouse from FriendManager (0 without an
        // id), and area is the attribute text for that level and the held token.
        Widget panel = ParkerGame.findScene("xxxy");
        if (panel != null) {
            panel.removeFromParent();
        } else if (spouseRecord != null) {
            int worth = PlayerUnit.mainPlayer.getInt("marriageWorth");
            int level = 0;
            String spouseId = getSpouseId();
            if (spouseId != null) {
                level = FriendManager.getInstance().getFeelingLevel(spouseId);
            }
            String spouseName = getSpouseName();
            ViewNode node = new ViewNode();
            node.setInt("level", level);
            node.setInt("worth", worth);
            node.setValue("name", spouseName);
            String tokenId = null;
            try {
                tokenId = spouseRecord.getString("tokenId");
            } catch (DataException e) {
                e.printStackTrace();
            }
            node.setValue("area", GearManager.getInstance().getAttrDescription(level, tokenId));
            // showScreen's result is used directly, so the screen must open.
            Widget tsbt = ParkerGame.showScreen("xxxy", node).findByName("tsbt");
            if (tsbt != null) {
                tsbt.setVisible(true);
            }
        } else {
            Strings.showToast(Strings.get("STR_XY_LOVE_INFO0"));
        }
    }

    public final void openMarriagePanel() {
        // Opens the upgrade panel only for a married player; otherwise the not-married toast
        // appears.
        if (spouseRecord != null) {
            getInstance().openUpgradePanel();
        } else {
            Strings.showToast(Strings.get("STR_XY_LOVE_INFO0"));
        }
    }

    public final void openUpgradePanel() {
        // Toggles xlup. When opening, a MarriageTextProvider built on this object is loaded with
        // the spouse record and used as the screen's data; nothing opens without a record.
        Widget panel = ParkerGame.findScene("xlup");
        if (panel != null) {
            panel.removeFromParent();
        } else if (spouseRecord != null) {
            GameEntity entity = new MarriageTextProvider(this);
            entity.loadInto(spouseRecord, entity.getMap());
            ParkerGame.showScreen("xlup", entity);
        }
    }

    public final void resumeAncientTombFlow() {
        // Reopens the tomb panel after leaving a tomb instance through fbtc; openAncientTomb
        // clears the flag, so this happens once.
        if (resumeAncientTomb) {
            openAncientTomb();
        }
    }

    public final void reloadAncientTomb() {
        // Asks for the tomb instance again, which also clears selectedInstanceId.
        requestAncientTomb();
    }

    public final void refreshLevelButton() {
        // Reruns the current floor button's enter script while the tomb panel is open.
        if (ParkerGame.findScene("xqgm") != null && currentLevelButton != null) {
            currentLevelButton.runEnterScript();
        }
    }

    public final void onProposeResult(int result, String name) {
        // Handles a propose result. Results 0 and 1 need the mgmg propose panel open; 2 and 3 are
        // handled either way.
        Widget panel = ParkerGame.findScene("mgmg");
        if (result >= 2 || panel != null) {
            // 0 means the proposal went out: the three token buttons are disabled and the
            // 60-second wait job 4109 starts unless it already runs.
            if (result == 0) {
                if (panel != null) {
                    for (int i = 0; i < 3; i++) {
                        PaddedWidget button = (PaddedWidget) panel.findByName("but" + i);
                        if (button != null) {
                            button.setEnabled(false);
                        }
                    }
                }
                feelingStartTime = RiskSceneController.getInstance().currentTime();
                if (!TaskWorker.instance.hasJob(this, 4109)) {
                    TaskWorker.instance.scheduleWithRepeat(this, 4109, 1000L, 60);
                }
            } else if (result == 1) {
                // 1 closes the panel, which is non-null here because a result below 2 gets this
                // far only with the panel open.
                panel.removeFromParent();
            } else if (result == 2 || result == 3) {
                // 2 and 3 end the wait, refresh the propose panel if it is still open, and toast
                // STR_XY_PROPOSE_INFO7 for 2 or STR_XY_PROPOSE_INFO8 with the name for 3.
                cancelProposeTimer();
                showProposePanel(true);
                String info7 = Strings.get("STR_XY_PROPOSE_INFO7");
                String info8 = String.format(Strings.get("STR_XY_PROPOSE_INFO8"), name);
                Strings.showToast(result != 2 ? info8 : info7);
            }
        }
    }

    public final void setTraceIds(JsonArray list) {
        // Replaces the trace ids for heaven box type 2, reusing the same list object. Each entry's
        // traceId is added, null included, and a null array leaves the list empty.
        if (traceIds == null) {
            traceIds = new ArrayList<>();
        }
        traceIds.clear();
        try {
            if (list != null) {
                int size = list.size();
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
        // Shows the marry button of the given view. A marriageWorth of 0 drops the spouse record
        // first, so the button shows the unmarried state.
        if (view != null) {
            try {
                PaddedWidget marry = (PaddedWidget) view.findByName("marry");
                if (marry != null) {
                    if (PlayerUnit.mainPlayer.getInt("marriageWorth") == 0) {
                        spouseRecord = null;
                    }
                    marry.setVisible(true);
                    Widget mask = marry.findByName("mask");
                    if (mask != null) {
                        // Married: the mask is hidden and maic is set to the held token's icon.
                        // Unmarried: maic shows the third propose token's icon and the mask is
                        // shown.
                        if (spouseRecord != null) {
                            mask.setVisible(false);
                            String tokenId = spouseRecord.getString("tokenId");
                            if (tokenId != null) {
                                String icon = GearManager.getInstance().resolveIcon(
                                        GearManager.getInstance().getSkillSpellTable().getRecord(tokenId));
                                if (icon != null) {
                                    PlayerUnit.mainPlayer.setProperty("maic", (Object) (icon + ",icon/item.tdpk"));
                                }
                            }
                        } else {
                            String icon = GearManager.getInstance().resolveIcon(
                                    GearManager.getInstance().getSkillSpellTable().getRecord(proposeItemTemplates[2]));
                            if (icon != null) {
                                PlayerUnit.mainPlayer.setProperty("maic", (Object) (icon + ",icon/item.tdpk"));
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
        // Needs a team of at least two members; otherwise nothing is sent or stored.
        TeamEntity team = TaskManager.getInstance().getTeam();
        if (team != null && team.getMemberCount() >= 2) {
            String teamId = team.getGId();
            try {
                ConnectionManager connection = ConnectionManager.getInstance();
                DataObject data = new DataObject();
                data.put("avatar", playerId);
                data.put("instance", instanceId);
                data.put("owner", teamId);
                data.put("type", type);
                data.put("group", group);
                connection.sendPacket(InstanceRequest.buildRequest("", "enterEvilDoor", data.toString()));
                // evilDoorActive is set before setCsbtVisible, which acts only while it is set, so
                // csbt is hidden here. The arguments are stored so the csbt command can send the
                // entry again.
                evilDoorActive = true;
                setCsbtVisible(false);
                setEvilDoorRecord(playerId, instanceId, type, group);
            } catch (DataException e) {
                e.printStackTrace();
            }
        }
    }

    public final void showWayGroupButton(boolean visible, JsonArray wayGroups) {
        // Clears wayGroups and stores the new array only when the button is shown. Type 10 makes
        // selhd open the heaven box hint, whose commands then pick from these way groups.
        this.wayGroups = null;
        Widget button = RiskSceneController.getInstance().getMainView().findByName("hdbt0");
        if (button != null) {
            if (visible) {
                button.setVisible(visible);
                ViewNode node = button.getListener();
                if (node == null) {
                    node = new ViewNode();
                }
                node.setInt("start", 1);
                node.setInt("type", 10);
                node.setValue("icon", "icon_hd_10," + GameConfig.cacheDirectory + gamePageNames[1]);
                this.wayGroups = wayGroups;
                node.addChild(button, true);
            } else {
                button.setVisible(visible);
            }
        }
    }

    public final void showTokenChangePanel(boolean onlyIfOpen, String tokenId) {
        // Fills the mcgu token change panel; with onlyIfOpen it only refreshes a panel that is
        // already open.
        if (ParkerGame.findScene("mcgu") != null || !onlyIfOpen) {
            Widget panel = ParkerGame.showScreen("mcgu", null);
            // A null tokenId falls back to the spouse record's token. A given tokenId is taken as
            // the newly held token and brings the STR_XY_LOVE_INFO5 toast.
            if (tokenId == null) {
                if (spouseRecord != null) {
                    try {
                        tokenId = spouseRecord.getString("tokenId");
                    } catch (DataException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Strings.showToast(Strings.get("STR_XY_LOVE_INFO5"));
            }
            if (panel != null) {
                // INFO0 and INFO1 each hold three semicolon-separated parts, one per token; colors
                // take levelColors entries 1, 3 and 4.
                String[] infos = Strings.get("STR_XY_PROPOSE_INFO0").split(";");
                String[] prices = Strings.get("STR_XY_PROPOSE_INFO1").split(";");
                String info2 = Strings.get("STR_XY_PROPOSE_INFO2");
                String buy = Strings.get("STR_BUY");
                String change = Strings.get("STR_XY_LOVE_INFO3");
                int[] colors = {levelColors[1], levelColors[3], levelColors[4]};
                for (int i = 0; i < 3; i++) {
                    Widget item = panel.findByName("item" + i);
                    PaddedWidget button = (PaddedWidget) panel.findByName("but" + i);
                    if (item != null && button != null) {
                        ViewNode node = new ViewNode();
                        node.addChild(item, true);
                        DataObject template = GearManager.getInstance().getSkillSpellTable().getRecord(proposeItemTemplates[i]);
                        if (template != null) {
                            String name = null;
                            try {
                                name = template.getString("name");
                            } catch (DataException e) {
                                e.printStackTrace();
                            }
                            String icon = GearManager.getInstance().resolveIcon(template);
                            int count = CooldownArc.getInstance().countItem(getDataField(i, "itemTemplateId"));
                            if (name != null && icon != null) {
                                node.setValue("name", name);
                                node.setValue("icon", icon + ",icon/item.tdpk");
                                node.setValue("info", infos[i]);
                                GameUtils.setLabelInt(item, "info", colors[i]);
                                // Each button starts as buy(i); owning one or more of that token
                                // switches it to change(i) with the change label.
                                button.setActivateScript("buy(" + i + ")");
                                button.setEnabled(true);
                                if (count > 0) {
                                    button.setText(change);
                                    button.setActivateScript("change(" + i + ")");
                                } else {
                                    button.setText(buy);
                                }
                                // The held token's button is hidden and shows STR_XY_LOVE_INFO2 in
                                // place of a count and price.
                                if (proposeItemTemplates[i].equals(tokenId)) {
                                    button.setVisible(false);
                                    node.setValue("count", Strings.get("STR_XY_LOVE_INFO2"));
                                } else {
                                    node.setValue("count", String.format(info2, Integer.toString(count)));
                                    node.setValue("cost", String.format(prices[i], Integer.toString(buyPrices[i])));
                                }
                            }
                        }
                        PaddedWidget itemButton = (PaddedWidget) item.findByName("item");
                        if (itemButton != null) {
                            itemButton.setActivateScript("item(" + i + ")");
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
        // Each case gives true when the panel it updates is gone or its wait is over, and false
        // otherwise.
        switch (timerId) {
            case 4108:
                if (trialState == 0) {
                    Widget w = ParkerGame.findScene("mtcu");
                    if (w == null) {
                        return true;
                    }
                    // Seconds left of the 60-second invite: 15500 ms after inviteTime leaves 44500
                    // ms, shown as 44. State 0 updates the mtcu confirm panel, state 1 the mtro
                    // match panel, and the panel closes when the time runs out.
                    long time = 60000L - (RiskSceneController.getInstance().currentTime() - inviteTime);
                    if (time <= 0L) {
                        w.removeFromParent();
                        return true;
                    }
                    GameUtils.setLabelText(w, "time", String.valueOf(time / 1000L));
                } else if (trialState == 1) {
                    Widget w = ParkerGame.findScene("mtro");
                    if (w == null) {
                        return true;
                    }
                    long time = 60000L - (RiskSceneController.getInstance().currentTime() - inviteTime);
                    if (time <= 0L) {
                        w.removeFromParent();
                        return true;
                    }
                    GameUtils.setLabelText(w, "time", String.valueOf(time / 1000L));
                }
                return false;
            case 4109: {
                // mgmg open means this player proposed; otherwise an open mrmg means this player
                // received the proposal.
                Widget panel = ParkerGame.findScene("mgmg");
                boolean isSender;
                if (panel == null) {
                    panel = ParkerGame.findScene("mrmg");
                    if (panel == null) {
                        return true;
                    }
                    isSender = false;
                } else {
                    isSender = true;
                }
                // Both sides count 60 seconds from feelingStartTime; the proposer's text names
                // partnerName, the receiver's the stored targetName.
                long time = 60000L - (RiskSceneController.getInstance().currentTime() - feelingStartTime);
                if (time > 0L) {
                    ReflowText area = (ReflowText) panel.findByName("area");
                    if (area != null) {
                        if (isSender) {
                            area.setText(String.format(Strings.get("STR_XY_PROPOSE_INFO5"), partnerName,
                                    Long.toString(time / 1000L)));
                        } else {
                            ViewNode node = panel.getListener();
                            if (node != null) {
                                String name = node.getString("targetName");
                                area.setText(String.format(Strings.get("STR_XY_PROPOSE_INFO6"), name,
                                        Long.toString(time / 1000L)));
                            }
                        }
                    }
                    return false;
                }
                // At timeout only the receiver's panel closes; the proposer's stays open for the
                // result.
                if (!isSender) {
                    panel.removeFromParent();
                }
                return true;
            }
            case 4110: {
                Widget divorcePanel = ParkerGame.findScene("divo");
                // The initiator's divo panel counts 70 seconds, the receiver's doed dialog 60:
                // 12000 ms after the start the dialog shows 48.
                long time = RiskSceneController.getInstance().currentTime() - divorceStartTime;
                if (divorcePanel != null) {
                    long remainTime = 70000L - time;
                    if (remainTime > 0L) {
                        TextLabel label = (TextLabel) divorcePanel.findByName("time");
                        if (label != null) {
                            label.setText(String.format(Strings.get("STR_XY_PROPOSE_INFO5"), partnerName,
                                    Long.toString(remainTime / 1000L)));
                        }
                        return false;
                    }
                    onDivorceTimeout();
                    return true;
                }
                Widget divorceDialog = ParkerGame.findScene("doed");
                if (divorceDialog != null) {
                    long remainTime = 60000L - time;
                    ViewNode node = divorceDialog.getListener();
                    if (node != null) {
                        if (remainTime > 0L) {
                            String name = node.getString("targetName");
                            String message = String.format(Strings.get("STR_XY_DIVORCE_ALTER10"), name,
                                    Long.toString(remainTime / 1000L));
                            ReflowText mess = (ReflowText) divorceDialog.findByName("mess");
                            if (mess != null) {
                                mess.setText(message);
                            }
                            return false;
                        }
                        onDivorceTimeout();
                        return true;
                    }
                }
                // With neither divorce panel open the case gives false.
                return false;
            }
            case 4111: {
                // Decrements the tomb countdown; at zero or below it starts again at 3600.
                countdown--;
                if (countdown <= 0) {
                    countdown = 3600;
                }
                Widget w = ParkerGame.findScene("xqgm");
                if (w != null) {
                    GameUtils.setLabelText(w, "time", GameUtils.formatDuration(countdown));
                }
                break;
            }
            case 4112:
                // The roll job gives true once gmsz is closed; its end is handled in onRemoved.
                if (ParkerGame.findScene("gmsz") == null) {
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
        if ("hdui".equals(command)) { // the HUD's activity button: the instances' counts, then the panel
            requestActivityCounts();
            return true;
        }
        // Commands go down a fixed chain, and shared names such as item, buy, okbuy, agree or
        // close reach the earliest open panel in this order: dungeon alert, activity guide, team
        // join, ranking, instance, risk, boss, trial confirm, match, feeling, propose alert,
        // propose, received proposal, divorce, divorce request, upgrade, token change, tomb, tomb
        // hint.
        if (handleDungeonWarning(command)) {
            handled = true;
        } else if (handleHeavenAction(command, args)) {
            handled = true;
        } else if (handleJoinAction(command, args)) {
            handled = true;
        } else {
            Widget ranking = ParkerGame.findScene("jsph");
            boolean rankingHandled;
            if (ranking != null) {
                // cloph closes the ranking; slph asks for the avatar of the chosen row.
                if ("cloph".equals(command)) {
                    ranking.removeFromParent();
                    rankingHandled = true;
                } else if ("slph".equals(command)) {
                    ViewNode node = (ViewNode) args[0];
                    if (node != null) {
                        String avatarId = node.getString("avatarId");
                        if (avatarId != null) {
                            FriendManager.getInstance().queryAvatarInfo(avatarId);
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
                if (ParkerGame.findScene("risk") != null) {
                    if ("csbt".equals(command)) {
                        // csbt sends the last evil door entry again, only when all four stored
                        // values are present.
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
                            // start 0 rows only toast their info. Others act by type: 2 heaven box
                            // hint by trace, 3 boss status, 6 double experience time, 10 way-group
                            // hint, 11 SpecialActivity.
                            if (node.getInt("start") == 0) {
                                String info = node.getString("info");
                                if (info != null) {
                                    Strings.showToast(info);
                                }
                            } else {
                                switch (node.getInt("type")) {
                                    case 2: {
                                        // Type 2 toggles hdts. It opens only while
                                        // MapScene.serviceNpcAdded is set, and sets heavenBoxType
                                        // 2 so the hint's commands use traceIds.
                                        Widget hdts = ParkerGame.findScene("hdts");
                                        if (hdts != null) {
                                            hdts.removeFromParent();
                                            break;
                                        }
                                        if (MapScene.serviceNpcAdded) {
                                            heavenBoxType = 2;
                                            Scene scene = ParkerGame.loadGroup("hdts", null);
                                            if (scene != null) {
                                                ReflowText info = (ReflowText) scene.findByName("info");
                                                StringBuffer sb = new StringBuffer();
                                                if (info != null) {
                                                    sb.append(Strings.get("STR_MJZMZ"));
                                                    if (targetName != null) {
                                                        sb.append(GameUtils.formatString("<sp ct=\"green\">%s</sp>", targetName));
                                                    }
                                                    info.setText(sb.append(Strings.get("STR_SCKQ")).toString());
                                                }
                                            }
                                            ParkerGame.releaseGroup(scene);
                                        }
                                        break;
                                    }
                                    case 3:
                                        requestBossStatus();
                                        break;
                                    case 6: {
                                        String time = getTriggerTime();
                                        if (!GameUtils.isEmptyString(time)) {
                                            Strings.showToast(time.concat(Strings.get("STR_DOUBLE_EXP")));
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
                    Widget trialConfirm = ParkerGame.findScene("mtcu");
                    boolean trialHandled;
                    if (trialConfirm != null) {
                        // agree sends confirm 1; reject and close both send 2. Each closes mtcu.
                        if ("agree".equals(command)) {
                            sendTrialConfirm(1);
                            trialConfirm.removeFromParent();
                            trialHandled = true;
                        } else if ("reject".equals(command)) {
                            sendTrialConfirm(2);
                            trialConfirm.removeFromParent();
                            trialHandled = true;
                        } else if ("close".equals(command)) {
                            sendTrialConfirm(2);
                            trialConfirm.removeFromParent();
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
                        Widget matchPanel = ParkerGame.findScene("mtro");
                        boolean matchHandled;
                        if (matchPanel != null) {
                            if ("invite".equals(command)) {
                                // invite needs level 35, a team of exactly two led by this player,
                                // and a partner of the other gender at level 35 or more. A failed
                                // check shows a toast or a team(n) dialog; success sends
                                // trialApply for Instance-050001.
                                if (PlayerUnit.mainPlayer.getLevel() < 35) {
                                    Strings.showToast(Strings.get("STR_XY_LEVEL_ALTERT"));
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
                                            Strings.showToast(Strings.get("STR_XY_TEAM_ALTERT5"));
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
                                                } else if (partner.getLevel() < 35) {
                                                    showTeamDialog(Strings.get("STR_XY_TEAM_BUTTON1"),
                                                            Strings.get("STR_XY_TEAM_ALTERT4"), "team(4)");
                                                } else {
                                                    String player = RiskSceneController.getInstance().getPlayerId();
                                                    try {
                                                        DataObject data = new DataObject();
                                                        data.put("instanceId", "Instance-050001");
                                                        Packet packet = BaseRequest.buildRequest(player, "trialApply",
                                                                data.toString());
                                                        ConnectionManager.getInstance().sendPacket(packet);
                                                        Strings.showToast(Strings.get("STR_XY_TEAM_ALTERT6"));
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
                            } else if (ParkerGame.findScene("alert") != null) {
                                if ("team".equals(command)) {
                                    // team 0 and 1 refresh panel slot 3; team 2 to 4 refresh slot
                                    // 0.
                                    switch (Integer.parseInt((String) args[0])) {
                                        case 0:
                                        case 1:
                                            TaskManager.getInstance();
                                            TaskManager.refreshPanelSlot(3);
                                            break;
                                        case 2:
                                        case 3:
                                        case 4:
                                            TaskManager.getInstance();
                                            TaskManager.refreshPanelSlot(0);
                                            break;
                                        default:
                                            break;
                                    }
                                    matchHandled = true;
                                } else if ("cancel".equals(command)) {
                                    // cancel closes the match panel while an alert is open.
                                    matchPanel.removeFromParent();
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
                            Widget feelingPanel = ParkerGame.findScene("mggu");
                            boolean feelingHandled;
                            if (feelingPanel != null) {
                                ViewNode node = feelingPanel.getListener();
                                if (node != null) {
                                    if ("give".equals(command)) {
                                        // give sends the item picked through selectFeelingItem to
                                        // the stored target with autoBuy set; both values must be
                                        // present.
                                        String itemId = node.getString("itemId");
                                        String targetId = node.getString("targetId");
                                        if (targetId != null && itemId != null) {
                                            String player = RiskSceneController.getInstance().getPlayerId();
                                            try {
                                                DataObject data = new DataObject();
                                                data.put("targetId", targetId);
                                                data.put("autoBuy", true);
                                                data.put("itemId", itemId);
                                                Packet packet = BaseRequest.buildRequest(player, "sendFeelingItem",
                                                        data.toString());
                                                ConnectionManager.getInstance().sendPacket(packet);
                                            } catch (DataException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        feelingHandled = true;
                                    } else if ("item".equals(command)) {
                                        int index = Integer.parseInt((String) args[0]);
                                        Widget itemPanel = ParkerGame.findScene("mggu");
                                        if (itemPanel != null) {
                                            PaddedWidget giveButton = (PaddedWidget) itemPanel.findByName("givebt");
                                            if (giveButton != null) {
                                                giveButton.setEnabled(true);
                                            }
                                            ViewNode itemNode = itemPanel.getListener();
                                            if (itemNode != null) {
                                                int feeling = itemNode.getInt("feeling");
                                                // Preview: target is the item's threshold plus the
                                                // current feeling, so feeling 2000 with item 2 gives
                                                // 3500. Item 5 caps the target at 100000, and at a
                                                // feeling of 100000 it disables give instead.
                                                int target = feelingThresholds[index] + feeling;
                                                if (index == 5 && feeling >= 100000) {
                                                    Strings.showToast(Strings.get("STR_XY_FEELING_INFO0"));
                                                    if (giveButton != null) {
                                                        giveButton.setEnabled(false);
                                                    }
                                                } else {
                                                    if (index == 5) {
                                                        target = 100000;
                                                    }
                                                    ReflowText area0 = (ReflowText) itemPanel.findByName("area0");
                                                    if (area0 != null) {
                                                        area0.setText(String.format(Strings.get("STR_XY_FEELING_INFO2"),
                                                                Integer.toString(feeling), Integer.toString(target)));
                                                    }
                                                    ReflowText area1 = (ReflowText) itemPanel.findByName("area1");
                                                    if (area1 != null) {
                                                        String cost = Strings.get("STR_XY_FEELING_INFO1")
                                                                + feelingItemPrices[index];
                                                        // Items 0 and 1 are priced with STR_GOLD, the others
                                                        // with STR_SUPERMONEY.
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
                                if (ParkerGame.findScene("alert") != null) {
                                    if ("propose".equals(command)) {
                                        // propose(n) from showProposeDialog: 0 and 1 refresh slot
                                        // 3, 2 and 3 slot 0, and 4 opens the feeling panel for the
                                        // stored partner with partnerWorth as the feeling.
                                        switch (Integer.parseInt((String) args[0])) {
                                            case 0:
                                            case 1:
                                                TaskManager.getInstance();
                                                TaskManager.refreshPanelSlot(3);
                                                break;
                                            case 2:
                                            case 3:
                                                TaskManager.getInstance();
                                                TaskManager.refreshPanelSlot(0);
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
                                            // divorce(n) from showDivorceDialog refreshes slot 3
                                            // for 0 and slot 0 for 1.
                                            int index = Integer.parseInt((String) args[0]);
                                            if (index == 0) {
                                                TaskManager.getInstance();
                                                TaskManager.refreshPanelSlot(3);
                                            } else if (index == 1) {
                                                TaskManager.getInstance();
                                                TaskManager.refreshPanelSlot(0);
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
                                    if (ParkerGame.findScene("mgmg") != null) {
                                        if ("propose".equals(command)) {
                                            int index = Integer.parseInt((String) args[0]);
                                            // propose sends the token at dataRecord entry index to
                                            // the partner captured by propose().
                                            String targetId = this.partnerId;
                                            String tokenId = getDataField(index, "itemTemplateId");
                                            String player = RiskSceneController.getInstance().getPlayerId();
                                            try {
                                                DataObject data = new DataObject();
                                                data.put("targetId", targetId);
                                                data.put("tokenId", tokenId);
                                                Packet packet = BaseRequest.buildRequest(player, "propose", data.toString());
                                                ConnectionManager.getInstance().sendPacket(packet);
                                            } catch (DataException e) {
                                                e.printStackTrace();
                                            }
                                            proposeHandled = true;
                                        } else if ("buy".equals(command)) {
                                            int index = Integer.parseInt((String) args[0]);
                                            switch (index) {
                                                case 0:
                                                    // Token 0 is paid in money and needs buyPrices[0] *
                                                    // 10000, which is 3000000. Tokens 1 and 2 need their
                                                    // price in super money. Passing opens the buy
                                                    // confirmation.
                                                    if (PlayerUnit.mainPlayer.getMoney() < buyPrices[0] * 10000) {
                                                        Strings.showToast(Strings.get("STR_XY_PROPOSE_INFO4"));
                                                        break;
                                                    }
                                                    confirmBuyToken(index);
                                                    break;
                                                case 1:
                                                case 2:
                                                    if (PlayerUnit.mainPlayer.getSuperMoney() < buyPrices[index]) {
                                                        GameUtils.showNoMoneyDialog();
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
                                                CooldownArc.showItemDetail(tpl);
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
                                        Widget receivedPanel = ParkerGame.findScene("mrmg");
                                        boolean receivedHandled;
                                        if (receivedPanel != null) {
                                            ViewNode node = receivedPanel.getListener();
                                            if (node != null) {
                                                String targetId = node.getString("targetId");
                                                String tokenId = node.getString("tokenId");
                                                String name = node.getString("targetName");
                                                // The received proposal's target, token and name
                                                // were stored by showProposeReceived.
                                                if ("agree".equals(command)) {
                                                    if (targetId != null) {
                                                        String player = RiskSceneController.getInstance().getPlayerId();
                                                        try {
                                                            DataObject data = new DataObject();
                                                            data.put("targetId", targetId);
                                                            Packet packet = BaseRequest.buildRequest(player, "agreePropose",
                                                                    data.toString());
                                                            ConnectionManager.getInstance().sendPacket(packet);
                                                        } catch (DataException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    receivedHandled = true;
                                                } else if ("reject".equals(command)) {
                                                    // reject only asks for confirmation. okreject sends
                                                    // refusePropose with the token, stops the wait job
                                                    // and closes the panel.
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
                                                            Packet packet = BaseRequest.buildRequest(player, "refusePropose",
                                                                    data.toString());
                                                            ConnectionManager.getInstance().sendPacket(packet);
                                                        } catch (DataException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    cancelProposeTimer();
                                                    receivedPanel.removeFromParent();
                                                    receivedHandled = true;
                                                } else if ("item".equals(command)) {
                                                    if (tokenId != null) {
                                                        CooldownArc.getInstance();
                                                        CooldownArc.showItemDetail(tokenId);
                                                    }
                                                    receivedHandled = true;
                                                } else if ("close".equals(command)) {
                                                    cancelProposeTimer();
                                                    receivedPanel.removeFromParent();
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
                                            Widget divorcePanel = ParkerGame.findScene("divo");
                                            boolean divorceHandled;
                                            if (divorcePanel != null) {
                                                if ("hpfs".equals(command)) {
                                                    TeamEntity team = TaskManager.getInstance().getTeam();
                                                    // hpfs (mutual divorce) needs a team of exactly two
                                                    // led by this player, a partner who is the spouse,
                                                    // on the same map and present in the scene; then the
                                                    // okdivorce confirmation appears. The labelled block
                                                    // is left early when the partner is not the spouse.
                                                    divorceCheck: {
                                                        if (team == null) {
                                                            showDivorceDialog(Strings.get("STR_XY_TEAM_BUTTON0"),
                                                                    Strings.get("STR_XY_DIVORCE_ALTER1"), "divorce(0)");
                                                        } else {
                                                            boolean ready = isSelfReady();
                                                            int memberCount = team.getMemberCount();
                                                            if (!ready && memberCount != 1) {
                                                                Strings.showToast(Strings.get("STR_XY_DIVORCE_ALTER2"));
                                                            } else if (memberCount != 2) {
                                                                showDivorceDialog(Strings.get("STR_XY_TEAM_BUTTON0"),
                                                                        Strings.get("STR_XY_DIVORCE_ALTER1"), "divorce(1)");
                                                            } else {
                                                                PlayerUnit partner = getPartnerMember();
                                                                if (partner != null) {
                                                                    String name = partner.getName();
                                                                    String id = partner.getGId();
                                                                    if (id != null) {
                                                                        // partnerName is captured here; the divorce wait
                                                                        // text in execute shows it.
                                                                        partnerName = name;
                                                                        this.partnerId = id;
                                                                        if (!id.equals(getSpouseId())) {
                                                                            Strings.showToast(String.format(
                                                                                    Strings.get("STR_XY_DIVORCE_ALTER3"), name));
                                                                            break divorceCheck;
                                                                        }
                                                                    }
                                                                    if (PlayerUnit.mainPlayer.getMapId() == partner.getMapId()
                                                                            && MapScene.instance.hasPlayerWithGid(id)) {
                                                                        showDivorceDialog(Strings.get("STR_OK"),
                                                                                String.format(Strings.get("STR_XY_DIVORCE_ALTER9"),
                                                                                        partnerName), "okdivorce");
                                                                    } else {
                                                                        Strings.showToast(Strings.get("STR_XY_DIVORCE_ALTER4"));
                                                                    }
                                                                } else {
                                                                    AppLog.error("getAnotherTeamate == null");
                                                                }
                                                            }
                                                        }
                                                    }
                                                    divorceHandled = true;
                                                } else if ("qzlh".equals(command)) {
                                                    // qzlh asks to confirm a forced divorce naming the
                                                    // spouse; okqzlh then sends forceDivorce.
                                                    showDivorceDialog(Strings.get("STR_OK"),
                                                            String.format(Strings.get("STR_XY_DIVORCE_ALTER7"), getSpouseName()),
                                                            "okqzlh");
                                                    divorceHandled = true;
                                                } else if ("okdivorce".equals(command)) {
                                                    Packet packet = BaseRequest.buildRequest(
                                                            RiskSceneController.getInstance().getPlayerId(), "divorce", "{}");
                                                    ConnectionManager.getInstance().sendPacket(packet);
                                                    divorceHandled = true;
                                                } else if ("okqzlh".equals(command)) {
                                                    Packet packet = BaseRequest.buildRequest(
                                                            RiskSceneController.getInstance().getPlayerId(), "forceDivorce", "{}");
                                                    ConnectionManager.getInstance().sendPacket(packet);
                                                    divorceHandled = true;
                                                } else if ("close".equals(command)) {
                                                    divorcePanel.removeFromParent();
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
                                                if (ParkerGame.findScene("doed") != null) {
                                                    if ("okdivorce".equals(command)) {
                                                        // On the receiver's doed dialog okdivorce agrees.
                                                        // timeoutPending is set before the timer is
                                                        // cancelled, so a following onDivorceTimeout skips
                                                        // its toast.
                                                        Packet packet = BaseRequest.buildRequest(
                                                                RiskSceneController.getInstance().getPlayerId(),
                                                                "agreeDivorce", "{}");
                                                        ConnectionManager.getInstance().sendPacket(packet);
                                                        timeoutPending = true;
                                                        ParkerGame.findScene("doed").removeFromParent();
                                                        cancelDivorceTimer();
                                                        divorceRequestHandled = true;
                                                    } else if ("okdivorce".equals(command)) {
                                                        sendRefuseDivorce();
                                                        cancelDivorceTimer();
                                                        divorceRequestHandled = true;
                                                    } else if ("cancel".equals(command)) {
                                                        // cancel refuses and stops the wait.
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
                                                    if (ParkerGame.findScene("mcgu") != null) {
                                                        if ("change".equals(command)) {
                                                            // change keeps the index for okchange and upgrades
                                                            // at once, unless checkChangeLimit asks for
                                                            // confirmation first.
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
                                                                    if (PlayerUnit.mainPlayer.getMoney() < buyPrices[0] * 10000) {
                                                                        Strings.showToast(Strings.get("STR_XY_PROPOSE_INFO4"));
                                                                        break;
                                                                    }
                                                                    confirmBuyToken(index);
                                                                    break;
                                                                case 1:
                                                                case 2:
                                                                    if (PlayerUnit.mainPlayer.getSuperMoney() < buyPrices[index]) {
                                                                        GameUtils.showNoMoneyDialog();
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
                                                            // item shows the token template directly from
                                                            // proposeItemTemplates, while the propose panel
                                                            // reads it from dataRecord.
                                                            int index = Integer.parseInt((String) args[0]);
                                                            CooldownArc.getInstance();
                                                            CooldownArc.showItemDetail(proposeItemTemplates[index]);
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
                                                        if (ParkerGame.findScene("xqgm") != null) {
                                                            if ("giveup".equals(command)) {
                                                                // giveup asks for confirmation only when not inside
                                                                // a tomb instance; okgiveup needs a positive action
                                                                // value.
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
                                                                        Packet packet = InstanceRequest.buildRequest("",
                                                                                "giveupAncientTomInstance", data.toString());
                                                                        ConnectionManager.getInstance().sendPacket(packet);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Strings.showToast(Strings.get("STR_GUMU_GIVEUP2"));
                                                                }
                                                                tombHandled = true;
                                                            } else if ("about".equals(command)) {
                                                                GameUtils.showItemDescription(Strings.get("STR_GMJS"), "tomb");
                                                                tombHandled = true;
                                                            } else if ("reward".equals(command)) {
                                                                ViewNode node = (ViewNode) args[0];
                                                                if (node != null) {
                                                                    String tpl = node.getString("itemTpl");
                                                                    if (tpl != null) {
                                                                        CooldownArc.getInstance();
                                                                        CooldownArc.showItemDetail(tpl);
                                                                    }
                                                                }
                                                                tombHandled = true;
                                                            } else if ("level".equals(command)) {
                                                                // level works only outside an instance, and with no
                                                                // action value it offers to buy some. State 1 enters
                                                                // the chosen floor instance. State 2 toggles the
                                                                // gmsz roll panel, hides its enter button and asks
                                                                // for a random instance, which onRandomInstance
                                                                // plays.
                                                                if (!inInstance) {
                                                                    if (actionValue > 0) {
                                                                        ViewNode node = (ViewNode) args[0];
                                                                        if (node != null) {
                                                                            switch (node.getInt("state")) {
                                                                                case 1:
                                                                                    enterAncientTomb(selectedInstanceId);
                                                                                    break;
                                                                                case 2: {
                                                                                    Widget selectPanel = ParkerGame.findScene("gmsz");
                                                                                    if (selectPanel != null) {
                                                                                        selectPanel.removeFromParent();
                                                                                        break;
                                                                                    }
                                                                                    Widget newSelectPanel = ParkerGame.showScreen("gmsz", null);
                                                                                    if (newSelectPanel != null) {
                                                                                        Widget enter = newSelectPanel.findByName("enter");
                                                                                        if (enter != null) {
                                                                                            enter.setVisible(false);
                                                                                        }
                                                                                    }
                                                                                    try {
                                                                                        String player = RiskSceneController.getInstance().getPlayerId();
                                                                                        DataObject data = new DataObject();
                                                                                        data.put("groupId", "InstanceGroup-060000");
                                                                                        data.put("dest", player);
                                                                                        Packet packet = InstanceRequest.buildRequest(player,
                                                                                                "randomInstanceId", data.toString());
                                                                                        ConnectionManager.getInstance().sendPacket(packet);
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
                                                                Widget selectPanel = ParkerGame.findScene("gmsz");
                                                                if (selectPanel != null) {
                                                                    selectPanel.removeFromParent();
                                                                }
                                                                // enter closes the roll panel and enters the rolled
                                                                // instance.
                                                                enterAncientTomb(selectedInstanceId);
                                                                tombHandled = true;
                                                            } else if ("add".equals(command)) {
                                                                requestBuyActionValue(false);
                                                                tombHandled = true;
                                                            } else if ("okbuy".equals(command)) {
                                                                // okbuy compares super money with the price stored
                                                                // by showBuyActionValue.
                                                                if (PlayerUnit.mainPlayer.getSuperMoney() < buyPrice) {
                                                                    GameUtils.showNoMoneyDialog();
                                                                } else {
                                                                    try {
                                                                        Packet packet = InstanceRequest.buildRequest(
                                                                                RiskSceneController.getInstance().getPlayerId(),
                                                                                "buyActionValueGoods", "{}");
                                                                        ConnectionManager.getInstance().sendPacket(packet);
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
                                                            // Last step: gmzybt on the gmzy hint opens the tomb.
                                                            // handled ends false when no step claimed the
                                                            // command.
                                                            if (ParkerGame.findScene("gmzy") != null && "gmzybt".equals(command)) {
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
        // Handles the end of jobs by id: 4108 closes mtcu, 4110 runs the divorce timeout, and 4112
        // shows the roll panel's enter button and puts the rolled instance's icon on the current
        // floor button. Other ids do nothing.
        switch (timerId) {
            case 4108: {
                Widget w = ParkerGame.findScene("mtcu");
                if (w != null) {
                    w.removeFromParent();
                }
                break;
            }
            case 4110:
                onDivorceTimeout();
                break;
            case 4112: {
                Widget selectPanel = ParkerGame.findScene("gmsz");
                if (selectPanel != null) {
                    Widget enter = selectPanel.findByName("enter");
                    if (enter != null) {
                        enter.setVisible(true);
                    }
                    if (selectedInstanceId != null && currentLevelButton != null) {
                        ViewNode node = currentLevelButton.getListener();
                        if (node != null) {
                            String icon = getInstanceIcon("InstanceGroup-060000", selectedInstanceId);
                            if (icon != null) {
                                node.setValue("icon", icon);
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
        // Draws the per-group counts reply in the way requestType, set by the method that sent the
        // request, asks for; null or empty counts draw nothing.
        if (counts != null && counts.size() > 0) {
            try {
                switch (requestType) {
                    case 1:
                        if (counts != null) {
                            int length = counts.size();
                            if (length > 0) {
                                // Case 1: each count record's group, count and the group's
                                // maxTimes are gathered, but only the first group's values are
                                // shown and used.
                                String[] groupIds = new String[length];
                                int[] times = new int[length];
                                int[] maxTimes = new int[length];
                                for (int i = 0; i < length; i++) {
                                    DataObject record = counts.getObject(i);
                                    groupIds[i] = record.getString("instanceGroupId");
                                    times[i] = record.getInt("count");
                                    maxTimes[i] = GearManager.getInstance().getVehicleGradeTable().getRecord(groupIds[i])
                                            .getInt("maxTimes");
                                }
                                JsonArray instances = GearManager.getInstance().getVehicleGradeTable().getRecord(groupIds[0])
                                        .getArray("instances");
                                int size = instances.size();
                                sortedInstances.clear();
                                // The first group's instances become SortEntry values from id,
                                // icon and minLevel, sorted with OrderComparator.
                                for (int i = 0; i < size; i++) {
                                    String id = instances.getObject(i).getString("instanceId");
                                    String icon = instances.getObject(i).getString("icon");
                                    int minLevel = instances.getObject(i).getInt("minLevel");
                                    sortedInstances.add(new SortEntry(this, id, icon, minLevel));
                                }
                                OrderComparator comparator = new OrderComparator(this);
                                Collections.sort(sortedInstances, comparator);
                                ViewNode node = new ViewNode();
                                Layer layer = ParkerGame.loadScreen("cgmui", node);
                                node.setValue("times", times[0] + "/" + maxTimes[0]);
                                int level = PlayerUnit.mainPlayer.getLevel();
                                SelectionGroup options = (SelectionGroup) layer.findByName("xglt");
                                options.clearChildren();
                                for (int i = 0; i < size; i++) {
                                    Option option = (Option) options.addEmptyChild();
                                    TiledImage image = (TiledImage) option.findByName("icon");
                                    // Option images follow slot position, icon_cg_01 for the
                                    // first. Options above the player's level are disabled, and
                                    // the others run slxg with the instance id.
                                    image.setImageSuffix(GameConfig.cacheDirectory + "instance.tdpk");
                                    image.setImageName(GameConfig.cacheDirectory + "icon_cg_0" + (i + 1));
                                    SortEntry entry = (SortEntry) sortedInstances.elementAt(i);
                                    int minLevel = entry.order;
                                    String id = entry.name;
                                    if (minLevel > level) {
                                        option.setEnabled(false);
                                    } else {
                                        option.setActivateScript("slxg".concat("(").concat(id).concat(")"));
                                    }
                                }
                                // Five reward buttons are bound from guideTemplate-57's data
                                // array.
                                String[] rewardButtons = {"jlbt0", "jlbt1", "jlbt2", "jlbt3", "jlbt4"};
                                DataObject guide = GearManager.getInstance().getPetSkillTable().getRecord("guideTemplate-57");
                                if (guide != null) {
                                    JsonArray rewards = guide.getArray("data");
                                    if (rewards != null && rewards.size() > 0) {
                                        for (int i = 0; i < rewardButtons.length; i++) {
                                            String tpl = rewards.getString(i);
                                            if (tpl != null) {
                                                String icon = GearManager.getInstance().resolveIcon(
                                                        GearManager.getInstance().getSkillSpellTable().getRecord(tpl));
                                                if (icon != null) {
                                                    ViewNode rewardNode = new ViewNode();
                                                    rewardNode.setValue("icon", icon.concat(",").concat("icon/item.tdpk"));
                                                    rewardNode.setValue("itemTpl", tpl);
                                                    rewardNode.addChild(layer.findByName(rewardButtons[i]), true);
                                                }
                                            }
                                        }
                                    }
                                }
                                ParkerGame.releaseScreen(layer);
                            }
                        }
                        break;
                    case 2: {
                        // Case 2 writes count/maxTimes of InstanceGroup-7100 to an open hdjy
                        // panel, for example 1/3.
                        Widget panel = ParkerGame.findScene("hdjy");
                        if (panel != null) {
                            int count = counts.getObject(0).getInt("count");
                            DataObject group = GearManager.getInstance().getVehicleGradeTable().getRecord("InstanceGroup-7100");
                            if (group != null) {
                                int maxTimes = group.getInt("maxTimes");
                                ViewNode node = panel.getListener();
                                if (node != null) {
                                    node.setValue("count", count + "/" + maxTimes);
                                }
                            }
                        }
                        break;
                    }
                    case 3:
                        // Case 3 rebuilds the activity guide panel from the counts.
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
        // Keeps the latest evil door entry on one reused node, read by the csbt and csljqw
        // commands.
        if (evilDoorArgs == null) {
            evilDoorArgs = new ViewNode();
        }
        evilDoorArgs.setValue("avatarId", playerId);
        evilDoorArgs.setValue("instance", instanceId);
        evilDoorArgs.setValue("type", type);
        evilDoorArgs.setValue("group", group);
    }

    public final void setCsbtVisible(boolean visible) {
        // Changes csbt only while evilDoorActive is set.
        if (evilDoorActive) {
            Widget w = RiskSceneController.getInstance().getMainView().findByName("csbt");
            if (w != null) {
                w.setVisible(visible);
            }
        }
    }

    /** The server took him into the instance (createInstance) or back out of it (exitInstance, no instance): the panels follow. */
    public final void setInstance(String instance) {
        // Any non-null id counts as inside. On exit instanceId keeps its last value and only the
        // panels are refreshed.
        inInstance = instance != null;
        if (inInstance) {
            instanceId = instance;
            TaskManager.getInstance().clearDialogueBoxes(); // the dialogue that sent him in (the elder's) closes as he goes
            // onInstanceChanged builds the group's panel before refreshInstancePanels reads
            // inInstance.
            onInstanceChanged();
        }
        refreshInstancePanels();
    }

    /** The reward items of the group's activity (its guide record's guideId, an actawards record) on the panel's buttons prefix0... */
    private static void bindGuideRewards(Widget panel, String groupId, String prefix, int count) throws DataException {
        TemplateCatalog catalog = GearManager.getInstance().getHornTable();
        Enumeration keys = catalog.getTemplateKeys();
        while (keys.hasMoreElements()) {
            DataObject guide = catalog.getRecord((String) keys.nextElement());
            // Only the first guide record naming the group is used; up to count items of its award
            // list go to prefix0, prefix1 and so on.
            if (guide != null && groupId.equals(guide.getString("instanceGroupId"))) {
                DataObject awards = GearManager.getInstance().getPetSkillTable().getRecord(guide.getString("guideId"));
                JsonArray items = awards != null ? awards.getArray("data") : null;
                for (int i = 0; items != null && i < items.size() && i < count; i++) {
                    String tpl = items.getString(i);
                    ViewNode node = new ViewNode();
                    node.setValue("icon", GearManager.getInstance().resolveIcon(
                            GearManager.getInstance().getSkillSpellTable().getRecord(tpl)).concat(",").concat("icon/item.tdpk"));
                    node.setValue("itemTpl", tpl);
                    node.addChild(panel.findByName(prefix + i), true);
                }
                return;
            }
        }
    }

    public final void onInstanceChanged() {
        // Inside an instance, builds the panel for instanceGroupId. Outside, closes fbjs, xgjs and
        // cgcg and restarts the AutoPlayer when groupFinished is set.
        try {
            if (inInstance) {
                // currentInstance is dropped so refreshInstanceInfo reloads it for the new
                // instance.
                currentInstance = null;
                ConnectionManager.getInstance().sendPacket(PlayerRequest.queryInfo(PlayerUnit.mainPlayer.getGId()));
                if (instanceGroupId != null) {
                    TemplateCatalog catalog = GearManager.getInstance().getVehicleGradeTable();
                    if (catalog != null) {
                        DataObject group = catalog.getRecord(instanceGroupId);
                        if (group != null) {
                            JsonArray instances = group.getArray("instances");
                            if (instances != null) {
                                int length = instances.size();
                                for (int i = 0; i < length; i++) {
                                    String id = instances.getObject(i).getString("instanceId");
                                    // Finds the instance name; the last matching entry wins.
                                    if (id != null && id.equals(instanceId)) {
                                        instanceName = instances.getObject(i).getString("instanceName");
                                    }
                                }
                            }
                        }
                    }
                    // The solo trial group 010000 shows xgjs and starts the AutoPlayer.
                    if (instanceGroupId.equals("InstanceGroup-010000")) {
                        refreshInstanceInfo();
                        if (instanceGroupId.equals("InstanceGroup-010000")) {
                            AutoPlayer.getInstance().start();
                        }
                    } else if (instanceGroupId.equals("InstanceGroup-7500") || instanceGroupId.equals("InstanceGroup-050000")) {
                        refreshInstanceInfo();
                        MapScene.instance.clearItemActors();
                    } else if (instanceGroupId.equals("InstanceGroup-7100") || instanceGroupId.equals("InstanceGroup-040000")) {
                        Layer present = ParkerGame.loadScreen("fbjs", new ViewNode());
                        present.setVisible(true);
                        present.findByName("drjs").setVisible(!yysActive);
                        present.findByName("yys0").setVisible(yysActive);
                        present.findByName("yys1").setVisible(yysActive);
                        present.findByName("jlbt0").setVisible(true);
                        present.findByName("jlbt1").setVisible(true);
                        bindGuideRewards(present, instanceGroupId, "jlbt", 2);
                        ParkerGame.releaseScreen(present);
                    } else if (instanceGroupId.equals("InstanceGroup-5022") || instanceGroupId.equals("InstanceGroup-5021")
                            || instanceGroupId.equals("InstanceGroup-5023")) {
                        // Groups 5021 to 5023 only start the AutoPlayer.
                        AutoPlayer.getInstance().start();
                    } else if (instanceGroupId.equals("InstanceGroup-060000")) {
                        String id = instanceId;
                        int type;
                        // Tomb floors: 060001 shows xgjs with the AutoPlayer, 060006 to 060009
                        // show gmtyfb with a description per floor, and any other shows jdfb with
                        // the instance name.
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
                                Layer layer = ParkerGame.loadScreen("jdfb", toolbarNode);
                                layer.setVisible(true);
                                toolbarNode.setValue("name", instanceName);
                                ParkerGame.releaseScreen(layer);
                                break;
                            }
                            case 1:
                                refreshInstanceInfo();
                                AutoPlayer.getInstance().start();
                                break;
                            case 2: {
                                Layer layer = ParkerGame.loadScreen("gmtyfb", null);
                                layer.setVisible(true);
                                String desc = null;
                                if ("Instance-060009".equals(instanceId)) {
                                    desc = Strings.get("STR_GUMU_WATER");
                                } else if ("Instance-060006".equals(instanceId) || "Instance-060007".equals(instanceId)) {
                                    desc = Strings.get("STR_GUMU_BAOZANG");
                                } else if ("Instance-060008".equals(instanceId)) {
                                    desc = Strings.get("STR_GUMU_QIANDAI");
                                }
                                ReflowText reflowText = (ReflowText) layer.findByName("desc");
                                if (reflowText != null) {
                                    reflowText.setText(desc);
                                }
                                ParkerGame.releaseScreen(layer);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } else {
                Widget instancePanel = ParkerGame.findScene("fbjs");
                if (instancePanel != null) {
                    instancePanel.removeFromParent();
                }
                Widget trialPanel = ParkerGame.findScene("xgjs");
                if (trialPanel != null) {
                    trialPanel.removeFromParent();
                }
                Widget congratulatePanel = ParkerGame.findScene("cgcg");
                if (congratulatePanel != null) {
                    congratulatePanel.removeFromParent();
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
        // Reads confirm states keyed by player id: the local player's goes to trialState, and the
        // other key (the last one read) to otherState.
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
                // With both states at 1 or below the wait goes on: state 0 shows mtcu and starts
                // the 60-second invite job 4108, and state 1 with mtro open restarts the invite
                // time. A state above 1 on either side closes both panels and toasts the first
                // non-leader's name.
                if (trialState <= 1 && otherState <= 1) {
                    if (trialState == 0) {
                        Widget w = ParkerGame.findScene("mtcu");
                        ViewNode node = new ViewNode();
                        if (w == null) {
                            ParkerGame.showScreen("mtcu", node);
                        }
                        node.setValue("info", Strings.get("STR_INVITE_INFO"));
                        inviteTime = RiskSceneController.getInstance().currentTime();
                        if (!TaskWorker.instance.hasJob(this, 4108)) {
                            TaskWorker.instance.scheduleWithRepeat(this, 4108, 1000L, 60);
                        }
                        return;
                    }
                    if (trialState == 1 && ParkerGame.findScene("mtro") != null) {
                        inviteTime = RiskSceneController.getInstance().currentTime();
                        if (!TaskWorker.instance.hasJob(this, 4108)) {
                            TaskWorker.instance.scheduleWithRepeat(this, 4108, 1000L, 60);
                        }
                    }
                    return;
                }
                Widget confirmPanel = ParkerGame.findScene("mtcu");
                if (confirmPanel != null) {
                    confirmPanel.removeFromParent();
                }
                Widget matchPanel = ParkerGame.findScene("mtro");
                if (matchPanel != null) {
                    matchPanel.removeFromParent();
                }
                Strings.showToast(getUnreadyMemberName() + Strings.get("STR_TRIAL_CONFIRM_INFO"));
            }
        } catch (Exception e) {
            AppLog.error(e.toString());
        }
    }

    public final void showProposePanel(boolean onlyIfOpen) {
        // onlyIfOpen true only refreshes an open mgmg panel.
        Widget panel = ParkerGame.findScene("mgmg");
        if (panel == null) {
            if (onlyIfOpen) {
                return;
            }
            panel = ParkerGame.showScreen("mgmg", null);
        }
        if (panel != null) {
            ReflowText area = (ReflowText) panel.findByName("area");
            if (area != null) {
                area.setText(Strings.get("STR_XY_PROPOSE_INFO9"));
            }
            String[] infos = Strings.get("STR_XY_PROPOSE_INFO0").split(";");
            String[] prices = Strings.get("STR_XY_PROPOSE_INFO1").split(";");
            String info2 = Strings.get("STR_XY_PROPOSE_INFO2");
            String buy = Strings.get("STR_BUY");
            String propose = Strings.get("STR_XY_PROPOSE_INFO3");
            int[] colors = {levelColors[1], levelColors[3], levelColors[4]};
            for (int i = 0; i < 3; i++) {
                Widget item = panel.findByName("item" + i);
                PaddedWidget button = (PaddedWidget) panel.findByName("but" + i);
                if (item != null && button != null) {
                    ViewNode node = new ViewNode();
                    node.addChild(item, true);
                    // Token rows come from dataRecord's itemTemplateId entries, so the panel shows
                    // what setProposeData received.
                    DataObject template = GearManager.getInstance().getSkillSpellTable().getRecord(getDataField(i, "itemTemplateId"));
                    if (template != null) {
                        String name = null;
                        try {
                            name = template.getString("name");
                        } catch (DataException e) {
                            e.printStackTrace();
                        }
                        String icon = GearManager.getInstance().resolveIcon(template);
                        int count = CooldownArc.getInstance().countItem(getDataField(i, "itemTemplateId"));
                        if (name != null && icon != null) {
                            node.setValue("name", name);
                            node.setValue("icon", icon + ",icon/item.tdpk");
                            node.setValue("count", String.format(info2, Integer.toString(count)));
                            node.setValue("info", infos[i]);
                            node.setValue("cost", String.format(prices[i], Integer.toString(buyPrices[i])));
                        }
                        GameUtils.setLabelInt(item, "info", colors[i]);
                        button.setActivateScript("buy(" + i + ")");
                        button.setEnabled(true);
                        // Owning the token switches its button to propose(i).
                        if (count > 0) {
                            button.setText(propose);
                            button.setActivateScript("propose(" + i + ")");
                        } else {
                            button.setText(buy);
                        }
                    }
                    PaddedWidget itemButton = (PaddedWidget) item.findByName("item");
                    if (itemButton != null) {
                        itemButton.setActivateScript("item(" + i + ")");
                    }
                }
            }
        }
    }

    public final void setSpouseRecord(DataObject data) {
        // Keeps the record only when it has wifeId; anything else, null included, clears it, and
        // the married checks then see the player as unmarried.
        if (data != null && data.has("wifeId")) {
            spouseRecord = data;
        } else {
            spouseRecord = null;
        }
    }

    public final void requestInstanceList() {
        String[] groups = {"InstanceGroup-010000"};
        try {
            // requestType 1 makes applyGroupData build the cgmui instance list from the reply.
            requestType = 1;
            ConnectionManager.getInstance().sendPacket(
                    InstanceRequest.requestInstanceCount(RiskSceneController.getInstance().getPlayerId(), groups));
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    public final void setProposeData(DataObject data) {
        // Stores the propose shop data and opens the change panel or the propose panel as
        // changeToken says.
        dataRecord = data;
        if (changeToken) {
            showTokenChangePanel(false, (String) null);
        } else {
            showProposePanel(false);
        }
    }

    public final void updateInstanceProgress() {
        // Redraws xgjs while in an instance and the time has not expired.
        if (inInstance) {
            Widget panel = ParkerGame.findScene("xgjs");
            if (panel != null) {
                ViewNode node = panel.getListener();
                if (node != null && !timeExpired) {
                    long now = RiskSceneController.getInstance().currentTime();
                    // remainingTime becomes the seconds since startTime; a clock behind startTime
                    // resets it to now and 1 second.
                    if ((remainingTime = (now - startTime) / 1000L) < 0L) {
                        startTime = now;
                        remainingTime = 1L;
                    }
                    // The step time is measured with System.currentTimeMillis against
                    // stepStartTime, set by loadStepInterval or loadSpawnInterval.
                    int deltaTime = (int) ((System.currentTimeMillis() - stepStartTime) / 1000L);
                    // currentStep is clamped to the last step, so curb reads at most
                    // totalSteps/totalSteps.
                    if (currentStep + 1 >= totalSteps) {
                        currentStep = totalSteps - 1;
                    }
                    node.setValue("yys1", GameUtils.formatDuration((int) remainingTime));
                    node.setValue("curb", (currentStep + 1) + "/" + totalSteps);
                    if ("InstanceGroup-010000".equals(instanceGroupId)) {
                        // Only group 010000 shows the next-step time, so stepInterval 30 with 12
                        // seconds in shows 18. The last step shows STR_YQCEC, and other groups
                        // --:--.
                        node.setValue("next", currentStep + 1 >= totalSteps ? Strings.get("STR_YQCEC")
                                : GameUtils.formatDuration(stepInterval - deltaTime));
                    } else {
                        node.setValue("next", "--:--");
                    }
                }
            }
        }
    }

    public final void showProposeReceived(DataObject data) {
        // Reuses or opens mrmg. The target, token and name are stored only when name and token are
        // present, and then the 60-second wait job 4109 starts unless it is running.
        Widget panel = ParkerGame.findScene("mrmg");
        if (panel == null) {
            panel = ParkerGame.showScreen("mrmg", new ViewNode());
        }
        try {
            String name = data.getString("targetName");
            String tokenId = data.getString("tokenId");
            String targetId = data.getString("targetId");
            if (name != null && tokenId != null) {
                ViewNode node = panel.getListener();
                if (node != null && targetId != null) {
                    node.setValue("targetId", targetId);
                    node.setValue("tokenId", tokenId);
                    node.setValue("targetName", name);
                }
                Widget item = panel.findByName("item");
                if (item != null) {
                    ViewNode itemNode = new ViewNode();
                    itemNode.addChild(item, true);
                    DataObject template = GearManager.getInstance().getSkillSpellTable().getRecord(tokenId);
                    if (template != null) {
                        String itemName = template.getString("name");
                        String icon = GearManager.getInstance().resolveIcon(template);
                        if (itemName != null && icon != null) {
                            itemNode.setValue("icon", icon + ",icon/item.tdpk");
                            itemNode.setValue("info", itemName);
                        }
                    }
                }
                feelingStartTime = RiskSceneController.getInstance().currentTime();
                if (!TaskWorker.instance.hasJob(this, 4109)) {
                    TaskWorker.instance.scheduleWithRepeat(this, 4109, 1000L, 60);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadStepInterval() throws DataException {
        // Resets stepStartTime and reads the next step's stepInterval; at the last step the old
        // value stays.
        stepStartTime = System.currentTimeMillis();
        if (currentInstance != null && currentStep + 1 < totalSteps) {
            stepInterval = currentInstance.getArray("steps").getObject(currentStep + 1).getInt("stepInterval");
        }
    }

    public final void showDivorceRequest(DataObject data) {
        // An incoming request first closes this player's own divo panel and its timer.
        try {
            Widget divorcePanel = ParkerGame.findScene("divo");
            if (divorcePanel != null) {
                divorcePanel.removeFromParent();
                cancelDivorceTimer();
            }
            // Builds the doed dialog once: title, a message starting at 60 seconds, and two
            // buttons from the two semicolon parts of STR_XY_DIVORCE_ALTER14, sending okdivorce
            // and cancel; then the 60-tick wait starts.
            if (ParkerGame.findScene("doed") == null) {
                String name = data.getString("targetName");
                Widget dialog = ParkerGame.loadGroup("doed", new ViewNode());
                String hint = Strings.get("STR_HINT");
                ((TextLabel) dialog.findByName("title")).setText(hint);
                String message = String.format(Strings.get("STR_XY_DIVORCE_ALTER10"), name, "60");
                ((ReflowText) dialog.findByName("mess")).setText(message);
                FlowContainer buttons = (FlowContainer) dialog.findByName("meli");
                buttons.removeAll();
                String[] names = Strings.get("STR_XY_DIVORCE_ALTER14").split(";");
                String[] labels = {names[0], names[1]};
                String[] commands = {"okdivorce", "cancel"};
                for (int i = 0; i < labels.length; i++) {
                    ContainerCell cell = (ContainerCell) buttons.addEmptyChild();
                    cell.setText(labels[i]);
                    cell.setActivateScript(commands[i]);
                }
                ParkerGame.releaseGroup((Scene) dialog);
                startDivorceTimer(false);
                ViewNode node = dialog.getListener();
                // The requester's name goes into partnerName and onto the dialog, where execute
                // reads it for the countdown text.
                if (node != null && name != null) {
                    partnerName = name;
                    node.setValue("targetName", name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadSpawnInterval() throws DataException {
        // Same as loadStepInterval but reads the next step's spawnInterval.
        stepStartTime = System.currentTimeMillis();
        if (currentInstance != null && currentStep + 1 < totalSteps) {
            stepInterval = currentInstance.getArray("steps").getObject(currentStep + 1).getInt("spawnInterval");
        }
    }

    public final void onDivorceRefused(DataObject data) throws DataException {
        // Ends the initiator's wait: the toast is silenced once, the timer cancelled and the divo
        // buttons re-enabled.
        timeoutPending = true;
        cancelDivorceTimer();
        Widget divorcePanel = ParkerGame.findScene("divo");
        if (divorcePanel != null) {
            PaddedWidget agreeButton = (PaddedWidget) divorcePanel.findByName("hpbt");
            if (agreeButton != null) {
                agreeButton.setEnabled(true);
            }
            PaddedWidget forceButton = (PaddedWidget) divorcePanel.findByName("qzbt");
            if (forceButton != null) {
                forceButton.setEnabled(true);
            }
            GameUtils.setLabelText(divorcePanel, "time", "");
        }
        String info12 = Strings.get("STR_XY_DIVORCE_ALTER12");
        Strings.showToast(String.format(info12, data.getString("targetName")));
    }

    public final void onDivorced(DataObject data) throws DataException {
        // Toasts the divorce with the other name, passing -1 as the toast's second argument, and
        // drops the spouse record.
        String name = data.getString("targetName");
        if (name != null) {
            Strings.showToast(String.format(Strings.get("STR_XY_DIVORCE_ALTER8"), name), -1);
        }
        setSpouseRecord(null);
    }

    public final void requestActivityCounts() {
        // requestType 3 makes applyGroupData rebuild the guide panel with counts for these four
        // groups.
        String[] groups = {"InstanceGroup-010000", "InstanceGroup-7100", "InstanceGroup-040000", "InstanceGroup-050000"};
        try {
            requestType = 3;
            ConnectionManager.getInstance().sendPacket(
                    InstanceRequest.requestInstanceCount(RiskSceneController.getInstance().getPlayerId(), groups));
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    public final void onAncientTombInstance(DataObject data) throws DataException {
        // An empty id leaves selectedInstanceId null, which puts the current floor button in roll
        // state 2.
        if (data != null) {
            selectedInstanceId = null;
            String id = data.getString("instanceId");
            if (!GameUtils.isEmptyString(id)) {
                selectedInstanceId = id;
            }
            requestActionValue();
        }
    }

    public final void updateAncientTomb(DataObject data) {
        // With the tomb panel closed only the countdown restarts.
        Widget panel = ParkerGame.findScene("xqgm");
        try {
            if (panel == null) {
                startCountdown(data.getInt("leftTime"));
            } else if (data != null) {
                String levelTitle = Strings.get("STR_FLOOR");
                // An action value of 0 shows the add button.
                actionValue = data.getInt("actionValue");
                Widget add = panel.findByName("add");
                if (add != null) {
                    add.setVisible(actionValue == 0);
                }
                GameUtils.setLabelText(panel, "value", Integer.toString(actionValue));
                countdown = data.getInt("leftTime");
                // A negative leftTime clears the time label and starts no countdown.
                if (countdown >= 0) {
                    GameUtils.setLabelText(panel, "time", GameUtils.formatDuration(countdown));
                    startCountdown(data.getInt("leftTime"));
                } else {
                    GameUtils.setLabelText(panel, "time", "");
                }
                ancientFloor = data.getInt("ancienTomFloor");
                // Floors run in pages of five; the current floor's slot is (floor - 1) % 5, so
                // floor 13 uses slot 2.
                currentLevelButton = (PaddedWidget) panel.findByName("level" + (ancientFloor - 1) % 5);
                Widget arrow = panel.findByName("arrow" + (ancientFloor - 1) % 5);
                if (currentLevelButton != null) {
                    Widget over = currentLevelButton.findByName("over");
                    if (over != null) {
                        over.setVisible(false);
                    }
                    if (arrow != null) {
                        arrow.setVisible(true);
                    }
                    ViewNode node = new ViewNode();
                    node.addChild(currentLevelButton, true);
                    node.setValue("title", String.format(levelTitle, Integer.valueOf(ancientFloor)));
                    // State 1, with a known instance, makes the level command enter it; state 2
                    // makes it roll one.
                    if (selectedInstanceId != null) {
                        String icon = getInstanceIcon("InstanceGroup-060000", selectedInstanceId);
                        node.setInt("state", 1);
                        if (icon != null) {
                            node.setValue("icon", icon);
                        }
                    } else {
                        node.setInt("state", 2);
                        node.setValue("icon", "ui_gmwh0".concat(",").concat(GameConfig.cacheDirectory.concat(gamePageNames[1])));
                    }
                    Widget animation = currentLevelButton.findByName("anmt");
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
                // Floor 13: tens 1, rest 3, first floor 11. Floor 17: first 16. Floor 10: rest 0,
                // first 6.
                if (rest == 0) {
                    firstFloor = tens * 10 - 5 + 1;
                } else if (rest <= 5) {
                    firstFloor = tens * 10 + 1;
                } else {
                    firstFloor = tens * 10 + 5 + 1;
                }
                if (floorList != null) {
                    // Slots before the current one show passed floors: floor 13 fills slots 0 and
                    // 1, slot i reading floorList entry passedCount - 1 - i.
                    passedCount = ancientFloor - firstFloor;
                    for (int i = 0, j = passedCount - 1; i < passedCount; i++, j--) {
                        Widget passedArrow = panel.findByName("arrow" + i);
                        if (passedArrow != null) {
                            passedArrow.setVisible(true);
                        }
                        Widget levelButton = panel.findByName("level" + i);
                        if (levelButton != null) {
                            DataObject floor = floorList.getObject(j);
                            if (floor != null) {
                                String id = floor.getString("instanceId");
                                if (id != null) {
                                    ViewNode node = new ViewNode();
                                    node.addChild(levelButton, true);
                                    node.setValue("title", String.format(levelTitle, Integer.valueOf(floor.getInt("floor"))));
                                    node.setInt("state", 0);
                                    String icon = getInstanceIcon("InstanceGroup-060000", id);
                                    if (icon != null) {
                                        node.setValue("icon", icon);
                                    }
                                }
                            }
                        }
                    }
                }
                String lockedIcon = "ui_gmmb0".concat(",").concat(GameConfig.cacheDirectory.concat(gamePageNames[1]));
                // Slots after the current one are locked and titled firstFloor + i, which gives 14
                // and 15 for floor 13.
                for (int i = passedCount + 1; i < 5; i++) {
                    PaddedWidget levelButton = (PaddedWidget) panel.findByName("level" + i);
                    if (levelButton != null) {
                        ViewNode node = new ViewNode();
                        node.addChild(levelButton, true);
                        node.setValue("icon", lockedIcon);
                        GameUtils.setLabelText(levelButton, "title", String.format(levelTitle, Integer.valueOf(firstFloor + i)));
                        Widget over = levelButton.findByName("over");
                        if (over != null) {
                            over.setVisible(false);
                        }
                        levelButton.setEnabled(false);
                    }
                }
                // Five reward slots come from guideTemplate-5.
                DataObject guide = GearManager.getInstance().getPetSkillTable().getRecord("guideTemplate-5");
                if (guide != null) {
                    JsonArray rewards = guide.getArray("data");
                    if (rewards != null && rewards.size() > 0) {
                        for (int i = 0; i < 5; i++) {
                            String itemTemplateId = rewards.getString(i);
                            if (itemTemplateId != null) {
                                String icon = GearManager.getInstance().resolveIcon(
                                        GearManager.getInstance().getSkillSpellTable().getRecord(itemTemplateId));
                                if (icon != null) {
                                    ViewNode node = new ViewNode();
                                    node.setValue("icon", icon.concat(",").concat("icon/item.tdpk"));
                                    node.setValue("itemTpl", itemTemplateId);
                                    node.addChild(panel.findByName("reward" + i), true);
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
        // At 20 purchases or more a toast refuses; otherwise the price is stored for okbuy and a
        // confirmation is shown.
        if (data != null) {
            try {
                if (data.getInt("count") >= 20) {
                    Strings.showToast(Strings.get("STR_GUMU_BUY3"));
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
        // Closes the alert, hides csbt and hdbt, and clears evilDoorActive so later setCsbtVisible
        // calls do nothing.
        Widget alert = ParkerGame.findScene("alert");
        if (alert != null) {
            alert.removeFromParent();
        }
        Widget csbt = RiskSceneController.getInstance().getMainView().findByName("csbt");
        if (csbt != null) {
            csbt.setVisible(false);
        }
        Widget hdbt = RiskSceneController.getInstance().getMainView().findByName("hdbt");
        if (hdbt != null) {
            hdbt.setVisible(false);
        }
        evilDoorActive = false;
    }

    public final void onRandomInstance(DataObject data) {
        // The rolled instance's last digit picks the animation action, so Instance-060007 plays
        // action 7. A one-tick job 4112 then lets onRemoved reveal the enter button.
        try {
            if ("InstanceGroup-060000".equals(data.getString("groupId"))) {
                this.selectedInstanceId = data.getString("instanceId");
                if (this.selectedInstanceId != null) {
                    String id = this.selectedInstanceId;
                    Widget selectPanel = ParkerGame.findScene("gmsz");
                    if (selectPanel != null) {
                        TextWidget animation = (TextWidget) selectPanel.findByName("anmt");
                        if (animation != null) {
                            animation.setVisible(true);
                            AnimationModel model = animation.getData();
                            int action = Integer.parseInt(id.substring(id.length() - 1));
                            if (model != null) {
                                model.setAction(action, 1);
                            }
                            if (!TaskWorker.instance.hasJob(this, 4112)) {
                                TaskWorker.instance.scheduleWithRepeat(this, 4112, 1000L, 1);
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
        // Builds hdjy from two guide windows, the player level and InstanceGroup-7100's instances,
        // and asks for the run count.
        try {
            boolean allDay = true;
            ViewNode viewNode = new ViewNode();
            Layer layer = ParkerGame.loadScreen("hdjy", viewNode);
            int level = PlayerUnit.mainPlayer.getLevel();
            String trigger1 = "";
            String trigger2 = "";
            DataObject guide = GearManager.getInstance().getHornTable().getRecord("guideTemplate-1");
            boolean open;
            boolean firstAllDay;
            if (guide != null) {
                trigger1 = guide.getString("triggerTime");
                // A window is open only when now lies strictly inside it: with 19:00-21:00, 19:00
                // itself is closed.
                if (Strings.get("STR_INSTANCE_ALL_DAY").equals(trigger1)) {
                    open = true;
                    firstAllDay = true;
                } else {
                    int start = parseTimeToMinutes(trigger1);
                    int end = parseTimeToMinutes(trigger1.substring(6, 11));
                    int minutes = parseTimeToMinutes(GameUtils.formatTime(RiskSceneController.getInstance().currentTime()));
                    open = minutes > start && minutes < end;
                    firstAllDay = false;
                }
            } else {
                open = false;
                firstAllDay = false;
            }
            DataObject secondGuide = GearManager.getInstance().getHornTable().getRecord("guideTemplate-64");
            if (secondGuide != null) {
                trigger2 = secondGuide.getString("triggerTime");
                // open is true when either window is all-day or open now. allDay stays true when
                // the second guide is all-day; otherwise it follows the first.
                if (Strings.get("STR_INSTANCE_ALL_DAY").equals(trigger2)) {
                    open = true;
                } else {
                    int start = parseTimeToMinutes(trigger2);
                    int end = parseTimeToMinutes(trigger2.substring(6, 11));
                    int minutes = parseTimeToMinutes(GameUtils.formatTime(RiskSceneController.getInstance().currentTime()));
                    if (minutes > start && minutes < end) {
                        open = true;
                    }
                    allDay = firstAllDay;
                }
            } else {
                allDay = firstAllDay;
            }
            if (allDay) {
                viewNode.setValue("triggerTime", Strings.get("STR_INSTANCE_ALL_DAY"));
            } else if (trigger1 != null && trigger2 != null) {
                viewNode.setValue("triggerTime", trigger1 + "," + trigger2);
            }
            if (!open) {
                GameUtils.setLabelInt(layer, "triggerTime", 16711680);
            }
            // requestType 2 makes applyGroupData write the count onto this panel.
            requestType = 2;
            String[] groups = {"InstanceGroup-7100"};
            Packet packet = InstanceRequest.requestInstanceCount(RiskSceneController.getInstance().getPlayerId(), groups);
            ConnectionManager.getInstance().sendPacket(packet);
            DataObject group = GearManager.getInstance().getVehicleGradeTable().getRecord("InstanceGroup-7100");
            if (group != null) {
                group.getInt("maxTimes");
                JsonArray instances = group.getArray("instances");
                if (instances != null) {
                    int length = instances.size();
                    int unlocked = 0;
                    // unlocked counts instances from the start up to the first whose minLevel is
                    // above the player's level.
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
                        // Path pieces up to unlocked * 2 are shown, capped at length * 2 - 2: four
                        // instances with two unlocked show path0 to path4.
                        for (int i = 0; i <= unlocked * 2 && i < length * 2 - 1; i++) {
                            layer.findByName("path" + i).setVisible(true);
                        }
                        if (unlocked < length) {
                            // A lock marks the first locked instance.
                            layer.findByName("lock" + unlocked).setVisible(true);
                        }
                        for (int i = 0; i < unlocked; i++) {
                            DataObject instance = instances.getObject(i);
                            if (instance != null) {
                                ViewNode node = new ViewNode();
                                PaddedWidget entry = (PaddedWidget) layer.findByName("entbt" + i);
                                entry.setVisible(true);
                                // Entry buttons are enabled only while open; their node's
                                // instanceId is what the enter command reads.
                                entry.setEnabled(open);
                                entry.setListener(node);
                                node.setValue("instanceId", instance.getString("instanceId"));
                            }
                        }
                    }
                    DataObject rewardGuide = GearManager.getInstance().getPetSkillTable().getRecord("guideTemplate-1");
                    if (rewardGuide != null) {
                        JsonArray rewards = rewardGuide.getArray("data");
                        if (rewards != null) {
                            int size = rewards.size();
                            for (int i = 0; i < size && i < 6; i++) {
                                String itemTemplateId = rewards.getString(i);
                                if (itemTemplateId != null) {
                                    ViewNode node = new ViewNode();
                                    layer.findByName("icon" + i).setVisible(true);
                                    Widget icbt = layer.findByName("icbt" + i);
                                    icbt.setVisible(true);
                                    icbt.setListener(node);
                                    node.setValue("itemTpl", itemTemplateId);
                                    String icon = GearManager.getInstance().resolveIcon(
                                            GearManager.getInstance().getSkillSpellTable().getRecord(itemTemplateId));
                                    if (icon != null) {
                                        viewNode.setValue("icon" + i, icon + ",icon/item.tdpk");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            ParkerGame.releaseScreen(layer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onActionValueBought(DataObject data) throws DataException {
        // Shows the new action value on an open tomb panel and toasts the change when it is
        // positive.
        actionValue = data.getInt("actionValue");
        Widget panel = ParkerGame.findScene("xqgm");
        if (panel != null) {
            GameUtils.setLabelText(panel, "value", Integer.toString(actionValue));
        }
        int changeValue = data.getInt("changeValue");
        if (changeValue > 0) {
            Strings.showToast(String.format(Strings.get("STR_GUMU_BUY4"), Integer.valueOf(changeValue)));
        }
    }

    public final void resetEvilDoor() {
        // Clears the service NPC flag and evilDoorActive.
        MapScene.serviceNpcAdded = false;
        evilDoorActive = false;
    }

    public final void propose() {
        // Checks before proposing: not married, a team of exactly two led by this player, a
        // partner of the other gender who is not married, feeling of at least 100000, and the
        // partner on the same map and in the scene. Then the token shelf opens.
        if (spouseRecord != null) {
            Strings.showToast(Strings.get("STR_XY_PROPOSE_ALTER1"));
        } else {
            TeamEntity team = TaskManager.getInstance().getTeam();
            if (team == null) {
                showProposeDialog(Strings.get("STR_XY_TEAM_BUTTON0"),
                        Strings.get("STR_XY_TEAM_ALTERT0").concat(Strings.get("STR_XY_PROPOSE")), "propose(0)");
            } else {
                boolean ready = isSelfReady();
                int memberCount = team.getMemberCount();
                if (!ready && memberCount != 1) {
                    Strings.showToast(Strings.get("STR_XY_TEAM_ALTERT5"));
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
                            if ((other != null ? (GameEntity) other.getSubEntity("marriage") : null) != null) {
                                String info = Strings.get("STR_XY_PROPOSE_ALTER1");
                                if (name != null) {
                                    Strings.showToast(name.concat(info));
                                }
                            } else {
                                String id = partner.getGId();
                                if (id != null) {
                                    int feeling = FriendManager.getInstance().getFeeling(id);
                                    partnerName = name;
                                    partnerId = id;
                                    partnerWorth = feeling;
                                    // Below 100000 feeling a propose(4) dialog offers the feeling
                                    // panel instead.
                                    if (feeling < 100000) {
                                        showProposeDialog(Strings.get("STR_XY_TEAM_BUTTON2"),
                                                String.format(Strings.get("STR_XY_PROPOSE_ALTER3"), name), "propose(4)");
                                        return;
                                    }
                                }
                                if (PlayerUnit.mainPlayer.getMapId() == partner.getMapId() && MapScene.instance.hasPlayerWithGid(id)) {
                                    // changeToken false makes the next setProposeData show the
                                    // propose panel.
                                    changeToken = false;
                                    RiskSceneController.getInstance().openShelf("shelfTemplate-316");
                                } else {
                                    Strings.showToast(Strings.get("STR_XY_PROPOSE_ALTER2"));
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
        // Without a spouse only a toast appears. Otherwise an incoming doed dialog and its timer
        // are closed, and divo opens if not already open.
        if (spouseRecord == null) {
            Strings.showToast(Strings.get("STR_XY_DIVORCE_ALTER0"));
        } else {
            Widget divorceDialog = ParkerGame.findScene("doed");
            if (divorceDialog != null) {
                divorceDialog.removeFromParent();
                cancelDivorceTimer();
            }
            if (ParkerGame.findScene("divo") == null) {
                ParkerGame.showScreen("divo", null);
            }
        }
    }

    public final String getSpouseId() {
        // Male players read wifeId and any other gender husbandId; null without a record or when
        // the read throws.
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
        // Disables both divorce buttons and starts the 70-tick initiator wait, only while divo is
        // open.
        Widget divorcePanel = ParkerGame.findScene("divo");
        if (divorcePanel != null) {
            PaddedWidget agreeButton = (PaddedWidget) divorcePanel.findByName("hpbt");
            if (agreeButton != null) {
                agreeButton.setEnabled(false);
            }
            PaddedWidget forceButton = (PaddedWidget) divorcePanel.findByName("qzbt");
            if (forceButton != null) {
                forceButton.setEnabled(false);
            }
            startDivorceTimer(true);
        }
    }

    public final void showDivorceNotice() {
        // Names partnerName, captured by hpfs or showDivorceRequest.
        Strings.showToast(String.format(Strings.get("STR_XY_DIVORCE_ALTER11"), partnerName));
    }

    public final void onDivorceCompleted() {
        // Toasts completion and drops the spouse record.
        Strings.showToast(Strings.get("STR_XY_DIVORCE_ALTER6"));
        setSpouseRecord(null);
    }
}
