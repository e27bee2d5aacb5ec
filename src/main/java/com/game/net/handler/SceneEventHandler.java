/*
 * Dispatches scene broadcast packets by command name and applies them to actors, the map, the
 * vehicle registry and the gathering progress bar. Each packet's JSON array carries the target gId
 * at index 4 and a response code at index 5, which handle stores in respondCode before branching.
 * Most branches skip the local main player's id and delegate to helpers inherited from
 * BasePacketHandler. handle returns true only when a branch reports the packet as consumed. Every
 * other path, including any exception, ends in false.
 */
package com.game.net.handler;

import com.game.actor.Actor;
import com.game.actor.ActorManager;
import com.game.actor.AutoPlayer;
import com.game.actor.BaseUnit;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.base.TeamEntity;
import com.game.config.GearManager;
import com.game.data.DataRegistry;
import com.game.login.RiskSceneController;
import com.game.login.TaskManager;
import com.game.message.VehicleRequest;
import com.game.storage.SettingsStore;
import com.game.util.GameUtils;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.engine.widget.ProgressBar;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.Iterator;

public final class SceneEventHandler extends BasePacketHandler {
    /**
     * The handler is created on the first call, and that same object is returned on every later
     * call.
     */
    public static SceneEventHandler getInstance() {
        if (instance == null) {
            instance = new SceneEventHandler();
        }
        return instance;
    }

    /**
     * Reads the command and JSON array once, then walks one if-else chain on the command string.
     * Commands that match no branch, or whose branch does not return, reach the final false.
     */
    @Override
    public boolean handle(Packet packet) {
        try {
            String cmd = packet.getCommand();
            JsonArray jsonArray = packet.getJsonArray();
            // Index 5 must exist, so an array of at most five elements is rejected; a six-element
            // array ending in [gId, code] passes.
            if (5 >= jsonArray.size()) {
                return false;
            }
            // The code is stored in the public field before dispatch, so it always reflects the
            // packet currently or last handled.
            respondCode = jsonArray.getInt(5);
            if (cmd != null) {
                if (cmd.equals("posFin")) {
                    String gId = (String) packet.getJsonArray().get(4);
                    // GameBag ids name map triggers rather than actors, so they are removed from
                    // MapScene. Any other id is removed from the actor list, and true comes back
                    // only if that removal succeeded.
                    if (!Utils.isNullOrEmpty(gId)) {
                        if (gId.startsWith("GameBag") && MapScene.instance != null) {
                            MapScene map = MapScene.instance;
                            map.removeTriggerByName(gId);
                            return true;
                        }
                        if (GameUtils.removeActorById(gId)) {
                            return true;
                        }
                    }
                } else if (cmd.equals("posAppear") | cmd.equals("posInt")) {
                    DataObject json = parsePacketData(packet);
                    if (json != null) {
                        DataObject data = json.getObject("data");
                        if (data != null) {
                            String sceneObjectId = data.getString("gId");
                            if (sceneObjectId.startsWith("GameAvatar")) {
                                if (spawnVehicle(data)) {
                                    return true;
                                }
                            } else if (sceneObjectId.startsWith("GameBag")) {
                                if (dropLoot(data)) {
                                    return true;
                                }
                            } else if (sceneObjectId.startsWith("GameDoor")) {
                                // Doors default to showCsDoor. Only a "category" equal to exactly
                                // "heavenbox" goes to dropSkyBox; a missing category or any other
                                // value shows the door.
                                if (data != null) {
                                    String category = "category";
                                    if (!data.has(category)) {
                                        showCsDoor(data);
                                    } else if (data.getString(category).equals("heavenbox")) {
                                        dropSkyBox(data);
                                    } else {
                                        showCsDoor(data);
                                    }
                                }
                                return true;
                            } else if (sceneObjectId.startsWith("GameMonster")) {
                                if (playEffect(data, 3)) {
                                    return true;
                                }
                            }
                        }
                        // Once the packet data parses, the packet counts as handled even when no
                        // prefix matched or a helper returned false.
                        return true;
                    }
                } else if (cmd.equals("posDisappear")) {
                    String gId = (String) packet.getJsonArray().get(4);
                    // The local player's own disappear notice is ignored and falls through to
                    // false.
                    if (gId != null && !gId.equals(PlayerUnit.mainPlayer.getGId())) {
                        if (GameUtils.removeActorById(gId)) {
                            return true;
                        }
                    }
                } else if (cmd.equals("posChg")) {
                    String gId = (String) packet.getJsonArray().get(4);
                    DataObject json = parsePacketData(packet);
                    // "curr" holds the destination x and y, and "path" is the route handed to
                    // moveUnit. Only GameAvatar ids are moved.
                    DataObject currDataObject = json.getObject("curr");
                    int x = currDataObject.getInt("x");
                    int y = currDataObject.getInt("y");
                    JsonArray pathArray = json.getArray("path"); //移动路径
                    if (gId.startsWith("GameAvatar")) {
                        if (moveUnit(gId, x, y, pathArray, false)) {
                            return true;
                        }
                    }
                } else if (cmd.equals("castSpell") || cmd.equals("castingSpell") || cmd.equals("castedSpell")) {
                } else if (cmd.equals("attacked")) {
                    String gId = (String) packet.getJsonArray().get(4);
                    DataObject json = parsePacketData(packet);
                    if (!Utils.isNullOrEmpty(gId) && !gId.equals(PlayerUnit.mainPlayer.getGId())) {
                        if (gId.startsWith("GameAvatar")) {
                            // The attacker is recorded only when SettingsStore's option 3 is on.
                            // The packet is still reported as handled for any other avatar either
                            // way.
                            if (SettingsStore.getInstance().isOption3()) {
                                recordAttacker(gId, json);
                            }
                            return true;
                        }
                    }
                } else if (cmd.equals("healed")) {
                    String gId = (String) packet.getJsonArray().get(4);
                    DataObject json = parsePacketData(packet);
                    String avartarId = gId;
                    // mainPlayer is null-checked before its id is compared, so healed packets that
                    // arrive before the local player exists fall through to false.
                    if (avartarId.startsWith("GameAvatar") && PlayerUnit.mainPlayer != null
                            && !PlayerUnit.mainPlayer.getGId().equals(avartarId)) {
                        if (applyHpChange(avartarId, json)) {
                            return true;
                        }
                    }
                } else if (cmd.equals("mpHealed")) {
                } else if (cmd.equals("castedEffect")) {
                    String gId = (String) packet.getJsonArray().get(4);
                    String avartarId = gId;
                    if (gId.startsWith("GameAvatar") && !PlayerUnit.mainPlayer.getGId().equals(avartarId)) {
                        DataObject json = parsePacketData(packet);
                        Actor actor = ActorManager.getInstance().findById(avartarId);
                        // Unknown actors and non-BaseUnit actors are skipped, yet true is still
                        // returned for any other avatar id.
                        if (actor instanceof BaseUnit) { //判断是否为BaseUnit的实例
                            BaseUnit unit = (BaseUnit) actor;
                            // addEffect gets the whole packet data object; effectAttrs is a nested
                            // object inside it.
                            unit.addEffect(json, false);
                            DataObject attrs = json.getObject("effectAttrs");
                            unit.loadFrom(attrs);
                            if (attrs.get("speed") != null) {
                                // setSpeed reads "speed" from the unit, not from attrs, so it
                                // relies on loadFrom having run just before.
                                unit.setSpeed((float) unit.getDouble("speed"));
                            }
                        }
                        return true;
                    }
                } else if (cmd.equals("dispelEffect")) {
                    String gId = (String) packet.getJsonArray().get(4);
                    String avartarId = gId;
                    if (gId.startsWith("GameAvatar") && !PlayerUnit.mainPlayer.getGId().equals(avartarId)) {
                        Actor actor = ActorManager.getInstance().findById(avartarId);
                        // Only PlayerUnit actors have effects cancelled here, whereas castedEffect
                        // accepts any BaseUnit.
                        if (actor instanceof PlayerUnit) {
                            PlayerUnit unit = (PlayerUnit) actor;
                            DataObject json = parsePacketData(packet);
                            unit.cancelEffect(json, false);
                            DataObject attrs = json.getObject("effectAttrs");
                            unit.loadFrom(attrs);
                            if (attrs.get("speed") != null) {
                                unit.setSpeed((float) (unit.getDouble("speed")));
                            }
                        }
                        return true;
                    }
                } else if (cmd.equals("clearEffects")) {
                    // A nonzero response code leaves the packet unhandled.
                    if (respondCode == 0) {
                        String gId = (String) packet.getJsonArray().get(4);
                        String avartarId = gId;
                        if (gId.startsWith("GameAvatar") && !PlayerUnit.mainPlayer.getGId().equals(avartarId)) {
                            Actor actor = ActorManager.getInstance().findById(avartarId);
                            if (actor instanceof PlayerUnit) {
                                PlayerUnit unit = (PlayerUnit) actor;
                                DataObject json = parsePacketData(packet);
                                // The "effects" array lists what to remove; attributes and speed
                                // are then refreshed in the same order as in castedEffect.
                                unit.removeEffects(json.getArray("effects"), false);
                                DataObject attrs = json.getObject("effectAttrs");
                                unit.loadFrom(attrs);
                                if (attrs.get("speed") != null) {
                                    unit.setSpeed((float) (unit.getDouble("speed")));
                                }
                            }
                            return true;
                        }
                    }
                } else if (cmd.equals("stopCast")) {
                } else if (cmd.equals("die")) {
                    if (respondCode == 0) {
                        String gId = (String) packet.getJsonArray().get(4);
                        String avartarId = gId;
                        if (gId.startsWith("GameAvatar") && PlayerUnit.mainPlayer != null
                                && !PlayerUnit.mainPlayer.getGId().equals(avartarId)) {
                            Actor actor = ActorManager.getInstance().findById(avartarId);
                            if (actor instanceof PlayerUnit) {
                                PlayerUnit unit = (PlayerUnit) actor;
                                DataObject json = parsePacketData(packet);
                                String attackerId = json.getString("attacker"); //攻击者gid
                                // The attacker is looked up from the "attacker" id and handed to
                                // revive. After that, a team returned by TaskManager gets this
                                // member's hp field set to 0.
                                Actor attacker = ActorManager.getInstance().findById(attackerId);
                                unit.revive(attacker);
                                TeamEntity topTeam = TaskManager.getInstance().getTeam();
                                if (topTeam != null) {
                                    topTeam.updateMemberField(avartarId, "hp", 0);
                                }
                            }
                            return true;
                        }
                    }
                } else if (cmd.equals("recovery")) {
                    String gId = (String) packet.getJsonArray().get(4);
                    String avartarId = gId;
                    // The && chain short-circuits. The packet is parsed and showHpGain is called
                    // only for a non-empty GameAvatar id that differs from an existing
                    // mainPlayer's id.
                    if (!Utils.isNullOrEmpty(avartarId) && avartarId.startsWith("GameAvatar")
                            && PlayerUnit.mainPlayer != null && !avartarId.equals(PlayerUnit.mainPlayer.getGId())
                            && showHpGain(avartarId, parsePacketData(packet))) {
                        return true;
                    }
                } else if (cmd.equals("levelUp")) {
                    // Index 5 is read again into a local that shadows the field. A nonzero code is
                    // logged as a warning and the packet is consumed.
                    int respondCode = packet.getJsonArray().getInt(5);
                    if (respondCode != 0) {
                        AppLog.warn(this, "升级错误， 错误代码： " + respondCode);
                        return true;
                    }
                    String gId = (String) packet.getJsonArray().get(4);
                    DataObject json = parsePacketData(packet);
                    String avartarId = gId;
                    // levelUp does not require the GameAvatar prefix; any id other than the local
                    // player's goes to updateAttributes.
                    if (PlayerUnit.mainPlayer != null && !PlayerUnit.mainPlayer.getGId().equals(avartarId)) {
                        if (updateAttributes(avartarId, json)) {
                            return true;
                        }
                    }
                } else if (cmd.equals("attrUpt")) {
                    if (respondCode != 0) {
                        AppLog.info(this, "attrUpt协议返回错误， respondCode = " + respondCode);
                        return true;
                    }
                    String gId = (String) packet.getJsonArray().get(4);
                    DataObject json = parsePacketData(packet);
                    String avartarId = gId;
                    PlayerUnit mainPlayer = PlayerUnit.mainPlayer;
                    // attrUpt requires a GameAvatar id and an existing mainPlayer, then passes
                    // stats for any other avatar to updateCharacterStats.
                    if (avartarId.startsWith("GameAvatar") && mainPlayer != null) {
                        String mainPlayerId = mainPlayer.getGId();
                        if (!mainPlayerId.equals(avartarId)) {
                            if (updateCharacterStats(avartarId, json)) {
                                return true;
                            }
                        }
                    }
                } else if (cmd.equals("revive")) {
                    String gId = (String) packet.getJsonArray().get(4);
                    DataObject json = parsePacketData(packet);
                    String avartarId = gId;
                    // revive applies to any id, including the local player's, because no id check
                    // comes before updateVehicle.
                    if (updateVehicle(avartarId, json)) {
                        return true;
                    }
                } else if (cmd.equals("onSysvehicle")) {
                    String gId = (String) packet.getJsonArray().get(4);
                    String avartarId = gId;
                    // For another player the packet is consumed whatever the response code; the
                    // local player's own notice falls through to false.
                    if (PlayerUnit.mainPlayer != null && !PlayerUnit.mainPlayer.getGId().equals(avartarId)) {
                        if (respondCode == 0) {
                            DataObject json = parsePacketData(packet);
                            if (setVehicle(json)) {
                                return true;
                            }
                        }
                        return true;
                    }
                } else if (cmd.equals("offSysvehicle")) {
                    String gId = (String) packet.getJsonArray().get(4);
                    String avartarId = gId;
                    if (PlayerUnit.mainPlayer != null && !PlayerUnit.mainPlayer.getGId().equals(avartarId)) {
                        if (respondCode == 0) {
                            DataObject json = parsePacketData(packet);
                            refreshVehicle(json);
                            return true;
                        }
                        return true;
                    }
                } else if (cmd.equals("vehicleQualityUpdate")) {
                    if (respondCode == 0) {
                        DataObject json = parsePacketData(packet);
                        updateVehicleQuality(json);
                    }
                } else if (cmd.equals("onVehicle")) {
                    if (respondCode == 0) {
                        String gId = (String) packet.getJsonArray().get(4);
                        String avartarId = gId;
                        Actor actor = ActorManager.getInstance().findById(avartarId);
                        // If no actor has this id, actor is null and passes this check. A later
                        // call on unit then throws, and the outer catch returns false.
                        if (actor != PlayerUnit.mainPlayer) {
                            PlayerUnit unit = (PlayerUnit) actor;
                            DataObject json = parsePacketData(packet);
                            // The speed is an int in the packet and is widened to float for
                            // setSpeed.
                            int speed = json.getInt("speed");
                            String vehicleId = json.getString("vehicleId");
                            String vehicleTempalteId = json.getString("vehicleTempalteId");
                            GearManager mgr = GearManager.getInstance();
                            // The template's appearance wins; the packet's appearance is used only
                            // when the template gives null or an empty string.
                            DataObject tmpl = mgr.getSkill(vehicleTempalteId);
                            String appearance = tmpl.getString("appearance");
                            if (Utils.isNullOrEmpty(appearance)) {
                                appearance = json.getString("appearance");
                            }
                            unit.setSpeed((float) speed);
                            unit.setVehicleId(vehicleId);
                            // The vehicle's template id, appearance, quality and grade are written
                            // to DataRegistry before the unit's three load calls run.
                            DataRegistry registry = DataRegistry.getInstance();
                            registry.setVehicleField(vehicleId, "vehicleTemplateId", vehicleTempalteId);
                            registry = DataRegistry.getInstance();
                            registry.setVehicleField(vehicleId, "appearance", appearance);
                            registry = DataRegistry.getInstance();
                            int quality = json.getInt("quality");
                            registry.setVehicleField(vehicleId, "quality", Integer.valueOf(quality));
                            registry = DataRegistry.getInstance();
                            int grade = json.getInt("grade");
                            registry.setVehicleField(vehicleId, "grade", Integer.valueOf(grade));
                            unit.loadVehicle();
                            unit.loadVehicleGrade();
                            unit.loadVehicleBadge();
                            return true;
                        }
                    }
                } else if (cmd.equals("offVehicle")) {
                    // offVehicle requires the same conditions as onVehicle: code 0 and an actor
                    // other than the local player. It then applies the packet's speed and sets the
                    // vehicle id to an empty string.
                    if (respondCode == 0) {
                        String gId = (String) packet.getJsonArray().get(4);
                        String avartarId = gId;
                        Actor actor = ActorManager.getInstance().findById(avartarId);
                        if (actor != PlayerUnit.mainPlayer) {
                            PlayerUnit unit = (PlayerUnit) actor;
                            DataObject json = parsePacketData(packet);
                            int speed = json.getInt("speed");
                            unit.setSpeed((float) speed);
                            unit.setVehicleId("");
                            return true;
                        }
                    }
                } else if (cmd.equals("transform")) {
                } else if (cmd.equals("untransform")) {
                } else if (cmd.equals("pvpStatus")) {
                    String gId = (String) packet.getJsonArray().get(4);
                    String avartarId = gId;
                    // applyObjectData runs before the id checks, so it is applied even for the
                    // local player; only an update for another player returns true.
                    if (applyObjectData(avartarId, parsePacketData(packet)) && PlayerUnit.mainPlayer != null
                            && !PlayerUnit.mainPlayer.getGId().equals(avartarId)) {
                        return true;
                    }
                } else if (cmd.equals("outTreasure")) {
                } else if (cmd.equals("backTreasure")) {
                } else if (cmd.equals("appearanceChange")) {
                    if (respondCode == 0) {
                        String gId = (String) packet.getJsonArray().get(4);
                        Actor actor = ActorManager.getInstance().findById(gId);
                        if (!Utils.isNullOrEmpty(gId) && actor != null && PlayerUnit.mainPlayer != actor) {
                            DataObject json = parsePacketData(packet);
                            // Every key in the packet data with a non-null value is copied onto
                            // the actor through setProperty, whatever its name.
                            Iterator<?> fields = json.keys();
                            while (fields.hasNext()) {
                                String field = (String) (fields.next());
                                Object val = json.get(field);
                                if (val != null) {
                                    actor.setProperty(field, val);
                                    if (field.equals("weaponAppearance")) {
                                        PlayerUnit.noOp();
                                    }
                                }
                            }
                            return true;
                        }
                    }
                } else if (cmd.equals("vsProtect")) {
                    if (respondCode == 0) {
                        String gId = (String) packet.getJsonArray().get(4);
                        Actor actor = ActorManager.getInstance().findById(gId);
                        if (actor != null && actor instanceof PlayerUnit) {
                            PlayerUnit unit = (PlayerUnit) actor;
                            unit.setProperty("vsProtect", 0);
                        }
                    }
                    // vsProtect is consumed regardless of the response code and of whether the
                    // actor was found.
                    return true;
                } else if (cmd.equals("destroyVehicleShape")) {
                    if (respondCode == 0) {
                        String gId = (String) packet.getJsonArray().get(4);
                        Actor actor = ActorManager.getInstance().findById(gId);
                        DataObject json = parsePacketData(packet);
                        String vehicleId = json.getString("vehicleId");
                        String vehicleTemplateId = json.getString("vehicleTemplateId");
                        String appearance = json.getString("appearance");
                        // The registry's "vehicleId" field is overwritten with the template id
                        // from the packet.
                        DataRegistry.getInstance().setVehicleField(vehicleId, "vehicleId", vehicleTemplateId);
                        DataRegistry.getInstance().setVehicleField(vehicleId, "appearance", appearance);
                        if (actor instanceof PlayerUnit) {
                            PlayerUnit unit = (PlayerUnit) actor;
                            unit.loadVehicle();
                        }
                    }
                    return true;
                } else if (cmd.equals("changeVehicleShapeStatus")) {
                    if (respondCode == 0) {
                        String gId = (String) packet.getJsonArray().get(4);
                        Actor actor = ActorManager.getInstance().findById(gId);
                        DataObject json = parsePacketData(packet);
                        String vehicleId = json.getString("vehicleId");
                        String vehicleTempalteId = json.getString("vehicleTempalteId");
                        String tempAppearance = json.getString("tempAppearance");
                        String appearance = json.getString("appearance");
                        String offAppearance = json.getString("offAppearance");
                        String shapeStatus = json.getString("shapeStatus");
                        // Follows the same write pattern as destroyVehicleShape, with three more
                        // fields; the vehicle is reloaded only when the actor is a PlayerUnit.
                        DataRegistry.getInstance().setVehicleField(vehicleId, "vehicleId", vehicleTempalteId);
                        DataRegistry.getInstance().setVehicleField(vehicleId, "tempAppearance", tempAppearance);
                        DataRegistry.getInstance().setVehicleField(vehicleId, "appearance", appearance);
                        DataRegistry.getInstance().setVehicleField(vehicleId, "offAppearance", offAppearance);
                        DataRegistry.getInstance().setVehicleField(vehicleId, "shapeStatus", shapeStatus);
                        if (actor != null && actor instanceof PlayerUnit) {
                            PlayerUnit unit = (PlayerUnit) actor;
                            unit.loadVehicle();
                        }
                    }
                    return true;
                } else if (cmd.equals("changeVehicleShape")) {
                    if (respondCode == 0) {
                        packet.getJsonArray().get(4);
                        DataObject json = parsePacketData(packet);
                        String vehicleId = json.getString("vehicleId");
                        // All shape fields come from the nested "newShape" object; duration is
                        // stored as whatever object the JSON holds.
                        DataObject newShape = json.getObject("newShape");
                        String tempAppearance = newShape.getString("tempAppearance");
                        String shapeStatus = newShape.getString("shapeStatus");
                        String offAppearance = newShape.getString("offAppearance");
                        String tempName = newShape.getString("tempName");
                        Object duration = newShape.get("duration");
                        // tempPowerPlus is read as an int and boxed before it is stored.
                        int tempPowerPlus = newShape.getInt("tempPowerPlus");
                        DataRegistry.getInstance().setVehicleField(vehicleId, "tempAppearance", tempAppearance);
                        DataRegistry.getInstance().setVehicleField(vehicleId, "shapeStatus", shapeStatus);
                        DataRegistry.getInstance().setVehicleField(vehicleId, "offAppearance", offAppearance);
                        DataRegistry.getInstance().setVehicleField(vehicleId, "tempName", tempName);
                        DataRegistry.getInstance().setVehicleField(vehicleId, "duration", duration);
                        DataRegistry.getInstance().setVehicleField(vehicleId, "tempPowerPlus", Integer.valueOf(tempPowerPlus));
                        String oper = "on";
                        // After the registry is updated, a change-shape request with oper "on" is
                        // sent for the local player's gId and this vehicleId.
                        ConnectionManager.getInstance().sendPacket(
                                VehicleRequest.requestChangeVehicleShape(PlayerUnit.mainPlayer.getGId(), vehicleId, oper));
                    }
                    return true;
                } else if (cmd.equals("cacelVehicleShape")) {
                } else if (cmd.equals("equipTitle")) {
                } else if (cmd.equals("titleDestroy")) {
                } else if (cmd.equals("unequipTitle")) {
                } else if (cmd.equals("updateTeam")) {
                } else if (cmd.equals("breakBodyPoint")) {
                } else if (cmd.equals("breakBodylineLevel")) {
                } else if (cmd.equals("startMediSingle")) {
                } else if (cmd.equals("cancelMediStatus")) {
                } else if (cmd.equals("startMediDouble")) {
                } else if (cmd.equals("operateStart")) {
                    // a gathering (or operating) begins: the HUD's bar runs for its time (AutoPlayer fills it)
                    ProgressBar bar = RiskSceneController.getInstance().gatherBar;
                    // Start time and timeout are set on AutoPlayer, and the bar spans 0 to the
                    // same "time" value; for example, a time of 5000 gives a range of 0 to 5000.
                    if (respondCode == 0 && bar != null) {
                        AutoPlayer.getInstance().setStageStartTime(System.currentTimeMillis());
                        AutoPlayer.getInstance().setStageTimeout(parsePacketData(packet).getInt("time"));
                        bar.setRange(0, parsePacketData(packet).getInt("time"));
                        bar.setVisible(true);
                    }
                    return true;
                } else if (cmd.equals("operateStop")) {
                    // it is over: the bar goes, the gathering (or operating) ends
                    ProgressBar bar = RiskSceneController.getInstance().gatherBar;
                    // The bar may be null. Both AutoPlayer calls run regardless, so operateStop
                    // ends the gathering state whether or not a bar exists.
                    if (bar != null) {
                        bar.setVisible(false);
                    }
                    AutoPlayer.getInstance().cancelGather();
                    AutoPlayer.getInstance().finishCast();
                    return true;
                } else if (cmd.equals("runestoneInfoUpdate")) {
                } else if (cmd.equals("vehicleGradeUpdate")) {
                    if (respondCode == 0) {
                        DataObject json = parsePacketData(packet);
                        // Handled like vehicleQualityUpdate: on code 0 the packet data goes to
                        // updateVehicleGrade.
                        updateVehicleGrade(json);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception from the casts, missing fields or null actors in the branches above
            // lands here, and the method then returns false.
            AppLog.logException(ex);
        }
        return false;
    }

    private static SceneEventHandler instance;
    /**
     * This field is public and overwritten by each handle call with index 5 of the packet; a value
     * of 0 is what the branches treat as success.
     */
    public int respondCode;
}
