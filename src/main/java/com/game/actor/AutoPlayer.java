/*
 * Drives the main player automatically through one shared controller, with update as the per-tick
 * entry point. Each tick runs, in order, HP recovery, waypoint navigation, gathering, target
 * pickup, operate progress and loot pickup, and in hunting mode it then selects a monster and
 * casts spells. The int mode picks the activity: start sets 1 for hunting, 3 is gathering, 2 and 4
 * walk waypoints from the quest cache, and -1 is idle. Outside callers feed it through setters
 * such as target, stage start time, timeout and auto-attack. They end phases with finishCast,
 * cancelGather, stop or stopGathering. The gathering and operate stage counters advance at most
 * one step per tick, and most steps wait until the player state is 0.
 */
package com.game.actor;

import android.graphics.Point;

import com.game.base.GameEntity;
import com.game.config.GearManager;
import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.login.MarriageManager;
import com.game.login.QuickRecovery;
import com.game.login.RiskSceneController;
import com.game.login.SpellBar;
import com.game.login.SpellCastPanel;
import com.game.login.TaskManager;
import com.game.message.BattleRequest;
import com.game.message.InstanceRequest;
import com.game.message.MonsterRequest;
import com.game.message.NpcRequest;
import com.game.message.TeleportRequest;
import com.game.quest.Quest;
import com.game.util.GameUtils;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.engine.scene.ElementProps;
import com.cyvetra.engine.widget.ProgressBar;
import com.cyvetra.text.StringUtils;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Unified auto-battle / navigation controller for the player character.
 * Singleton that drives automatic combat (monster seek, spell casting,
 * item pickup), teleport navigation, and gathering behavior.
 */
public final class AutoPlayer implements PacketHandler {
    /**
     * Created lazily by getInstance; every caller then shares this one controller and all of its
     * state.
     */
    private static AutoPlayer instance;

    // ── Stage / timing ──────────────────────────────────────────────────────
    private int stageTimeout;
    /**
     * Set from outside through setStageStartTime; the gathering and operate progress stages
     * measure elapsed time from it against stageTimeout.
     */
    private long stageStartTime;
    /**
     * Operate step for pendingCast: 1 sends the operate request, 2 tracks the progress bar, 3
     * drops pendingCast; finishCast jumps straight to 3.
     */
    private int castStage;
    /**
     * Gathering step, 1 to 5: find a node, walk to it, send gatherStart, track the progress bar,
     * then let the quest decide whether to repeat; cancelGather jumps to 5.
     */
    private int gatherStage;

    // ── Behavior mode ───────────────────────────────────────────────────────
    private int mode = -1;

    // ── Targets & references ────────────────────────────────────────────────
    private Actor target;
    /**
     * Idle actor chosen by pickUpTarget when auto-attack is on; update runs the castStage steps on
     * it for as long as it is non-null.
     */
    private IdleActor pendingCast;
    /**
     * Node being gathered; stages 2 to 5 read it without a null check, so it has to be set before
     * gatherStage moves past 1.
     */
    private CollectEffect gatherNode;
    /**
     * Tile the player is walking to in modes 2 and 4; update compares it with the player's node
     * tile to detect arrival.
     */
    private Point teleportPoint;
    /**
     * Collect id being gathered; while it is null or empty, updateGathering does nothing except
     * drop a leftover mode 3 back to -1.
     */
    private String gatherKey;
    /**
     * Id of a door actor taken from the quest cache; in mode 2 update looks it up and acts once
     * the player is within 100 units of it.
     */
    private String teleportWpId;
    /**
     * Auxiliary spell ids still to cast, filled with the type 3 spells after the first one; each
     * id leaves only when castSpell succeeds, and stop clears the whole queue.
     */
    private ArrayList spellQueue;

    // ── Internal state ──────────────────────────────────────────────────────
    private boolean autoAttackEnabled;
    /**
     * Guards navigateToNearest so the monster position request goes out once, until mobPoints is
     * consumed, stop runs, or resetCollectionSent is called.
     */
    private boolean collectionListSent = false;
    /**
     * Minimum milliseconds between loot pickup passes in collectDrops.
     */
    private final int interval = 800;

    // ── Timestamps ──────────────────────────────────────────────────────────
    private long lastCollectTime = System.currentTimeMillis();
    /**
     * Time of the last successful automatic cast; autoCastSpells waits at least 500 ms after it.
     */
    private long lastCastTime = System.currentTimeMillis();
    /**
     * Start of the auxiliary spell interval, compared in whole seconds against configInterval; it
     * restarts when a round of auxiliary spells is finished.
     */
    private long lastWanderTime = System.currentTimeMillis();
    /**
     * Time of the last HP check in update, which limits the heal spell check to once per second.
     */
    private long lastHealTime = System.currentTimeMillis();

    /**
     * Starts with an empty auxiliary queue and auto-attack off; mode begins at -1 from its field
     * initializer.
     */
    public AutoPlayer() {
        spellQueue = new ArrayList();
        autoAttackEnabled = false;
    }

    /**
     * Builds the controller on the first call and returns that same object on every later call.
     */
    public static AutoPlayer getInstance() {
    	if(instance == null){
    		instance = new AutoPlayer();
    	}
        return instance;
    }

    /**
     * Tests a name against the auto-hunt monster list; callers pass monster names. A null or empty
     * list accepts every name. Otherwise a name passes only if an entry with exactly that name is
     * checked. For example, with A checked and B unchecked, A passes while B and an unlisted C
     * fail.
     */
    private static boolean isSpellReady(String spellGId) {
        boolean isReady = false;
        Vector monsters = AutoHuntSettings.getInstance().getMonsters();
        if (monsters != null && monsters.size() > 0) {
            for (int i = 0; i < monsters.size(); i++) {
                MonsterEntry entry = (MonsterEntry) monsters.get(i);
                if (entry.getName().equals(spellGId) && entry.isChecked()) {
                    isReady = true;
                    break;
                }
            }
        } else {
            isReady = true;
        }
        return isReady;
    }

	/**
	 * Sends a cast request for spellGId according to the target types listed for its gear cost
	 * entry, trying them in order and returning at the first type that decides. The result is true
	 * once a request path is taken, and types 1 and 2 also return true when player is null. It is
	 * false for an empty id, a null target on a hostile type, a walk into range, no deciding type,
	 * or any thrown exception.
	 */
	private boolean castSpell(String spellGId, PlayerUnit player, BaseUnit target) {
		boolean isSpellEmpty = Utils.isNullOrEmpty(spellGId);
		try {
			if (!isSpellEmpty) {
				String spellId = SpellBar.getInstance().getSpellKey(spellGId);
				// Each targetType entry is a target kind: 0 casts on a monster, 1 and 2 cast on
				// the caster, and 3 and 4 are only logged and skipped.
				JsonArray targetType = GearManager.getInstance().getGearCost(spellId).getArray("targetType");
				for (int i = 0; i < targetType.size(); i++) {
					switch (targetType.getInt(i)) {
					case 0:
						// A null target ends the whole call with false; a target that is not a
						// Monster breaks out of the switch so the next type is tried.
						if (target != null) {
							if (target instanceof Monster) {
								// Default reach; it only matters when castable is true, which also
								// replaces it, so a spell whose range is 0 or less is cast from
								// any distance.
								float castRange = 64;
								boolean castable = false;
								int distance = (int) GameUtils.distance(
										(int) target.getPosX(), (int) target.getPosY(),
										(int) player.getPosX(), (int) player.getPosY());
								int range = SpellBar.getInstance().getRange(spellGId);
								if (range > 0) {
									// The integer part range * 50 / 2 is truncated before scaling,
									// so range 4 gives 100 * 1.5 = 150 units and range 3 gives 75
									// * 1.5 = 112.5.
									castRange = range * 50 / 2 * 1.5F;
									castable = true;
								}
								// only a spell with a known range is held back by distance
								if (distance > castRange && castable) {
									// Only an idle player starts moving; it stores the spell id
									// and begins an attack move toward the target. Either way
									// false tells the caller nothing was cast yet, so
									// autoCastSpells goes on to its next option.
									if (player.getState() == 0) {
										player.setSpellId(spellGId);
										player.attackTarget(target, 2);
										player.startMoving();
									}
									return false;
								}
								AppLog.info(this, "发送技能castSpell(敌对)， spellGId = " + spellGId + "  spellId = " + spellId);
								ConnectionManager.getInstance().sendPacket(
										BattleRequest.requestCastSpell(spellGId, target.getGId(), player.getGId()));
								// After the packet, the local side mirrors the cast: it focuses
								// the monster, resets the scene timer, records spell and target on
								// mainPlayer and plays the cast animation.
								MapScene.instance.setFocusActor((Monster)target);

								MapScene.instance.resetPlayTimer();
								PlayerUnit.mainPlayer.setCastSpellTarget(spellGId);

								PlayerUnit.mainPlayer.setCastTarget(target);

								PlayerUnit.mainPlayer.castSpellAnimation();

								return true;
							}
							break;
						} else {
							return false;
						}
					case 1:
						if (player != null) {
							AppLog.info(this, "发送技能castSpell(中立)， spellGId = " + spellGId + "  spellId = " + spellId);
							// Neutral and self spells both aim at the caster, so the player's id
							// is sent as both target and source.
							ConnectionManager.getInstance().sendPacket(
									BattleRequest.requestCastSpell(spellGId, player.getGId(), player.getGId()));
						} else {
							
							AppLog.error(this, "自动挂机，发送技能（技能攻击目标类型为中立），攻击者不能为null！");
						}
						return true;
					case 2:
						if (player != null) {
							AppLog.info(this, "发送技能castSpell(自身)， spellGId = " + spellGId + "  spellId = " + spellId);
							ConnectionManager.getInstance().sendPacket(
									BattleRequest.requestCastSpell(spellGId, player.getGId(), player.getGId()));
						} else {

							AppLog.error(this, "自动挂机，发送技能（技能攻击目标类型为自身），攻击者不能为null！");
						}
						return true;
					case 3:
					case 4:
						// These kinds are only logged; the loop continues with the next target
						// type, if any.
						AppLog.error(this, "自动挂机中,发送技能, 错误!! targetType 不在处理范围内。。。。");
						break;
					default:
						break;
					}

				}
			}

		}catch (Exception e) {
			// Any exception is printed and the method falls through to return false.
			e.printStackTrace();
		}

		
		return false;
	}

    /**
     * Acts on the actor given through setTarget once the player can reach it: the target's effect
     * must be finished, the player idle (state 0) and within 80 units. While any check fails the
     * target is kept and retried on the next update. Once past them the target is cleared at the
     * end, whichever branch ran.
     */
    private void pickUpTarget() {
        PlayerUnit player = PlayerUnit.mainPlayer;
        if (this.target == null || !this.target.isEffectFinished()
                || player.getState() != 0) {
            return;
        }
        if ((int) GameUtils.distance(player.getPosX(), player.getPosY(),
                this.target.getPosX(), this.target.getPosY()) > 80) {
            return;
        }
        // An NPC target opens a conversation with it; send failures are printed and logged.
        if (this.target instanceof Npc) {
            try {
                ConnectionManager.getInstance().sendPacket(
                        NpcRequest.requestConversation(this.target.getGId(), null, null));
            } catch (Exception e) {
            	e.printStackTrace();
                AppLog.logException(this, e);
            }
        } else if (this.target instanceof CollectEffect) {
            CollectEffect node = (CollectEffect) target;
            // Inside an instance any collection node is taken directly, jumping to the gatherStart
            // step and skipping node search and approach.
            if (MarriageManager.inInstance) {
                gatherKey = node.getCollectId();
                gatherNode = node;
                gatherStage = 3;
            } else {
                // Outside an instance a node is gathered only if an active quest not in status 2
                // has a gather or operate objective whose key equals the node's collect id.
                ArrayList quests = TaskManager.getInstance().getActiveQuests();
                for (int i = 0; i < quests.size(); i++) {
                    Quest quest = (Quest) quests.get(i);
                    if (quest != null && quest.getStatus() != 2) {
                        ArrayList objectives = quest.getList("objectives");
                        for (int j = 0; j < objectives.size(); j++) {
                            Object obj = objectives.get(j);
                            if (obj instanceof GameEntity) {
                                GameEntity entity = (GameEntity) obj;
                                String category = entity.getText("category");
                                String key = entity.getText("key");
                                if (!(category.equals("gather") || category.equals("operate"))) {
                                    continue;
                                }
                                if (!Utils.isNullOrEmpty(key)) {
                                    if (node.getCollectId().equals(key)) {
                                        gatherKey = node.getCollectId();
                                        gatherNode = node;
                                        gatherStage = 3;
                                        // Pushing i past the end and breaking leaves both loops at
                                        // the first match.
                                        i = quests.size();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (this.target instanceof IdleActor) {
            // Idle actors are operated only when auto-attack is enabled; castStage 1 makes update
            // send the operate request on its next idle tick.
            if (autoAttackEnabled) {
                pendingCast = (IdleActor) this.target;
                castStage = 1;
            }
        }
        this.target = null;
    }

    /**
     * Advances the gathering steps while gatherKey is set and the player is idle (state 0); stage
     * 1 stays put until a matching node exists. With no gatherKey, a leftover mode 3 is reset to
     * idle.
     */
    private void updateGathering() {
        int closestDist;
        if (!Utils.isNullOrEmpty(gatherKey)) {
            PlayerUnit player = PlayerUnit.mainPlayer;
            if (player.getState() != 0) {
                return;
            }
            switch (gatherStage) {
                case 1:
                    // Find nearest matching collection node
                    closestDist = Integer.MAX_VALUE;
                    ArrayList collectActors = MapScene.instance.getCollections();
                    CollectEffect closest = null;
                    for (int i = 0; i < collectActors.size(); i++) {
                        // Only finished nodes carrying the wanted collect id compete; the nearest
                        // by straight-line distance wins, and a tie keeps the first one found.
                        CollectEffect c = (CollectEffect) collectActors.get(i);
                        if (c.isFinished() && c.getCollectId().equals(gatherKey)) {
                            int dist = (int) GameUtils.distance(
                                    (int) player.getPosX(), (int) player.getPosY(),
                                    (int) c.getPosX(), (int) c.getPosY());
                            if (dist < closestDist) {
                                closest = c;
                                closestDist = dist;
                            }
                        }
                    }
                    if (closest != null) {
                        gatherNode = closest;
                        gatherStage = 2;
                    }
                    break;
                case 2:
                    closestDist = (int) GameUtils.distance(
                            (int) player.getPosX(), (int) player.getPosY(),
                            (int) gatherNode.getPosX(), (int) gatherNode.getPosY());
                    // Beyond 64 units an approach move is issued on every idle tick; once within
                    // range the request step follows.
                    if (closestDist > 64) {
                        // move closer to the node
                        player.attackTarget(gatherNode);
                    } else {
                        gatherStage = 3;
                    }
                    break;
                case 3:
                    String posKey = gatherNode.getText("srcId");
                    // The node's srcId names a scene property whose pixel position becomes tile
                    // coordinates, e.g. x 320 with tileWidth 32 gives tile 10. If the property is
                    // not found, the stage stays at 3 and logs the error on every tick.
                    ElementProps node = GameUtils.getCurrentScene().getProperty(posKey);
                    if (node != null) {
                        int positionX = node.getX() / GameUtils.getCurrentScene().tileWidth;
                        int positionY = node.getY() / GameUtils.getCurrentScene().tileHeight;
                        try {
                            String collectName = gatherNode.getGId();
                            // The request uses the node's global id minus its last two characters,
                            // so an id of length 10 keeps its first 8. Anything thrown while
                            // building or sending is only printed.
                            collectName = collectName.substring(0, collectName.length() - 2);
                            DataObject point = new DataObject();
                            point.put("", positionX);
                            point.put("", positionY);
                            DataObject msgdo = new DataObject();
                            msgdo.put("collection", collectName);
                            msgdo.put("", point);
                            ConnectionManager.getInstance().sendPacket(
                                    NpcRequest.buildRequest(player.getGId(), "gatherStart", msgdo.toString()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Stage 4 is reached even when building or sending the request threw.
                        gatherStage = 4;
                    } else {
                        AppLog.error(this, "采集错误，找不到路点， srcId = " + posKey);
                    }
                    break;
                case 4:
                    // The bar advances only while it is shown, so the stage waits until it
                    // appears. With stageTimeout 3000 the bar is fed progress until 6000 ms have
                    // passed, then it is hidden and stage 5 follows.
                    ProgressBar bar = RiskSceneController.getInstance().gatherBar;
                    if (bar != null && bar.isShown()) {
                        closestDist = (int) (System.currentTimeMillis() - stageStartTime);
                        if (closestDist > stageTimeout * 2) {
                            bar.setVisible(false);
                            gatherStage = 5;
                        } else {
                            bar.setRange(closestDist, stageTimeout);
                        }
                    }
                    break;
                case 5:
                    // Stage 5 releases the node, then the current quest decides: status 1 gathers
                    // again from stage 1 while in mode 3, status 2 ends gathering, and no quest
                    // clears the key. Any other status leaves stage 5 to run again next tick.
                    gatherNode.setEffectActive(false);
                    gatherNode.setPaused(false);
                    Quest quest = TaskManager.getInstance().getCurrentQuest();
                    if (quest != null) {
                        switch (quest.getStatus()) {
                            case 1:
                                if (mode == 3) {
                                    gatherStage = 1;
                                }
                                break;
                            case 2:
                                stopGathering();
                                break;
                        }
                    } else {
                        gatherKey = null;
                    }
                    break;
            }
        } else if (mode == 3) {
            mode = -1;
        }
    }

    /**
     * Casts at most one spell per call, no more than once every 500 ms. The order is the first
     * type 1 spell, the auxiliary queue head, a type 2 heal when HP is below the configured limit,
     * the first type 3 spell once configInterval seconds have passed, then the first type 4
     * default spell. A success stamps lastCastTime and ends the call; nothing happens while the
     * player is invincible.
     */
    private void autoCastSpells() {
    	PlayerUnit player = PlayerUnit.mainPlayer;
        if (!player.isInvincible()) {
            // When idle, the first type 4 spell is armed for the player's own auto attack before
            // any timed cast is tried.
            if (player.getState() == 0) {
                ArrayList activeIds = SpellBar.getInstance().collectTargets((byte) 4);
                if (activeIds != null && activeIds.size() > 0) {
                    player.setSpellId((String)activeIds.get(0));
                }
                player.autoAttack(false);
            }
            int dist = (int) (System.currentTimeMillis() - lastCastTime);
            if (dist >= 500) {
                ArrayList spellIds = null;
                try {
                    spellIds = SpellBar.getInstance().collectTargets((byte) 1);
                    if (spellIds != null && spellIds.size() > 0) {
                        if (castSpell((String)spellIds.get(0), player,
                                player.getOwner())) {
                            lastCastTime = System.currentTimeMillis();
                            return;
                        }
                    }
                    // queued auxiliary spells
                    if (spellQueue != null && spellQueue.size() > 0) {
                        String gId = (String)spellQueue.get(0);
                        if (castSpell(gId, player, player.getOwner())) {
                            // The queue shrinks only on success; emptying it restarts the
                            // auxiliary interval.
                            spellQueue.remove(gId);
                            if (spellQueue.size() == 0) {
                                lastWanderTime = System.currentTimeMillis();
                            }
                            lastCastTime = System.currentTimeMillis();
                            return;
                        }
                    }
                    // Auto heal when hp below config threshold
                    if (AutoHuntSettings.getInstance().configAutoUseHealSpell()) {
                        int healThreshold = AutoHuntSettings.getInstance().configHealHpLimit();
                        if (player.getHpPercent() < healThreshold) {
                            spellIds = SpellBar.getInstance().collectTargets((byte) 2);
                            if (spellIds != null && spellIds.size() > 0) {
                                // Heals pass a null target, so a spell whose first target type is
                                // 0 returns false here and the next option is tried.
                                if (castSpell((String)spellIds.get(0), player, null)) {
                                    lastCastTime = System.currentTimeMillis();
                                    return;
                                }
                            }
                        }
                    }
                    // auxiliary skills
                    if (AutoHuntSettings.getInstance().configAutoUseAideSpell()) {
                        int auxInterval = AutoHuntSettings.getInstance().configInterval();
                        // Measured in whole seconds: 2500 ms counts as 2, so configInterval 3
                        // waits until at least 3000 ms have passed.
                        dist = (int) (System.currentTimeMillis() - lastWanderTime) / 1000;
                        if (dist >= auxInterval) {
                            spellIds = SpellBar.getInstance().collectTargets((byte) 3);
                            if (spellIds != null && spellIds.size() > 0) {
                                // Every type 3 spell after the first is queued once, skipping
                                // duplicates. The first is cast now. If it is the only one, its
                                // success restarts the interval; otherwise the restart waits until
                                // the queue empties.
                                for (int i = 1; i < spellIds.size(); i++) {
                                    if (!spellQueue.contains(spellIds.get(i))) {
                                        spellQueue.add((String)spellIds.get(i));
                                    }
                                }
                                String spellId = (String)spellIds.get(0);
                                if (castSpell(spellId, player, player.getOwner())) {
                                    if (spellIds.size() == 1) {
                                        lastWanderTime = System.currentTimeMillis();
                                    }
                                    lastCastTime = System.currentTimeMillis();
                                    return;
                                }
                            }
                        }
                    }
                    // default spell (fallback)
                    spellIds = SpellBar.getInstance().collectTargets((byte) 4);
                    if (spellIds != null && spellIds.size() > 0) {
                        if (castSpell((String)spellIds.get(0), player, player.getOwner())) {
                            lastCastTime = System.currentTimeMillis();
                        }
                    }
                } catch (Exception e) {
                    AppLog.logException(this, e);
                }
            }
        }
    }

    /**
     * With auto loot on, resets every non-root roll task among the scene's board triggers, at most
     * once per 800 ms. The timestamp moves only when a task is actually reset, so a list of root
     * tasks alone is rechecked on every call. Exceptions are printed and ignored.
     */
    private void collectDrops() {
        try {
            if (AutoHuntSettings.getInstance().configAutoLoot() > 0) {
                if (MapScene.instance != null) {
                    ArrayList items = MapScene.instance.getBoardTriggers();
                    int dist = (int) (System.currentTimeMillis() - lastCollectTime);
                    if (items != null && items.size() > 0 && dist > interval) {
                        for (int k = 0; k < items.size(); k++) {
                            ItemRollTask rollTask = (ItemRollTask) items.get(k);
                            if (!rollTask.isRoot()) {
                                rollTask.reset();
                                lastCollectTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses a new owner only when the player is idle and has no active owner. The scene's
     * monster list is cloned so entries can be dropped locally, then ordered nearest first by
     * squared distance (dx 3, dy 4 gives 25). Inactive monsters and those the hunt list rejects
     * are discarded. The first candidate on a walkable tile becomes owner and focus; with no
     * candidates the player heads to known mob positions.
     */
    @SuppressWarnings("unchecked")
	private void attackNearestMonster() {
        PlayerUnit player = PlayerUnit.mainPlayer;
        if ((player.getOwner() != null && player.getOwner().isActive())
                || player.getState() != 0) {
            return;
        }
        ArrayList monsters = (ArrayList) MapScene.instance.getMonsters().clone();
        if (monsters == null || monsters.size() <= 0) {
            navigateToNearest();
            return;
        }
        Monster closest = null;
        ArrayList targetActors = new ArrayList();
        int min2 = Integer.MAX_VALUE;
        // order the valid monsters by distance, nearest first
        while (monsters.size() > 0) {
            for (int i = 0; i < monsters.size(); i++) {
                Monster monster = (Monster) monsters.get(i);
                int x = (int) (player.getPosX() - monster.getPosX());
                int y = (int) (player.getPosY() - monster.getPosY());
                int dist = x * x + y * y;
                if (monster.isActive()
                        && isSpellReady(monster.getName())) {
                    if (dist < min2) {
                        min2 = dist;
                        closest = monster;
                    }
                } else {
                    monsters.remove(monster);
                    i--;
                }
            }
            if (min2 != Integer.MAX_VALUE && closest != null) {
                targetActors.add(closest);
                monsters.remove(closest);
                // Reset so the next pass measures the remaining monsters from scratch.
                min2 = Integer.MAX_VALUE;
            }
        }
        int targetSize = targetActors.size();
        if (targetSize > 0) {
            for (int i = 0; i < targetSize; i++) {
                Monster actor = (Monster) targetActors.get(i);
                if (actor.isActive()
                        && GameUtils.getCurrentScene().isWalkable(actor.getNode().tileX, actor.getNode().tileY)) {
                    player.setOwner(actor);
                    MapScene.instance.setFocusActor((Actor) actor);
                    return;
                }
            }
        } else {
            navigateToNearest();
        }
    }

    /**
     * Works in two rounds. When mobPoints holds positions, the player walks to the nearest one by
     * squared tile distance whose name passes the hunt list, and then mobPoints and
     * collectionListSent are cleared. Otherwise, if no request is outstanding, it sends the names
     * to look up: the hunt list's names, or teamPoints names when that list is empty. From tile
     * (10,10), a point at (13,14) scores 9 + 16 = 25.
     */
    private void navigateToNearest() {
        ArrayList points = MapScene.instance.mobPoints;
        if (points != null && points.size() > 0) {
            points = MapScene.instance.mobPoints;
            PlayerUnit player = PlayerUnit.mainPlayer;
            if (points != null && points.size() > 0) {
                int minDist = 0;
                int closestIndex = 0;
                String key = "";
                int x = 0;
                int y = 0;
                int targetX = 0;
                int targetY = 0;
                try {
                    int min2 = Integer.MAX_VALUE;
                    for (int i = 0; i < points.size(); i++) {
                        DataObject pos = (DataObject) points.get(i);
                        key = pos.getString("name");
                        x = pos.getInt("x");
                        y = pos.getInt("y");
                        targetX = player.getNode().tileX - x;
                        targetY = player.getNode().tileY - y;
                        minDist = targetX * targetX + targetY * targetY;
                        if (minDist < min2 && isSpellReady(key)) {
                            min2 = minDist;
                            closestIndex = i;
                        }
                    }
                    if (min2 != Integer.MAX_VALUE) {
                        targetX = ((DataObject) points.get(closestIndex)).getInt("x");
                        targetY = ((DataObject) points.get(closestIndex)).getInt("y");
                        // A player already moving keeps its path; the points are still discarded
                        // below.
                        if (!player.isMoving()) {
                            player.setState(1);
                            player.setMoveMode(1);
                            player.moveTo(targetX, targetY);
                            player.startMoving();
                            player.startMoving();
                        }
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
            // Cleared even when no point qualified, so the next call sends a fresh request.
            MapScene.instance.mobPoints = null;
            collectionListSent = false;
        } else if (!collectionListSent) {
            String[] keys = null;
            Vector users = AutoHuntSettings.getInstance().getMonsters();
            if (users.size() > 0) {
                keys = new String[users.size()];
                for (int i = 0; i < users.size(); i++) {
                    MonsterEntry user = (MonsterEntry)users.get(i);
                    keys[i] = user.getName();
                }
            } else {
                // With an empty hunt list the names come from teamPoints; an entry whose name
                // cannot be read leaves a null slot in keys.
                ArrayList mobs = MapScene.instance.teamPoints;
                if (mobs != null && mobs.size() > 0) {
                    keys = new String[mobs.size()];
                    for (int i = 0; i < mobs.size(); i++) {
                        DataObject pos = (DataObject) mobs.get(i);
                        try {
                            keys[i] = pos.getString("name");
                        } catch (DataException e) {
                        	e.printStackTrace();
                        }
                    }
                }
            }
            if (keys != null) {
                ConnectionManager.getInstance().sendPacket(
                        MonsterRequest.requestMonsters(PlayerUnit.mainPlayer.getGId(), keys));
                collectionListSent = true;
            }
        }
    }

    /**
     * Modes as this class uses them: -1 idle, 1 hunting, 2 and 4 waypoint navigation, 3 gathering.
     * Only the field changes here.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setStageStartTime(long stageStartTime) {
        this.stageStartTime = stageStartTime;
    }

    /**
     * Handled by pickUpTarget on a later update, once the player is idle and close enough.
     */
    public final void setTarget(Actor target) {
        this.target = target;
    }

    public final void setAutoAttack(boolean autoAttack) {
        this.autoAttackEnabled = autoAttack;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Used as the progress bar's range, and doubled as the limit after which the gathering and
     * operate progress stages stop waiting.
     */
    public final void setStageTimeout(int stageTimeout) {
        this.stageTimeout = stageTimeout;
    }

    /**
     * Ends the active mode. A chat message is posted only when hunting was active, and showStopMsg
     * picks which of two texts is used. The auxiliary queue, request flag and player cast target
     * are cleared and the risk button is turned off. Gathering fields are left unchanged.
     */
    public final void stop(boolean showStopMsg) {
        if (mode == 1) {
            String stopMsg;
            String param = "";
            if (showStopMsg) {
                String tempMsg = Strings.get("STR_AUTO_STOPROBOT");
                stopMsg = StringUtils.buildXmlElement(tempMsg, param, new String[0]);
            } else {
                stopMsg = StringUtils.buildXmlElement(Strings.get("STR_STOPROBOT"), param, new String[0]);
            }
            RiskSceneController.getInstance().addMessage(stopMsg);
        }
        if (spellQueue != null) {
            spellQueue.clear();
        }
        collectionListSent = false;
        PlayerUnit.mainPlayer.setCastTarget(null);
        mode = -1;
        MarriageManager.setRiskButton(false);
        AutoHuntSettings.getInstance();
    }

    /**
     * Jumps to stage 5 so the next updateGathering releases the node and lets the current quest
     * decide.
     */
    public final void cancelGather() {
        gatherStage = 5;
    }

    /**
     * Starts the player toward the first quest cache entry. With haveSpell it uses move mode 4 and
     * only turns toward the tile; otherwise it paths there with move mode 1. Entries named like a
     * door stay in the cache and set teleportWpId for update to use on arrival. Other entries set
     * teleportPoint and are removed. An empty cache ends navigation and idles the player.
     */
    public final void gotoNextPoint(boolean haveSpell) {
        ArrayList nextPoints = TaskManager.getInstance().getQuestCache();
        PlayerUnit player = PlayerUnit.mainPlayer;
        if (nextPoints != null && nextPoints.size() > 0) {
            GameEntity pos = (GameEntity) nextPoints.get(0);
            int gridX = pos.getInt("x");
            int gridY = pos.getInt("y");
            player.setState(1);
            player.setCastTarget(null);
            if (haveSpell) {
                player.setMoveMode(4);
                player.updateDirectionTo(gridX, gridY);
            } else {
                player.setMoveMode(1);
                player.moveTo(gridX, gridY);
            }
            player.startMoving();
            String name = pos.getName();
            if (name.startsWith("GameDoor")) {
                teleportWpId = name;
            } else if (name.startsWith("GameSpawnpoint") || name.startsWith("GameCollection")) {
                teleportPoint = new Point(gridX, gridY);
                nextPoints.remove(pos);
            } else {
                teleportPoint = new Point(gridX, gridY);
                nextPoints.remove(pos);
            }
        } else {
            mode = -1;
            player.setState(0);
        }
    }

    /**
     * Ends the operate sequence early: the next idle update clears pendingCast.
     */
    public final void finishCast() {
        castStage = 3;
    }

    public final IdleActor getPendingCast() {
        return pendingCast;
    }

    public final void resetCollectionSent() {
        collectionListSent = false;
    }

    public final void clearGatherKey() {
        gatherKey = null;
    }

    public final String getGatherKey() {
        return gatherKey;
    }

    /**
     * Affects only the navigation modes 2 and 4, also clearing the current quest when one exists.
     */
    public final void cancelTeleport() {
        if (mode == 2 || mode == 4) {
            mode = -1;
            Quest quest = TaskManager.getInstance().getCurrentQuest();
            if (quest != null) {
                TaskManager.getInstance().clearCurrentQuest();
            }
        }
    }

    /**
     * Clears the key and hides a shown progress bar in any mode; mode and current quest are reset
     * only when gathering was the active mode.
     */
    public final void stopGathering() {
        gatherKey = null;
        ProgressBar bar = RiskSceneController.getInstance().gatherBar;
        if (bar != null && bar.isShown()) {
            bar.setVisible(false);
        }
        if (mode == 3) {
            mode = -1;
            Quest quest = TaskManager.getInstance().getCurrentQuest();
            if (quest != null) {
                TaskManager.getInstance().clearCurrentQuest();
            }
        }
    }

    /**
     * Enters hunting mode, posts the start message and turns on the risk button, which stop turns
     * off again.
     */
    public final void start() {
        mode = 1;
        String msg = Strings.get("STR_STARTROBOT");
        String param = "";
        msg = StringUtils.buildXmlElement(msg, param, new String[0]);
        RiskSceneController.getInstance().addMessage(msg);
        MarriageManager.setRiskButton(mode == 1 ? true : false);
    }

    /**
     * Per-tick entry point. Order matters: recovery, then navigation arrival, which can switch to
     * mode 1 or 3 in the same tick. Gathering, target pickup, operate progress and loot follow,
     * and hunting runs last in mode 1. Each part checks its own preconditions.
     */
    public final void update() {
        // HP recovery, skipped while gathering
        if (mode != 3) {
            PlayerUnit player = PlayerUnit.mainPlayer;
            if (player != null && player.isActive()) {
                // Quick recovery below the fast HP limit
                if (AutoHuntSettings.getInstance().configAutoFastHpRecover()) {
                    int threshold = AutoHuntSettings.getInstance().configFastHpLimit();
                    if (player.getHpPercent() < threshold) {
                        QuickRecovery.getInstance().recoverHp();
                    }
                }
                // Heal spell when below normal threshold
                if (AutoHuntSettings.getInstance().configAutoHpRecover()) {
                    // The heal check runs at most once a second; lastHealTime moves even when HP
                    // is fine, so the next check comes a second later.
                    int dist = (int) (System.currentTimeMillis() - lastHealTime);
                    if (dist > 1000) {
                        int hpLimit = AutoHuntSettings.getInstance().configHpLimit();
                        if (player.getHpPercent() < hpLimit) {
                            // HP recovery spell
                            String spellGId = SpellBar.getInstance().getDefaultSpellId();
                            if (!Utils.isNullOrEmpty(spellGId)) {
                                try {
                                    AppLog.info(this, "发送技能castSpell(加血)， spellGId = " + spellGId + "  spellId = " + SpellBar.getInstance().getSpellKey(spellGId));
                                    ConnectionManager.getInstance().sendPacket(
                                            BattleRequest.requestCastSpell(spellGId, player.getGId(), player.getGId()));
                                } catch (DataException e) {
                                	e.printStackTrace();
                                }
                            }
                        }
                        lastHealTime = System.currentTimeMillis();
                    }
                }
            }
        }

        // Read again here because the recovery block above is skipped in mode 3, while navigation
        // below runs in every mode.
        PlayerUnit player = PlayerUnit.mainPlayer;

        // Navigation: teleport-based movement arrived at destination
        if (mode == 4) {
            // Mode 4 hops from point to point: reaching the tile starts the next cache entry at
            // once with haveSpell true.
            if (teleportPoint != null && teleportPoint.x == player.getNode().tileX
                    && teleportPoint.y == player.getNode().tileY) {
                teleportPoint = null;
                gotoNextPoint(true);
            }
        } else if (mode == 2) {
            if (!Utils.isNullOrEmpty(teleportWpId)) {
                Actor wp = ActorManager.getInstance().findById(teleportWpId);
                if (wp != null) {
                    int distance = (int) GameUtils.distance((int) player.getPosX(),
                            (int) player.getPosY(), (int) wp.getPosX(), (int) wp.getPosY());
                    // Within 100 units of the door, several cache entries mean the top one
                    // supplies the teleport destination and is removed. Exactly one entry ends the
                    // walk with a conversation with the door actor. teleportWpId is cleared in
                    // both cases, and also when the cache is empty.
                    if (distance < 100) {
                        ArrayList jobs = TaskManager.getInstance().getQuestCache();
                        if (jobs.size() > 1) {
                            GameEntity top = (GameEntity) jobs.get(0);
                            String wpId = top.getText("");
                            String teleporterId = top.getText("teleporterId");
                            boolean owner = player.hasVehicleFlag();
                            try {
                                // The teleport request is still sent when either id is empty; the
                                // problem is only logged.
                                if (Utils.isNullOrEmpty(wpId) || Utils.isNullOrEmpty(teleporterId)) {
                                    AppLog.error(this, "使用传送师传送发生错误, wpId或teleporterId为空！！");
                                }
                                ConnectionManager.getInstance().sendPacket(TeleportRequest.requestTeleport(
                                        player.getGId(), wpId, owner, teleportWpId, teleporterId));
                                jobs.remove(top);
                            } catch (Exception e) {
                            	e.printStackTrace();
                                AppLog.logException(this, e);
                            }
                        } else if (jobs.size() == 1) {
                            jobs.clear();
                            mode = -1;
                            try {
                                ConnectionManager.getInstance().sendPacket(
                                        NpcRequest.requestConversation(wp.getGId(), null, null));
                            } catch (Exception e2) {
                            	e2.printStackTrace();
                                AppLog.logException(this, e2);
                            }
                        }
                        teleportWpId = null;
                    }
                }
            }
            // Navigation arrived at teleportPoint
            if (teleportPoint != null && teleportPoint.x == player.getNode().tileX
                    && teleportPoint.y == player.getNode().tileY) {
                teleportPoint = null;
                mode = -1;
                Quest quest = TaskManager.getInstance().getCurrentQuest();
                if (quest != null) {
                    ArrayList objectives = quest.getList("objectives");
                    if (objectives != null && objectives.size() > 0) {
                        Object obj = objectives.get(0);
                        if (obj instanceof GameEntity) {
                            GameEntity entity = (GameEntity) obj;
                            String key = entity.getText("key");
                            String category = entity.getText("category");
                            if (!Utils.isNullOrEmpty(key)) {
                                // Kill objectives switch to hunting: the monster name from the
                                // gear table replaces the hunt list, settings are saved, and start
                                // sets mode 1.
                                if (category.equals("monsterKill") || category.equals("monsterKillItem")) {
                                    ArrayList monsters = new ArrayList();
                                    DataObject gear = GearManager.getInstance().getGear(key);
                                    if (gear != null) {
                                        String monster = null;
                                        try {
                                            monster = gear.getString("name");
                                            if (Utils.isNullOrEmpty(monster)) {
                                                AppLog.error(this, "" + key);
                                            } else {
                                                monsters.add(monster);
                                            }
                                        } catch (DataException e) {
                                        	e.printStackTrace();
                                        }
                                    }
                                    if (monsters.size() > 0) {
                                        AutoHuntSettings.getInstance().refreshMonsters(monsters);
                                    }
                                    SpellCastPanel.getInstance().sendSaveRequest();
                                    start();
                                } else if (category.equals("gather") || category.equals("operate")) {
                                    gatherKey = key;
                                    gatherStage = 1;
                                    mode = 3;
                                }
                            }
                        }
                    }
                }
            }
        }

        updateGathering();
        pickUpTarget();

        // Operate stages for the pending idle actor
        if (pendingCast != null && PlayerUnit.mainPlayer.getState() == 0) {
            switch (castStage) {
                case 1:
                    {
                        ConnectionManager.getInstance().sendPacket(
                                InstanceRequest.requestOperate(pendingCast.getGId()));
                        castStage = 2;
                    }
                    break;
                case 2:
                    {
                        ProgressBar bar = RiskSceneController.getInstance().gatherBar;
                        if (bar != null && bar.isShown()) {
                            int timer = (int) (System.currentTimeMillis() - stageStartTime);
                            if (timer > stageTimeout * 2) {
                                bar.setVisible(false);
                                castStage = 3;
                            } else {
                                bar.setRange(timer, stageTimeout);
                            }
                        }
                    }
                    break;
                case 3:
                    pendingCast = null;
                    break;
            }
        }

        collectDrops();

        // Target selection runs before casting, so autoCastSpells sees an owner picked in this
        // same tick.
        if (mode == 1 && (PlayerUnit.mainPlayer != null
                && PlayerUnit.mainPlayer.isActive())) {
            attackNearestMonster();
            autoCastSpells();
        }
    }
}
