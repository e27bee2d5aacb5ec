package com.game.actor;

import android.graphics.Point;
import android.util.FloatMath;

import com.badlogic.gdx.graphics.Color;
import com.game.app.Constants;
import com.game.core.Strings;
import com.game.config.GearManager;
import com.game.login.CooldownArc;
import com.game.login.FriendManager;
import com.game.app.manager.RankingManager;
import com.game.login.SpellBar;
import com.game.login.TaskManager;
import com.game.login.RiskSceneController;
import com.game.message.BattleRequest;
import com.game.message.FriendRequest;
import com.game.message.BaseRequest;
import com.game.base.GameEntity;
import com.game.base.TeamEntity;
import com.game.storage.SettingsStore;
import com.game.music.SoundEffects;
import com.game.util.GameUtils;
import com.game.data.DataRegistry;
import com.game.data.VehicleData;
import com.cyvetra.engine.data.AnimationModel;
import com.game.actor.Sprite;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.data.TextureRef;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.scene.SceneMap;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.StyledBox;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;
import com.cyvetra.text.StringUtils;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;

public class PlayerUnit extends BaseUnit implements RankNames {
    /**
     * Animation asset paths. The string constructor loads the first four as overlay models, and
     * loadVehicleBadge reads its badge regions from vehicleTagPath.
     */
    public final String upAnimPath = "other/cui21.anmt";
    public final String moveAnimPath = "other/cui14.anmt";
    public final String robotWordAnimPath = "other/robotword.anmt";
    private final String vehicleTagPath = "other/vehiceltag.tdpk";
    private final String extraAnimPath = "other/cui42.anmt";
    /**
     * The local player's unit. Many members compare it with this to split local-only work (camera,
     * sounds, server requests, auto-play) from display of other players, and several of them
     * dereference it without a null check, so it must be set before those run on any unit.
     */
    public static PlayerUnit mainPlayer;
    // Name colours: own name and neutral players yellow, team green, PvP states blue/pink/orange/red
    public static final Color defaultColor = new Color(0xffe400ff);
    public static final Color greenColor = new Color(0x00ff00ff);
    public static final Color blueColor = new Color(0x5b94f3ff);
    public static final Color pinkColor = new Color(0xff80c0ff);
    public static final Color orangeColor = new Color(0xff7200ff);
    public static final Color redColor = new Color(0xff0000ff);
    /**
     * titleColor is used for the level title line. otherFamilyColor is used for a family name that
     * differs from the local player's familyId.
     */
    public static final Color titleColor = new Color(0xf833faff);
    public static final Color otherFamilyColor = new Color(0xffffffff);
    /**
     * autoAttack allows a cast only when more than 500 ms have passed since this. It starts at
     * construction time, so the first cast waits at least that long.
     */
    private long lastAttackTime = System.currentTimeMillis();
    /**
     * In moveAlongRouteInternal, movement stops only when the float position exactly equals this
     * point. In moveMode 2, canEnter adds the camera offset to it to aim the direction arrow.
     */
    private Point targetPoint = null;
    /**
     * Destination of the last path that was sent. sendPath ignores a path ending on the same tile,
     * and code that sets this to null forces the next path out even when its destination is
     * unchanged.
     */
    private Point lastMovePoint = null;
    /**
     * Selects the branch in moveAlongPath: 1 is direct stepping, 2 and 3 are routed stepping with
     * re-routing (2 also has an auto-play timeout), and 4 is stepping without collision checks.
     */
    private int moveMode = 0;
    private int moveSpeed;
    /**
     * Holds the value passed to setRank and returned by getRank.
     */
    private int attackRange;
    /**
     * Key of the spell last cast by update's automatic check. The same shortcut is not cast again
     * until clearLastSpell resets this.
     */
    private String lastSpellId;
    /**
     * Spell waiting to be cast on owner by autoAttack. Null makes autoAttack, attackTarget and the
     * automatic check fall back to SpellBar's default spell.
     */
    private String spellId;
    /**
     * Set by startWaiting and cleared by stopMovingInternal. While it is set, canEnter draws the
     * direction arrow toward the current destination.
     */
    private boolean waitingStop = false;
    private String displayName;
    /**
     * Set by enableTargetMark and cleared in update once statusBubble finishes its single play.
     * While it is set, canEnter draws the bubble and leaves out the direction arrow.
     */
    private boolean markerOn;
    private boolean markedFlag;
    /**
     * Screen offset of the tile to walk to after a revive move. moveAlongPath adds the board
     * camera position and divides by the tile size to turn it into a tile.
     */
    private Point offsetTarget;
    /**
     * When true, reaching the end of the path in moveMode 1 routes the local player on to
     * offsetTarget. The flag clears when that tile is reached, or through cancelMove or an
     * out-of-range autoAttack.
     */
    private boolean reviveMove = false;
    public final int pathLimit = 500;
    /**
     * Spell id that castSpellAnimation looks up. autoAttack sets it before casting, and setEnabled
     * passes it to playAnimation when no record was applied.
     */
    private String castSpellTarget;
    /**
     * In moveMode 2 with AutoPlayer mode 1, auto-play stops once 2000 ms or more have passed since
     * this value. Callers refresh it through setLastStepTime.
     */
    private long lastStepTime;
    /**
     * Makes sendDeathNotice send the death confirmation only once. setDeadSent clears it.
     */
    private boolean deadSent;
    /**
     * World point that moveWithOffset projected. canEnter turns statusBubble to face it.
     */
    private Point rideTarget;
    /**
     * Pixels to move this frame, set to speed × cycle time / 1000 in moveAlongPath. For example,
     * speed 200 and a 50 ms cycle give a 10 px step.
     */
    private float moveStep2;
    private long lastCheckTime = System.currentTimeMillis();
    /**
     * Actor passed to revive. buildDeathText puts its name in the death message, and
     * sendDeathNotice clears it.
     */
    private Actor reviver = null;
    /**
     * Rankings list for this player's gId, filled by loadBuffs and passed to nameTag.drawBadges.
     */
    private Vector buffs2 = null;
    private AnimationModel statusBubble;
    private AnimationModel markerAnim;
    private TopRanking nameTag = null;
    private AnimationModel upArrow;
    /**
     * Speed of the body animation, copied in canEnter each frame and applied to the mount, grade
     * and rune animations so they play at the same rate.
     */
    private float speedScale = 1.0F;
    private AnimationModel vehicleAnim;
    private AnimationModel gradeAnim;
    /**
     * Badge drawn next to the blood bar while riding. loadVehicleBadge sets it only for qualities
     * 5 to 7.
     */
    private TextureRef vehicleBadge = null;
    /**
     * Set by loadVehicleTemplate and cleared by clearVehicleFlag. It makes isRiding true even
     * without a currentVehicleId, and sendPath adds it to the posChg data.
     */
    private boolean vehicleFlag = false;
    private boolean buffPlaying = false;
    private AnimationModel buffEffect;
    private AnimationModel runeAnim;
    /**
     * Absolute top of the mount animation. While riding, the body phase, effect rendering, labels
     * and rune are all shifted by this amount.
     */
    private int rideOffset;
    private BaseUnit castTarget = null;
    /**
     * Animation frame indices read by loadSpellEffect: attackEffectId applies queued damage, and
     * castBulletId launches pending projectiles. If no config entry matches, they fall back to 4
     * and 1.
     */
    private int attackEffectId = 0;
    private int castBulletId = 0;
    /**
     * Body animation frame seen in the previous update. A trigger fires only on the update where
     * the frame changes to its index, not on every update that the frame is held.
     */
    private int prevState2 = 0;
    /**
     * Set through setEnabled2. When false, shouldRender hides this unit, except when it is the
     * local player.
     */
    private boolean visible = true;

    /**
     * Creates none of the overlay models or the name tag that the string constructor builds, so
     * those fields stay null.
     */
    public PlayerUnit() {
        super();
        setTypeId((byte) 1);
    }

    public PlayerUnit(final String raw) {
        super(raw);
        setTypeId((byte) 1);

        // Loads the effect animation, then builds the overlay models. Models whose isFinished is
        // checked later (statusBubble, markerAnim, buffEffect when restarted) are started with a
        // play count of 1, and upArrow with -1.
        loadEffect("other/cui20.anmt");
        upArrow = new AnimationModel(upAnimPath);
        upArrow.setAction(0, -1);

        statusBubble = new AnimationModel(moveAnimPath);
        statusBubble.setAction(0, 1);

        markerAnim = new AnimationModel(robotWordAnimPath);
        markerAnim.setAction(1, 1);

        buffEffect = new AnimationModel(extraAnimPath);
        buffEffect.setAction(0, -1);

        nameTag = new TopRanking();
    }

    /**
     * Appends one {"x","y"} object to the array. If DataException is thrown, the point is only
     * logged and left out of the array.
     */
    private static void writePoint(JsonArray m, int x, int y) {
        DataObject obj = new DataObject();
        try {
            obj.put("x", x);
            obj.put("y", y);
            m.add(obj);
        } catch (DataException e) {
            AppLog.logException(e);
        }
    }

    /**
     * Sends a tile path to the server and also makes it the local path. It returns false for a
     * null or empty stack, or when the last node equals lastMovePoint, and in those cases the
     * current path is left as it was.
     */
    private boolean sendPath(final Stack path) {
        boolean result = false;

        if ((path == null) || (path.size() <= 0)) {
            return false;
        }

        // The last element is the destination, and it is the only node checked against the
        // previous send.
        Point r = (Point) path.elementAt(path.size() - 1);
        if ((lastMovePoint != null) && (lastMovePoint.x == r.x)
                && (lastMovePoint.y == r.y)) {
            return false;
        }

        JsonArray l = new JsonArray();
        // The local path is cleared and refilled before the request is built, so after a send the
        // path matches what the server was given.
        clearPath();
        for (int i = 0; i < path.size(); i++) {
            Point v = (Point) path.elementAt(i);
            addPathPoint(v.x, v.y);

            writePoint(l, v.x, v.y);
        }
        // Ends the array with a (0,0) node, the same pair buildRoute skips when reading the
        // board's path.
        writePoint(l, 0, 0);

        final int MIN_MOVE_NODES_COUNT = 1;
        if (l.size() > MIN_MOVE_NODES_COUNT) {
            // lastMovePoint is stored before the request is built, so it is kept even if sending
            // throws below.
            lastMovePoint = new Point(r.x, r.y);

            RiskSceneController s = RiskSceneController.getInstance();
            try {
                // The request carries the unit's current tile as "curr", next to the node list and
                // the scene id.
                Point start = new Point(getNode().tileX, getNode().tileY);
                ConnectionManager pm = ConnectionManager.getInstance();
                String sceneId = s.getSceneId();
                String serverId = s.getPlayerId();
                boolean crossingMap = vehicleFlag;
                DataObject data = new DataObject();
                data.put("path", l);

                DataObject p = new DataObject();
                p.put("x", start.x);
                p.put("y", start.y);

                data.put("curr", p);
                data.put("sceneId", sceneId);
                // The riding flag is written only when it is true.
                if (crossingMap) {
                    data.put("", crossingMap);
                }
                pm.sendPacket(BaseRequest.buildRequest(serverId, "posChg", data.toString()));
            } catch (Exception e1) {
                e1.printStackTrace();
                AppLog.logException(this, "向server发送posChg信息错误！", e1);
            }

            result = true;
        }

        return result;
    }

    public static void noOp() {
    }

    // Steps from (x, y) toward (tx, ty) and returns the last passable tile reached.
    private Stack findPath(final int x, final int y, final int tx, final int ty) {
        int o1 = x / stage.getBoard().tileWidth;
        int o2 = y / stage.getBoard().tileHeight;
        int o3 = tx / stage.getBoard().tileWidth;
        int o4 = ty / stage.getBoard().tileHeight;
        Stack result = new Stack();
        float newx = x, newy = y;
        while ((o1 != o3) || (o2 != o4)) {
            float dis1 = tx - newx;
            float dis2 = ty - newy;
            float dis = FloatMath.sqrt((dis1 * dis1) + (dis2 * dis2));
            final int NODES_RANGE = 4;
            // Farther than one step: advance 3.5 px along the unit vector and stop at the first
            // unwalkable sample, keeping the last good tile.
            if (dis > (NODES_RANGE - .5f)) {
                newx += (dis1 * (NODES_RANGE - .5f)) / dis;
                newy += (dis2 * (NODES_RANGE - .5f)) / dis;
                int nx = (int) (newx / stage.getBoard().tileWidth);
                int ny = (int) (newy / stage.getBoard().tileHeight);
                if (!stage.getBoard().isWalkable(nx, ny)) {
                    break;
                }
                o1 = nx;
                o2 = ny;
            } else {
                // Within one step: jump to the target tile only if it is walkable, then stop
                // either way.
                if (stage.getBoard().isWalkable(o3, o4)) {
                    o1 = o3;
                    o2 = o4;
                }
                break;
            }
        }

        if (stage.getBoard().isWalkable(o1, o2)) {
            result.push(new Point(o1, o2));
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Sets only the mount animation. It is restarted only when the action differs or it is not
     * looping (-1), so calling it every frame does not reset the mount to its first frame.
     */
    private void setAction(int l) {
        if (vehicleAnim != null) {
            int b = vehicleAnim.getActionIndex();
            int v = vehicleAnim.getLoopLimit();
            if ((l != b) || (v != -1)) {
                vehicleAnim.setAction(l, -1);
            }
        }
    }

    // Builds a tile route to (tx, ty), dropping collinear and adjacent nodes.
    private Stack buildRoute(final int tx, final int ty) {
        Stack path;

        if ((stage == null) || (stage.getBoard() == null)) {
            path = null;
        } else {
            short[][] a = stage.getBoard().findPath(getNode().tileX, getNode().tileY,
                    tx, ty);

            path = new Stack();
            if ((a != null) && (a.length > 0)) {
                Stack path2 = new Stack();
                Point p1 = null, p2 = null;
                for (int i = a.length - 1; i >= 0; i--) {
                    int x = a[i][0];
                    int y = a[i][1];
                    if ((x == 0) && (y == 0)) {
                        continue;
                    }
                    // First pass: p1 is the last kept node and p2 is the direction of the last
                    // kept segment.
                    if (p1 == null) {
                        p1 = new Point(x, y);
                        path2.push(p1);
                    } else if (p2 == null) {
                        path2.push(new Point(x, y));
                        p2 = new Point(x - p1.x, y - p1.y);
                        p1 = new Point(x, y);
                    } else {
                        // A node that continues the previous segment (both vertical, both
                        // horizontal, or the same slope by integer division) replaces the last
                        // kept node, so straight runs shrink to their end nodes. Example:
                        // (0,0),(1,0),(2,0),(2,1) becomes (0,0),(2,0),(2,1). In this branch p2
                        // keeps the direction of the segment that was extended.
                        if (((Math.abs(x - p1.x) == 0) && (Math.abs(p2.x) == 0))
                                || ((Math.abs(y - p1.y) == 0) && (Math
                                .abs(p2.y) == 0))
                                || ((p2.y != 0)
                                && ((y - p1.y) != 0)
                                && (Math.abs(((x - p1.x) / (y - p1.y))
                                        - (p2.x / p2.y)) == 0))) {
                            path2.pop();
                            p1 = new Point(x, y);
                            path2.push(p1);
                        } else {
                            path2.push(new Point(x, y));
                            p2 = new Point(x - p1.x, y - p1.y);
                            p1 = new Point(x, y);
                        }
                    }
                }

                // Second pass: a node within one tile of the previous node on both axes is kept,
                // but if the node before it was kept for the same reason, that one is popped
                // first. Example: (0,0),(5,0),(6,1),(7,2) becomes (0,0),(5,0),(7,2). prev always
                // follows path2, not the nodes that were kept.
                final int NEXTTOTARGETRANGE = 1;
                Point prev = null;
                boolean nextAdded = false;
                for (int i = 0; i < path2.size(); i++) {
                    Point p = (Point) path2.elementAt(i);
                    if (prev == null) {
                        path.push(p);
                        nextAdded = false;
                    } else if ((Math.abs(p.x - prev.x) <= NEXTTOTARGETRANGE)
                            && (Math.abs(p.y - prev.y) <= NEXTTOTARGETRANGE)) {
                        if (nextAdded) {
                            path.pop();
                        }
                        path.push(p);
                        nextAdded = true;
                    } else {
                        path.push(p);
                        nextAdded = false;
                    }
                    prev = p;
                }
            }
        }

        return path;
    }

    /**
     * Starts each pending projectile in listeners2 that is not yet chasing and hands it to
     * MapScene as a flying object. update calls it when the attack or cast animation reaches
     * castBulletId. Null entries and ones already chasing are skipped.
     */
    private void reportBulletsInternal() {
        AppLog.warn(this, "devTest, myAllBullet.size = " + listeners2.size());

        int count = 0;
        if ((listeners2 != null) && (listeners2.size() > 0)) {
            for (int i = 0; i < listeners2.size(); i++) {
                ChaserNode n = (ChaserNode) listeners2.elementAt(i);
                if ((n == null) || n.isChasing()) {
                    continue;
                }

                n.startChasing();
                MapScene.instance.addFlyingObject(n);
                count++;
            }
        } else {
            return;
        }

        AppLog.warn(this, "" + count + "");
    }

    /**
     * Routed stepping for moveModes 2 and 3. The current node's pixel position is tile × tile size
     * + board offset; past the last node the path is cleared, and an empty path stops the walk and
     * releases the camera for the local player.
     */
    private void moveAlongRouteInternal() {
        int x = 0;
        int y = 0;
        if (pathIndex < path.size()) {
            int[] n = (int[]) path.get(pathIndex);
            x = n[0] * stage.getBoard().tileWidth + stage.getBoard().offsetX;
            y = n[1] * stage.getBoard().tileHeight + stage.getBoard().offsetY;
        } else {
            clearPath();
        }

        if (path.size() == 0) {
            if (mainPlayer == this) {
                stage.setCameraFollow(false);
            }
            stopMovingInternal();
            return;
        }

        updateDirectionTo(x, y);
        float dis = (float) GameUtils.distance(x, y, getPosX(), getPosY());
        if (dis <= moveStep2) {
            SceneMap b = stage.getBoard();
            // The unit moves onto a node only where board.isBlocked returns true for it. Otherwise
            // it plans a new route to that node's tile from its current tile, clears lastMovePoint
            // so the route is sent even to the same destination, and stops if that route is empty.
            if (b.isBlocked(x, y)) {
                state = 1;
                setPosX(x);
                setPosY(y);
                pathIndex++;

                // targetPoint is compared exactly with the float position, so this stop normally
                // happens only after a snap to a node.
                if (targetPoint != null) {
                    if ((targetPoint.x == getPosX())
                            && (targetPoint.y == getPosY())) {
                        if (mainPlayer == this) {
                            stage.setCameraFollow(false);
                        }

                        stopMovingInternal();
                    }
                }
            } else {
                int tx = x / stage.getBoard().tileWidth;
                int ty = y / stage.getBoard().tileHeight;

                AppLog.info(this, "当遇到碰撞块时，立即寻路走");

                Stack path2 = buildRoute(tx, ty);
                if (path2 != null) {
                    lastMovePoint = null;
                    sendPath(path2);

                    if (path2.size() == 0) {
                        stopMovingInternal();
                    }
                }
            }
        } else {
            // Partial step along the unit vector toward the node. Example: the node is (30,40)
            // away, so dis is 50, and with moveStep2 of 10 the unit moves by (6,8).
            float dis2x = x - getPosX();
            float dis2y = y - getPosY();
            float cx = (dis2x * moveStep2) / dis;
            float cy = (dis2y * moveStep2) / dis;
            float nextx = cx + getPosX();
            float nexty = cy + getPosY();

            SceneMap b = stage.getBoard();
            // The next position is rounded to the nearest pixel before the board check. A failed
            // check re-routes as above instead of moving.
            if (b.isBlocked((int) (nextx + 0.5), (int) (nexty + 0.5))) {
                state = 1;
                setPosX(nextx);
                setPosY(nexty);

                if (targetPoint != null) {
                    if ((targetPoint.x == getPosX())
                            && (targetPoint.y == getPosY())) {
                        if (mainPlayer == this) {
                            stage.setCameraFollow(false);
                        }

                        stopMovingInternal();
                    }
                }
            } else {
                int tx = x / stage.getBoard().tileWidth;
                int ty = y / stage.getBoard().tileHeight;
                Stack path2 = buildRoute(tx, ty);
                if (path2 != null) {
                    lastMovePoint = null;
                    sendPath(path2);

                    if (path2.size() == 0) {
                        stopMovingInternal();
                    }
                }
            }
        }
    }

    /**
     * Only walking (state 1) goes back to idle, so an attack, cast or death state is not cut short
     * by the end of a path.
     */
    private void stopMovingInternal() {
        if (getState() == 1) {
            state = 0;
        }

        waitingStop = false;
    }

    @Override
    public final void update() {
        super.update();

        // Frame index of the body animation read before this update's transition, compared with
        // prevState2 for the frame triggers.
        final int cell = getNode().getAnimation().getFrameIndex();

        final float CHECK_RADIUS = 800.0f;
        // Maps the numeric state to an animation call: 1 walking loops action 1 (action 0 when a
        // mount model is loaded), 2 plays action 2 once, 3 plays action 0 once, and 4 plays action
        // 3 once.
        switch (state) {
            case 1: {
                if ((mainPlayer == this) && (stage.getFocusActor() != null)) {
                    Actor f = stage.getFocusActor();
                    float distance = (int) GameUtils.distance(getPosX(),
                            getPosY(), f.getPosX(), f.getPosY());
                    // While walking, the local player drops the focused actor once it is more than
                    // 800 px away.
                    if (distance > CHECK_RADIUS) {
                        stage.setFocusActor(null);
                    }
                }

                if (isRiding() && (vehicleAnim != null)) {
                    transitionState(0, -1);
                } else {
                    transitionState(1, -1);
                }
            }
            break;
            case 2: {
                transitionState(2, 1);

                // Attack state: projectiles start on the castBulletId frame. Hit records are
                // applied on the attackEffectId frame only if no projectile listeners remain, and
                // here they also set this unit as the owner of monsters that react.
                if ((cell != prevState2) && (cell == castBulletId)) {
                    reportBulletsInternal();
                }

                if ((cell != prevState2) && (cell == attackEffectId)) {
                    if (!hasListeners()) {
                        setEnabled(true);
                    }
                }
            }
            break;
            case 3:
                transitionState(0, 1);
                break;
            case 4:
                transitionState(3, 1);

                // Cast state: projectiles start on the castBulletId frame, and checkSkill applies
                // the hit records when the animation ends.
                if ((cell != prevState2) && (cell == castBulletId)) {
                    reportBulletsInternal();
                }
                break;
            default:
                break;
        }
        prevState2 = cell;

        // checkSkill runs after the triggers, so a state that ends on this frame still got its
        // frame events first.
        checkSkill();

        // The body is raised by rideOffset while riding, and this is applied again every frame
        // after loadVehicle or loadVehicleTemplate.
        if (isRiding()) {
            getNode().resetFrame();
            getNode().setPhase(-rideOffset);
        } else {
            getNode().resetFrame();
            getNode().setPhase(0);
        }

        if (buffPlaying) {
            buffEffect.update();
            if (buffEffect.isFinished()) {
                buffPlaying = false;
            }
        }

        if (mainPlayer == this) {
            // The bubble countdown, autoAttack and the automatic shortcut check run only when
            // AutoPlayer mode is -1.
            if (AutoPlayer.getInstance().getMode() == -1) {
                if (markerOn) {
                    if (statusBubble != null) {
                        statusBubble.update();

                        if (statusBubble.isFinished()) {
                            markerOn = false;
                        }
                    }
                }
                autoAttack(true);

                final int CHECK_DELAY = 500;
                // lastCheckTime moves forward only when the selected spell is still cooling down.
                // A not-ready spell is therefore checked again at most every 500 ms, while a ready
                // one is looked at every frame until lastSpellId equals its key.
                if ((int) (System.currentTimeMillis() - lastCheckTime) >= CHECK_DELAY) {
                    String id = SpellBar.getInstance().getSpellKey(SpellBar.getInstance().getSelectedShortcut());
                    if (!Utils.isNullOrEmpty(id)) {
                        if ((lastSpellId == null) || !lastSpellId.equals(id)) {
                            boolean canUse = SpellBar.getInstance().isSpellReady(id);
                            if (canUse) {
                                try {
                                    String n = SpellBar.getInstance().getSelectedShortcut();
                                    // The spell's targetType list comes from its GearManager cost
                                    // entry, and the first type that casts ends the scan.
                                    JsonArray l = GearManager.getInstance().getGearCost(id)
                                            .getArray("targetType");
                                    targets:
                                    for (int i = 0; i < l.size(); i++) {
                                        int targetType = l.getInt(i);
                                        switch (targetType) {
                                            // Enemy-target spell: it is not cast here. The
                                            // shortcut is stored in spellId for autoAttack to use,
                                            // and only when owner is a BaseUnit; the scan then
                                            // goes on.
                                            case 0: {
                                                if ((owner != null)
                                                        && (owner instanceof BaseUnit)) {
                                                    spellId = n;
                                                }
                                            }
                                            break;
                                            // Neutral and self-target spells are cast at once on
                                            // this unit, and the key is stored in lastSpellId so
                                            // the same spell is not sent again.
                                            case 1: {
                                                ConnectionManager.getInstance()
                                                        .sendPacket(BattleRequest.requestCastSpell(n, getGId(),
                                                                getGId()));
                                                lastSpellId = id;
                                            }
                                            break targets;
                                            case 2: {
                                                ConnectionManager.getInstance()
                                                        .sendPacket(BattleRequest.requestCastSpell(n, getGId(),
                                                                getGId()));
                                                lastSpellId = id;
                                            }
                                            break targets;
                                            default:
                                                break;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                lastCheckTime = System.currentTimeMillis();

                                AppLog.info(this, "devdevdev, spellId=" + id
                                        + " , CD时间没到。。。");
                            }
                        }
                    }
                }
            }

            // AutoPlayer is updated every frame for the local player, whatever its mode.
            AutoPlayer.getInstance().update();

            if (isMoving()) {
                TaskManager.getInstance().setAutoSelect(false);
            }
        } else if (getLong("vsProtect") == 0L) {
            if (!getNode().isVisible()) {
                getNode().setVisible(true);
            }
        } else {
            if (getNode().isVisible()) {
                getNode().setVisible(false);
            }
        }
    }

    @Override
    protected final void checkSkill() {
        super.checkSkill();

        if (getNode().getAnimation().isFinished()) {
            switch (state) {
                case 2:
                    state = 3;
                    break;
                case 4:
                    if (!hasListeners()) {
                        setEnabled(false);
                    }

                    state = 0;
                    break;
                case 5:
                    state = 0;
                    break;
                case 6:
                    state = 7;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final boolean moveAlongPath() {
        if (!isActive()) {
            return true;
        }

        moveStep2 = (getSpeed() * TaskWorker.instance.getCycleTime()) / 1000.0f;

        switch (moveMode) {
            // Direct stepping: the unit goes from node to node with no re-routing, and a step that
            // fails the board check leaves the unit in place for that frame.
            case 1: {
                if ((pathIndex < path.size())) {
                    int[] n = (int[]) path.get(pathIndex);
                    int x = n[0] * stage.getBoard().tileWidth + stage.getBoard().offsetX;
                    int y = n[1] * stage.getBoard().tileHeight + stage.getBoard().offsetY;

                    updateDirectionTo(x, y);
                    float dis = (float) GameUtils.distance(x, y,
                            (int) getPosX(), (int) getPosY());
                    // The distance here uses the integer-truncated position.
                    if (dis <= moveStep2) {
                        setPosX(x);
                        setPosY(y);
                        pathIndex++;
                        if (pathIndex >= path.size()) {
                            if (!reviveMove) {
                                clearPath();

                                if (mainPlayer == this) {
                                    stage.setCameraFollow(false);
                                }
                            } else {
                                // At the end of a revive move, the goal tile comes from
                                // offsetTarget plus the camera. If the unit is not yet there, the
                                // local player (not necessarily this unit) is routed to it.
                                int nx = getNode().tileX;
                                int ny = getNode().tileY;
                                if (offsetTarget != null) {
                                    nx = (offsetTarget.x + stage.getBoard()
                                            .getCameraX())
                                            / stage.getBoard().tileWidth;
                                    ny = (offsetTarget.y + stage.getBoard()
                                            .getCameraY())
                                            / stage.getBoard().tileHeight;
                                }

                                if ((nx == getNode().tileX)
                                        && (ny == getNode().tileY)) {
                                    reviveMove = false;
                                    clearPath();

                                    if (mainPlayer == this) {
                                        stage.setCameraFollow(false);
                                    }
                                } else {
                                    mainPlayer.moveTo(nx, ny);
                                }
                            }
                        }
                    } else {
                        float dis2x = x - getPosX();
                        float dis2y = y - getPosY();
                        float cx = dis2x * moveStep2 / dis;
                        float cy = dis2y * moveStep2 / dis;
                        float nextx = cx + getPosX();
                        float nexty = cy + getPosY();

                        if (stage.getBoard().isBlocked((int) nextx,
                                (int) nexty)) {
                            setPosX(nextx);
                            setPosY(nexty);
                        }
                    }
                } else {
                    clearPath();
                    if (mainPlayer == this) {
                        stage.setCameraFollow(false);
                    }
                    state = 0;
                }
                break;
            }
            case 2: {
                moveAlongRouteInternal();

                if (AutoPlayer.getInstance().getMode() == 1) {
                    // Auto-play watchdog: once 2000 ms or more pass since the last
                    // setLastStepTime, AutoPlayer is stopped.
                    final long TIMEOUT = 2000;
                    if ((int) (System.currentTimeMillis() - lastStepTime) >= TIMEOUT) {
                        AutoPlayer.getInstance().stop(true);
                    }
                }
                break;
            }
            case 3:
                moveAlongRouteInternal();
                break;
            case 4:
                // Stepping with no collision checks or re-routing, setting the walking state on
                // every step.
                if ((pathIndex < path.size())) {
                    int[] n = (int[]) path.get(pathIndex);
                    int x = n[0] * stage.getBoard().tileWidth + stage.getBoard().offsetX;
                    int y = n[1] * stage.getBoard().tileHeight + stage.getBoard().offsetY;
                    if (path.size() == 0) {
                        clearPath();
                        stopMovingInternal();
                        break;
                    }

                    updateDirectionTo(x, y);
                    float distance = (float) GameUtils.distance(x, y,
                            getPosX(), getPosY());
                    if (distance <= moveStep2) {
                        state = 1;
                        setPosX(x);
                        setPosY(y);
                        pathIndex++;
                    } else {
                        float delta_x = x - getPosX();
                        float delta_y = y - getPosY();
                        float cx = delta_x * moveStep2 / distance;
                        float cy = delta_y * moveStep2 / distance;
                        float nextx = cx + getPosX();
                        float nexty = cy + getPosY();
                        state = 1;
                        setPosX(nextx);
                        setPosY(nexty);
                    }
                } else {
                    clearPath();
                    stopMovingInternal();
                }
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public final void afterUpdate() {
        if (effects == null) {
            return;
        }

        long csm = RiskSceneController.getInstance().currentTime();
        for (int i = 0; i < effects.size(); i++) {
            ViewNode node = (ViewNode) effects.get(i);
            String effectId = "";
            try {
                if (node != null) {
                    effectId = node.getString("effectId");
                    long start = Long.parseLong(node.getString("start"));
                    long end = Long.parseLong(node.getString("end"));
                    int type = node.getInt("type");

                    // Elapsed part of the effect, as the angle of its progress ring.
                    short show = GameUtils.calcAngle(csm, start, end);
                    final ContainerCell cell = (ContainerCell) RiskSceneController
                            .getInstance().riskButtons.findChild(node);
                    // The first time a cell is seen, its layers are set for the first effect or
                    // for cells to the right of effectHandle. Afterwards the sweep is clamped to
                    // 360 and the start angle moves back by the same amount, so the arc always
                    // ends at 90 degrees.
                    if (cell != null) {
                        if (!cell.findByName("shape").isShown()) {
                            if (i == 0) {
                                setEffectLayers(cell, true, type);
                            } else if (cell.getAbsoluteX() > effectHandle) {
                                setEffectLayers(cell, true, type);
                            }
                            ((StyledBox) cell.findByName("shape")).setStartAngle((short) 90);
                        } else {
                            StyledBox shape = (StyledBox) cell
                                    .findByName("shape");
                            if (show > 360) {
                                show = 360;
                            }
                            shape.setSweepAngle(show);
                            shape.setStartAngle((short) (90 - show));
                        }
                    }

                    // The cast applies to the difference before dividing, so the label is whole
                    // seconds left. Example: 65 000 ms left gives formatDuration(65).
                    node.setValue("time", GameUtils.formatDuration((int) (end - csm) / 1000));
                    // An expired effect is stopped and removed along with its button, and i is
                    // moved back so the next entry is not skipped.
                    if (csm >= end) {
                        stopEffect(effectId);
                        effects.remove(i);
                        RiskSceneController.getInstance().riskButtons.removeChild(node);

                        i--;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The button bar is hidden once no effects remain.
        if (effects.size() <= 0) {
            RiskSceneController.getInstance().riskButtons.setVisible(false);
        }
    }

    @Override
    public final void dispose() {
        if (upArrow != null) {
            upArrow.release();
            upArrow = null;
        }

        if (markerAnim != null) {
            markerAnim.release();
            markerAnim = null;
        }

        if (statusBubble != null) {
            statusBubble.release();
            statusBubble = null;
        }

        if (vehicleAnim != null) {
            vehicleAnim.release();
            vehicleAnim = null;
        }

        if (gradeAnim != null) {
            gradeAnim.release();
            gradeAnim = null;
        }

        if (runeAnim != null) {
            runeAnim.release();
            runeAnim = null;
        }

        if (nameTag != null) {
            nameTag.dispose();
            nameTag = null;
        }

        if (vehicleBadge != null) {
            vehicleBadge.release();
            vehicleBadge = null;
        }

        if (buffEffect != null) {
            buffEffect.release();
            buffEffect = null;
        }

        super.dispose();
    }

    /**
     * Reads the attack frame indices from the vehicle config entry for this class name, using the
     * first attackFeeling entry whose gender equals this unit's gender. Entries with an empty
     * gender are skipped.
     */
    public final void loadSpellEffect() {
        String id = getClassName();

        GearManager bs = GearManager.getInstance();
        DataObject info = bs.getVehicle(id);

        if (info != null) {
            try {
                JsonArray gs = info.getArray("attackFeeling");
                if ((gs == null) || (gs.size() <= 0)) {
                    AppLog.warn(this, "" + id);
                } else {
                    for (int i = 0; i < gs.size(); i++) {
                        DataObject v = gs.getObject(i);
                        if (v != null) {
                            String g = v.getString("gender");
                            if (Utils.isNullOrEmpty(g)) {
                                continue;
                            }

                            if (g.equals(getGender())) {
                                attackEffectId = v.getInt("attackEffect");
                                castBulletId = v.getInt("castBullet");

                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logException(this, e);
            }
        } else {
            AppLog.warn(this, "ERROR！ 读取playerAttack.json配置数据错误，没找到门派为"
                    + id + "");
        }

        // Reached when there is no entry, no gender matches or an error is thrown: the defaults
        // are attack frame 4 and projectile frame 1.
        attackEffectId = 4;
        castBulletId = 1;
    }

    @Override
    public final Object resolveValue(final String key) {
        Object s;
        if ("str".equals(key)) {
            s = getIntOrDefault("str");
        } else if ("".equals(key)) {
            s = getIntOrDefault("");
        } else if ("".equals(key)) {
            s = getIntOrDefault("");
        } else if ("int".equals(key)) {
            s = getIntOrDefault("int");
        } else if ("".equals(key)) {
            s = getIntOrDefault("");
        } else if ("".equals(key)) {
            s = getIntOrDefault("");
        } else if ("hpMax".equals(key)) {
            s = getIntOrDefault("hpMax");
        } else if ("familyName".equals(key)) {
            // An empty family name is shown as the localized "none" string.
            String family = getText(key);
            s = family;

            if (Utils.isNullOrEmpty(family)) {
                s = Strings.get("STR_NONE");
            }
        } else if ("".equals(key)) {
            if ((getHp() >= 0) && (getHpMax() >= 0)) {
                s = combine("", "hpMax");
            } else {
                s = "?/?";
            }
        } else if ("myname".equals(key)) {
            // The own-name key puts the server-id format before the name.
            s = String.format(Strings.get("STR_SERVERID"),
                    getText("serverId"))
                    + getName();
        } else {
            // For the profile keys (sign, province, city, age), other players read their own
            // property. The local player reads the personalInfo sub-entity and gets an empty
            // string where it is null; if there is no sub-entity, the key falls through to the
            // branches below.
            if ("mysign".equals(key)) {
                if (mainPlayer != this) {
                    return getText("sign");
                }
                GameEntity s2 = getSubEntity("personalInfo");
                if (s2 != null) {
                    s = s2.getString("sign");
                    if (s == null) s = "";
                    return s;
                }
            }
            if ("province".equals(key)) {
                if (mainPlayer != this) {
                    return getText("province");
                }
                GameEntity s2 = getSubEntity("personalInfo");
                if (s2 != null) {
                    s = s2.getString("province");
                    if (s == null) s = "";
                    return s;
                }
            }
            if ("city".equals(key)) {
                if (mainPlayer != this) {
                    return getText("city");
                }
                GameEntity s2 = getSubEntity("personalInfo");
                if (s2 != null) {
                    s = s2.getString("city");
                    if (s == null) s = "";
                    return s;
                }
            }
            if ("age".equals(key)) {
                if (mainPlayer != this) {
                    return getText("age");
                }
                GameEntity s2 = getSubEntity("personalInfo");
                if (s2 != null) {
                    s = s2.getString("age");
                    if (s == null) s = "";
                    return s;
                }
            }
            if ("feeling".equals(key)) {
                // A negative feeling value shows as empty.
                int v = getInt2("feeling");
                if (v < 0) {
                    s = "";
                } else {
                    s = v;
                }
            } else if ("friendlv".equals(key)) {
                s = "" + getInt2("level");
            } else if ("mygameid".equals(key)) {
                String ss = getText("gameId");
                if (Utils.isNullOrEmpty(ss)) {
                    s = "";
                } else {
                    // A gameId of 0 or less shows as offline, and a positive one is formatted with
                    // its id.
                    int v = Integer.parseInt(ss);
                    if (v <= 0) {
                        s = Strings.get("STR_OFFLINE");
                    } else {
                        s = String.format(Strings.get("STR_GAMEID"), ss);
                    }
                }
            } else if ("myclass".equals(key)) {
                s = GameUtils.getClassShortName(getClassName(), true);
            } else if ("nearbyName".equals(key)) {
                // Wraps the name in a colour tag matching getNameColor, with yellow for any colour
                // not listed.
                String name = getName();
                Color color = getNameColor();
                if (color == defaultColor) {
                    return GameUtils.buildXmlTag(name, "yellow");
                }
                if (color == greenColor) {
                    return GameUtils.buildXmlTag(name, "green");
                }
                if (color == blueColor) {
                    return GameUtils.buildXmlTag(name, "blue");
                }
                if (color == pinkColor) {
                    return GameUtils.buildXmlTag(name, "pink");
                }
                if (color == orangeColor) {
                    return GameUtils.buildXmlTag(name, "orange");
                }
                if (color == redColor) {
                    return GameUtils.buildXmlTag(name, "red");
                }

                s = GameUtils.buildXmlTag(name, "yellow");
            } else {
                s = super.resolveValue(key);
            }
        }

        return s;
    }

    @Override
    public final void setState(int newState) {
        state = newState;
    }

    @Override
    public final void transitionState(final int prevState, int newState) {
        if ((state != this.prevState) || (lastDirection != direction)) {
            if (mainPlayer == this) {
                String file = null;

                int kind = -1;
                if (getClassName().equals("")) {
                    kind = 0;
                } else if (getClassName().equals("")) {
                    kind = 1;
                }

                if (kind >= 0) {
                    switch (prevState) {
                        case 2:
                            file = SoundEffects.getInstance().soundFiles[kind][0];
                            SoundEffects.getInstance().playEffect(file);
                            break;
                        case 3:
                            file = SoundEffects.getInstance().soundFiles[kind][1];
                            SoundEffects.getInstance().playEffect(file);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        super.transitionState(prevState, newState);
    }

    public final void moveWithOffset(int x_, int y_, int tx, int ty) {
        // Turns a drag from (x_,y_) to (tx,ty) into a world target relative to the current
        // position. Example: at (100,200), dragging from (10,10) to (40,50) aims at (130,240),
        // which is then projected against the map's pixel size.
        ty = ty - y_;
        tx = (int) (tx - x_ + getPosX());
        ty = (int) (getPosY() + ty);

        rideTarget = GameUtils.projectPoint((int) getPosX(),
                (int) getPosY(), tx, ty, stage.getBoard().pixelWidth, stage.getBoard().pixelHeight);
        // findPath walks straight toward the projected point and returns at most the last passable
        // tile, and nothing is sent when that tile is blocked.
        Stack path = findPath((int) getPosX(), (int) getPosY(),
                rideTarget.x, rideTarget.y);

        if (path != null) {
            sendPath(path);
        }
    }

    public final void setLastStepTime(long v) {
        lastStepTime = v;
    }

    public final void setTargetPoint(Point p) {
        this.targetPoint = p;
    }

    @Override
    public final void addBuff(TrailEffect b) {
        if (mainPlayer == this) {
            if (SettingsStore.getInstance().isOption4()) {
                this.buffs.add(b);
            }
        } else {
            if (SettingsStore.getInstance().isOption5()) {
                this.buffs.add(b);
            }
        }
    }

    @Override
    public final void setOwner(final BaseUnit u) {
        if (u == null) {
            this.owner = null;
        } else {
            if ((this.owner == null) || !this.owner.equals(u)) {
                this.owner = u;
            }
        }

        super.setOwner(u);
    }

    public final void attackTarget(Actor target) {
        attackTarget(target, 1);
    }

    public final void attackTarget(Actor target, int range) {
        // Only the local player's active state is checked, even when this is another unit.
        if (!mainPlayer.isActive()) {
            return;
        }

        // Starts direct stepping (moveMode 1). The target kind then decides the owner: a monster
        // always, a player only under the PvP rules below, and anything else clears the owner,
        // focus and pending spell.
        state = 1;
        moveMode = 1;
        startMoving();

        if (target instanceof Monster) {
            Monster m = (Monster) target;
            stage.setFocusActor(target);
            setOwner(m);

            if (spellId == null) {
                spellId = SpellBar.getInstance().getDefaultSpellId();
            }
        } else if (target instanceof PlayerUnit) {
            PlayerUnit player = (PlayerUnit) target;
            stage.setFocusActor(target);

            // The attack on a player is allowed by the target map's area type: 0 never; 1 only a
            // target with pvpStatus 2 or 4; 2 any target except pvpStatus 0 below level 60; 3 to 7
            // always; any other type never.
            if (isPvpEnabled()) {
                boolean result = true;
                int pvp = player.getInt2("pvpStatus");
                switch (player.stage.mapData.area.getType()) {
                    case 0:
                        result = false;
                        break;
                    case 1:
                        if (pvp == 0) {
                            result = false;
                        } else {
                            if ((pvp != 2) && (pvp != 4)) {
                                result = false;
                            }
                        }
                        break;
                    case 2:
                        switch (pvp) {
                            case 0:
                                if (player.getLevel2() < 60) {
                                    result = false;
                                } else {
                                    result = true;
                                }
                                break;
                            default:
                                result = true;
                        }
                        break;
                    case 3:
                        result = true;
                        break;
                    case 4:
                        result = true;
                        break;
                    case 5:
                        result = true;
                        break;
                    case 6:
                        result = true;
                        break;
                    case 7:
                        result = true;
                        break;
                    default:
                        result = false;
                        break;
                }

                if (result) {
                    setOwner(player);

                    if (spellId == null) {
                        spellId = SpellBar.getInstance().getDefaultSpellId();
                    }
                }
            }
        } else {
            stage.setFocusActor(null);
            setOwner(null);

            spellId = null;
        }

        // The default approach distance is 64 px. With a spell, range in tiles is spellRange × 50
        // / 2 / tileWidth in integer arithmetic, and r is 1.5 times the pixel value. Example:
        // spellRange 4 and 32 px tiles give range 3 (100/32) and r 150 px.
        float r = 64;
        if (!Utils.isNullOrEmpty(spellId)) {
            final int SPELLRANGE = 2;
            short basse = GameUtils.getCurrentScene().tileWidth;
            int spellRange = SpellBar.getInstance().getRange(spellId);
            if (spellRange > 0) {
                range = (int) Math.ceil(spellRange * 50 / SPELLRANGE
                        / basse);
                r = (spellRange * 50 / SPELLRANGE) * 1.5f;
            }
        }

        if (((int) GameUtils.distance((int) getPosX(), (int) getPosY(),
                (int) target.getPosX(), (int) target.getPosY()) <= r)) {
            // Already in range: the local player sends a one-node path of its own tile and goes
            // idle.
            if (mainPlayer == this) {
                Stack route = new Stack();
                route.add(new Point(getNode().tileX, getNode().tileY));
                sendPath(route);
            }

            state = 0;
        } else {
            int dd = 0;

            // Neighbour offsets tried around the target, one order per quadrant.
            final int[][][] directions = new int[][][] {
                    {
                            {-1, -1}, {-1, 0}, {0, -1}, {-1, 1}, {1, -1},
                            {1, 0}, {0, 1}, {1, 1}
                    },
                    {
                            {-1, 1}, {-1, 0}, {0, 1}, {-1, -1}, {1, 1},
                            {0, -1}, {1, 0}, {1, -1}
                    },
                    {
                            {1, -1}, {1, 0}, {0, -1}, {-1, -1}, {1, 1},
                            {-1, 0}, {0, 1}, {-1, 1}
                    },
                    {
                            {1, 1}, {1, 0}, {0, 1}, {1, -1}, {-1, 1},
                            {-1, 0}, {0, -1}, {-1, -1}
                    }
            };
            // Picks the offset order by which side of the target this unit is on, so the tiles
            // facing this unit are tried first. For example, dd 0 (this unit up and to the left)
            // starts with (-1,-1).
            if ((getPosX() <= target.getPosX())
                    && (getPosY() <= target.getPosY())) {
                dd = 0;
            } else if ((getPosX() <= target.getPosX())
                    && (getPosY() > target.getPosY())) {
                dd = 1;
            } else if ((getPosX() > target.getPosX())
                    && (getPosY() < target.getPosY())) {
                dd = 2;
            } else if ((getPosX() > target.getPosX())
                    && (getPosY() >= target.getPosY())) {
                dd = 3;
            }

            // Tries rings from the given range down to 1, and the first walkable tile is routed
            // to. Setting i to 0 ends the outer loop as well.
            for (int i = range; i > 0; i--) {
                for (int j = 0; j < directions[dd].length; j++) {
                    int itx = target.getNode().tileX
                            + directions[dd][j][0] * i;
                    int ity = target.getNode().tileY
                            + directions[dd][j][1] * i;

                    if (GameUtils.getCurrentScene().isWalkable(itx, ity)) {
                        Stack route = buildRoute(itx, ity);
                        sendPath(route);
                        i = 0;

                        break;
                    }
                }
            }

            // path is the inherited list that sendPath refills. If no ring tile gave a route, the
            // target's own tile is tried, but only where board.isBlocked is true for the target's
            // position.
            if (path.size() == 0) {
                if (GameUtils.getCurrentScene().isBlocked((int) target.getPosX(),
                        (int) target.getPosY())) {
                    Stack route = buildRoute(target.getNode().tileX,
                            target.getNode().tileY);
                    sendPath(route);
                }
            }

            // When there is still no route, the attack is dropped: the unit goes idle with no
            // owner.
            if (path.size() == 0) {
                state = 0;
                setOwner(null);
            }
        }
    }

    @Override
    public final void renderEffects(ClippedBatch batch, int x2, int y2) {
        // Effects are drawn shifted by the ride offset so they follow the raised body.
        super.renderEffects(batch, x2, y2 - getRideOffset());
    }

    @Override
    public final void setProperty(String key, int value) {
        super.setProperty(key, value);

        // Any change to exp or levelExp on the local player runs the level-up check.
        if ("exp".equals(key)
                || "levelExp".equals(key)) {
            if (mainPlayer == this) {
                checkLevelUp();
            }
        }
    }

    @Override
    public final void setEnabled(boolean clear) {
        Object[] objs = dataRecords.toArray();

        AppLog.debug(this, "devTest, myAttackedInfo.size = " + dataRecords.size());

        boolean found = false;
        for (int i = 0; i < objs.length; i++) {
            DataObject data = (DataObject) objs[i];
            if (data == null) {
                try {
                    dataRecords.remove(data);
                } catch (Exception e) {
                    AppLog.logException(this, e);
                }

                continue;
            }

            try {
                String id = data.getString("attackeder");
                if (!Utils.isNullOrEmpty(id)) {
                    Actor a = ActorManager.getInstance().findById(id);
                    if ((a == null) || !(a instanceof BaseUnit)) {
                        dataRecords.remove(data);
                        continue;
                    }

                    found = true;
                    BaseUnit player = (BaseUnit) a;

                    double damage = data.getDouble("damage");
                    boolean critical = data.getBoolean("critical");
                    if (damage > 0) {
                        // Uses the hp the server sent when there is one. Otherwise the damage is
                        // subtracted locally and the result floored at 0.
                        if (data.has("hp")) {
                            player.setProperty("hp", data.getInt("hp"));
                        } else {
                            double shanghai = player.getHp() - damage;
                            if (shanghai < 0) {
                                shanghai = 0;
                            }
                            player.setProperty("hp", shanghai);
                        }

                        if ((mainPlayer == this)
                                && (player instanceof Monster)) {
                            Monster m = (Monster) player;
                            // An idle, active monster hit by the local player turns to face it and
                            // enters state 5. Only when clear is true (the attack-frame call in
                            // update) does the monster take this unit as its owner.
                            boolean b = m.isActive() && (m.getState() == 0);
                            if (b) {
                                player.faceTowards(this);

                                player.setState(5);

                                if (clear) {
                                    ((Monster) player).setOwner(this);
                                }
                            }
                        }

                        // Damage numbers: hits on the local player use one style, critical hits by
                        // the local player shake the screen and add a critical label, and all
                        // other hits use the plain style.
                        if (mainPlayer == player) {
                            player.addBuff(new TrailEffect(null, null,
                                    "artfigure3", "-" + (int) damage, 1,
                                    player));
                        } else if (critical && (mainPlayer == this)) {
                            MapScene.instance.startShake();
                            player.addBuff(new TrailEffect(
                                    "artfigure7",
                                    Strings.get("STR_CRITICALHIT"),
                                    "artfigure1", "-" + (int) damage, 1,
                                    player));
                        } else {
                            player.addBuff(new TrailEffect(
                                    null, null, "artfigure1",
                                    "-" + (int) damage, 1, player));
                        }
                    }

                    // The vfx name gets the .anmt suffix when present, and playEffect is called
                    // even when no name was given.
                    String effectName = data.getString("vfx");
                    if (!Utils.isNullOrEmpty(effectName)) {
                        effectName = String.format("%s.anmt", effectName);
                    }
                    MapScene.instance.playEffect(effectName, player, 1);

                    dataRecords.remove(data);

                    found = true;
                } else {
                    continue;
                }
            } catch (Exception e) {
                AppLog.logException(this, e);
            }
        }

        // When no record had a valid target, the local player plays the pending cast on
        // castTarget.
        if (!found && (mainPlayer == this)) {
            AppLog.debug(this, "");

            playAnimation(mainPlayer.castSpellTarget, mainPlayer.castTarget);
        }
    }

    @Override
    public final boolean canEnter(ClippedBatch batch) {
        super.canEnter(batch);

        drawShadow(batch);
        speedScale = getNode().getAnimation().getSpeed();
        // In moveMode 2 with no targetPoint, breaking out of this block skips the arrow but still
        // draws the blood bar and labels below.
        markers:
        {
            if (shouldRender()) {
                if (isRiding()) {
                    if (vehicleAnim != null) {
                        if (gradeAnim != null) {
                            gradeAnim.setSpeed(speedScale);
                            gradeAnim.update();
                            gradeAnim.draw(batch);
                        }
                        vehicleAnim.setSpeed(speedScale);
                        vehicleAnim.update();
                        vehicleAnim.draw(batch);
                    }
                }

                if ((mainPlayer != null) && (mainPlayer == this)) {
                    int x = 0;
                    int y = 0;
                    if (markerOn) {
                        if (rideTarget != null) {
                            float angle = GameUtils.angleDegrees(getPosX(),
                                    getPosY(), rideTarget.x, rideTarget.y);

                            statusBubble.setRotation(angle);
                            statusBubble.update();
                            statusBubble.draw(batch, 0, 0);
                        }
                    }

                    // The arrow points to the destination (targetPoint plus camera in moveMode 2,
                    // the last path node in moveMode 3). It is drawn only when that point is more
                    // than 20 px away on an axis and the target bubble is not showing.
                    if (waitingStop) {
                        if (stage != null) {
                            SceneMap board = stage.getBoard();
                            if (board != null) {
                                switch (moveMode) {
                                    case 2:
                                        if (targetPoint == null) {
                                            break markers;
                                        }

                                        x = board.getCameraX() + targetPoint.x;
                                        y = targetPoint.y + board.getCameraY();
                                        break;
                                    case 3:
                                        if (path.size() > 0) {
                                            int[] n = (int[]) path.get(path
                                                    .size() - 1);
                                            x = n[0]
                                                    * board.tileWidth
                                                    + board.offsetX;
                                            y = n[1]
                                                    * board.tileHeight
                                                    + board.offsetY;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                if (((x != 0) || (y != 0))
                                        && ((Math.abs(getPosX() - x) > 20)
                                        || (Math.abs(getPosY() - y) > 20))) {
                                    float angle = GameUtils.angleDegrees(getPosX(), getPosY(), x, y);
                                    if (!markerOn) {
                                        upArrow.setRotation(angle);
                                        upArrow.update();
                                        upArrow.draw(batch, 0, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        float familyHeight = 0;
        float nameHeight = 0;
        float titleHeight = 0;

        int y2 = 0;
        if (isRiding()) {
            if (vehicleAnim != null) {
                y2 = rideOffset;
            }
        }

        // The label rows are placed from the body height down through SPACE, the blood bar height
        // and the ride offset, and each row is offset by the heights of the rows before it.
        // Example: body 80, bar 6, no mount and a 16 px family row put the family at 50, the name
        // at 34 and the title at 18.
        final int SPACE = 8;

        final int bodyHeight = getNode().getHeight();
        spareSprite = null;
        displayName = getName();

        int barWidth = 0;
        int barHeight = 0;
        final String EF = "ui_blood_13";
        if (effectTimer != null) {
            effectTimer.drawBlood(batch, this, EF, getHpMax(),
                    getHp(), -SPACE - y2);
            barHeight = effectTimer.getHeight();
            barWidth = effectTimer.getWidth();
        }

        if ((isRiding()) && shouldRender()) {
            if (vehicleBadge != null) {
                if (vehicleBadge.getRegion() != null) {
                    int tx = vehicleBadge.getWidth();
                    // The mount badge sits at the left end of the blood bar: half the bar width
                    // plus the badge width from the centre.
                    batch.draw(vehicleBadge.getRegion(), -barWidth
                            / 2 - tx, bodyHeight - SPACE - y2);
                }
            }
        }

        if (!Utils.isNullOrEmpty(getText("familyName"))) {
            String s = mainPlayer.getText("familyId");
            final String FAMILYTIP = Strings.get("STR_FAMILY");

            // The first measurement covers prefix plus family name, to centre the row and get its
            // height. The second covers only the prefix, to offset the family name after it.
            spareSprite = ParkerGame.getAtlas().computeBounds(
                    FAMILYTIP + getText("familyName"), GameConfig.textFontSize);
            familyHeight = spareSprite.height;

            float xx = -spareSprite.width / 2.0F;
            batch.drawText(FAMILYTIP, xx,
                    bodyHeight - SPACE - barHeight - y2 - familyHeight,
                    GameConfig.textFontSize, orangeColor);

            spareSprite = ParkerGame.getAtlas().computeBounds(FAMILYTIP, GameConfig.textFontSize);

            // The family name is green when its familyId equals the local player's, and white
            // otherwise.
            if (!Utils.isNullOrEmpty(s)
                    && getText("familyId").equals(s)) {
                batch.drawText(getText("familyName"),
                        xx + spareSprite.width,
                        bodyHeight - SPACE - barHeight - y2 - familyHeight,
                        GameConfig.textFontSize, greenColor);
            } else {
                batch.drawText(getText("familyName"),
                        xx + spareSprite.width,
                        bodyHeight - SPACE - barHeight - y2 - familyHeight,
                        GameConfig.textFontSize, otherFamilyColor);
            }
        }

        if (!Utils.isNullOrEmpty(displayName)) {
            // A positive server id parsed from gId puts the server-id format before the displayed
            // name.
            int serverId = GameUtils.parseServerId(getGId());
            if (serverId > 0) {
                displayName = String.format(Strings.get("STR_SERVERID"), serverId
                        + "")
                        + displayName;
            }

            spareSprite = ParkerGame.getAtlas().computeBounds(displayName, GameConfig.textFontSize);
            nameHeight = spareSprite.height;
            batch.drawText(displayName, -spareSprite.width / 2.0F,
                    bodyHeight - SPACE - barHeight - y2 - familyHeight - nameHeight,
                    GameConfig.textFontSize, getNameColor());

            // The title is picked by level divided by 10, so levels 0 to 9 use entry 0.
            String attitle = Constants.TITLES[getLevel() / 10];

            if (!Utils.isNullOrEmpty(attitle)) {
                attitle = String.format("", attitle);

                spareSprite = ParkerGame.getAtlas().computeBounds(attitle, GameConfig.textFontSize);
                titleHeight = spareSprite.height;

                batch.drawText(attitle, -spareSprite.width / 2.0F,
                        bodyHeight - SPACE - barHeight - y2 - familyHeight - nameHeight - titleHeight,
                        GameConfig.textFontSize, titleColor);
            }
        }

        if (nameTag != null) {
            nameTag.drawBadges(batch, buffs2, (int) (bodyHeight
                    - SPACE
                    - barHeight
                    - y2
                    - familyHeight - nameHeight - titleHeight));
        }

        // The auto-play marker uses action 1 for mode 1, 0 for mode 2 and 2 for mode 3; mode 4
        // draws nothing, and higher modes keep the current action.
        if ((mainPlayer == this)
                && (AutoPlayer.getInstance().getMode() > 0)) {
            int markerY = 0;
            switch (AutoPlayer.getInstance().getMode()) {
                case 1:
                    if (markerAnim.getActionIndex() != 1) {
                        markerAnim.setAction(1, -1);
                    }
                    markerY = (int) (bodyHeight - SPACE
                            - barHeight - familyHeight
                            - nameHeight - titleHeight)
                            - y2;
                    markerAnim.draw(batch, 0, markerY);
                    break;
                case 2:
                    if (markerAnim.getActionIndex() != 0) {
                        markerAnim.setAction(0, -1);
                    }
                    markerY = (int) (bodyHeight - SPACE
                            - barHeight - familyHeight
                            - nameHeight - titleHeight)
                            - y2;
                    markerAnim.draw(batch, 0, markerY);
                    break;
                case 3:
                    if (markerAnim.getActionIndex() != 2) {
                        markerAnim.setAction(2, -1);
                    }

                    markerY = (int) (bodyHeight - SPACE
                            - barHeight - familyHeight
                            - nameHeight - titleHeight)
                            - y2;
                    markerAnim.draw(batch, 0, markerY);
                    break;
                case 4:
                    break;
                default:
                    markerY = (int) (bodyHeight - SPACE
                            - barHeight - familyHeight
                            - nameHeight - titleHeight)
                            - y2;
                    markerAnim.draw(batch, 0, markerY);
            }
        }

        return !shouldRender();
    }

    public final String getLastSpellId() {
        return lastSpellId;
    }

    public final void clearEffects() {
        // Creates the list on first use, so later callers can rely on effects not being null.
        if (effects == null) {
            effects = new ArrayList();
        }
        effects.clear();
    }

    public final String buildDeathText() {
        // Builds the death message from localized strings, naming the actor stored by revive.
        // Above level 10 it lists the revive time, free revives left (floored at 0), the owned
        // count of one item template and the other revive options; otherwise it only offers the
        // free revive.
        final int LEVELLIMIT = 10;

        String s = null;
        if (reviver != null) {
            s = String.format(Strings.get("STR_KILLED"),
                    reviver.getName());
        } else {
            s = String.format(Strings.get("STR_KILLED"), "");
        }

        StringBuffer str = new StringBuffer();

        String sep = "";

        str.append(StringUtils.buildXmlElement(s, "", new String[] {}));
        str.append(sep);

        if (mainPlayer.getLevel2() > LEVELLIMIT) {
            String pp = String.valueOf(getIntOrDefault("reviveTime"));
            String target = StringUtils.buildXmlElement(Strings.get("STR_TELE"), "", new String[] {});
            str.append(StringUtils.buildXmlElement(pp, "",
                    new String[] {}) + target);
            str.append(sep);

            str.append(sep);
            int freeRevivelleft = mainPlayer.getInt2("freeReviveLeft");
            if (freeRevivelleft < 0) {
                freeRevivelleft = 0;
            }

            str.append(Strings.get("STR_REST_REVIVE_TIMES")
                    + StringUtils.buildXmlElement(freeRevivelleft + "", "", new String[] {}));
            str.append(sep);

            freeRevivelleft = CooldownArc.getInstance().countItem("itemTemplate-179");
            str.append(Strings.get("STR_REVIVE_ITEMS")
                    + StringUtils.buildXmlElement(freeRevivelleft + "", "", new String[] {}));
            str.append(sep);

            str.append(Strings.get("STR_REVIVE_OTHER"));
            str.append(sep);

            String temps = Strings.get("STR_REVIVE_SUPERMONEY");
            str.append(temps);
            str.append(sep);
        } else {
            str.append(sep);
            str.append(Strings.get("STR_CAN_REVIVE_FREE"));
        }

        String totalString = str.toString();

        return totalString;
    }

    public final void startWaiting() {
        waitingStop = true;
    }

    public final boolean isInvincible() {
        return getBoolean("invincible");
    }

    public final int getPvpStatus() {
        return getInt2("pvpStatus");
    }

    public final boolean isPvpEnabled() {
        // pvpStatus 0 disables PvP, status 2 enables it everywhere except area type 0, and any
        // other status enables it.
        final boolean RESULT = false;
        final boolean RESULTHIGH = true;
        final int pvpStatus = getInt2("pvpStatus");
        switch (pvpStatus) {
            case 0:
                return RESULT;
            case 2:
                switch (stage.mapData.area.getType()) {
                    case 0:
                        return RESULT;
                    default:
                        return RESULTHIGH;
                }
            default:
                return RESULTHIGH;
        }
    }

    public final boolean isRiding() {
        // Riding means the template flag is set or a currentVehicleId property is present.
        return vehicleFlag
                || (!Utils.isNullOrEmpty(getText("currentVehicleId")));
    }

    public final void loadBuffs() {
        buffs2 = RankingManager.getInstance().getRankings(getGId());
    }

    public final void loadVehicleBadge() {
        // The local player's quality comes from the owned vehicle and another player's from a
        // property, floored at 1. Only qualities 5 to 7 get a badge, taken from index quality - 1
        // (quality 6 uses index 5).
        int quality = 1;
        if (mainPlayer == this) {
            VehicleData vehicleData = DataRegistry.getInstance().getOwnedVehicle();
            if (vehicleData != null) {
                quality = vehicleData.getInt("quality");
            }
        } else {
            quality = getInt2("currentVehicleQuality");
        }

        if (quality <= 0) {
            quality = 1;
        }

        if ((quality >= 5) && (quality <= 7)) {
            vehicleBadge = ResourceCache.instance.getPackRegion(
                    VEHICLE_TAGS[quality - 1], vehicleTagPath);
        } else {
            vehicleBadge = null;
        }
    }

    public final void loadRunestone() {
        // The local player uses the lowest equipment level and others use a property floored at 0.
        // Values 0 to 9 show no rune; above that, (value - 10) / 5 picks the name, so 17 gives 7
        // and rank 1. The model is rebuilt only when the name changes.
        int stonegrade = 0;
        int rank = 0;
        if (mainPlayer == this) {
            stonegrade = CooldownArc.getInstance().getMinEquipLevel();
        } else {
            stonegrade = getIntOrDefault("runestoneLevel");
            if (stonegrade < 0) {
                stonegrade = 0;
            }
        }

        if (stonegrade > 9) {
            stonegrade -= 10;
            rank = stonegrade / 5;
            String stonename = RUNE_RANK_NAMES[rank];
            if (Utils.isNullOrEmpty(stonename)) {
                runeAnim = null;
            } else {
                if ((runeAnim == null)
                        || !runeAnim.getName().equals(stonename)) {
                    String path = "other/" + stonename;
                    if (!path.endsWith(".anmt")) {
                        path += ".anmt";
                    }
                    runeAnim = new AnimationModel(path);
                    runeAnim.setAction(0, -1);
                }
            }
        } else {
            runeAnim = null;
        }
    }

    public final void loadVehicleGrade() {
        // Grade is floored at 1 and picks VEHICLE_RANK_NAMES[grade - 1]. An empty name removes the
        // grade animation, and an unchanged name keeps the current model.
        int level = 1;
        if (mainPlayer == this) {
            VehicleData vehicleData = DataRegistry.getInstance().getOwnedVehicle();
            if (vehicleData != null) {
                level = vehicleData.getInt("grade");
            }
        } else {
            level = getInt2("currentVehicleGrade");
        }

        if (level <= 0) {
            level = 1;
        }

        String gradename = VEHICLE_RANK_NAMES[level - 1];
        if (Utils.isNullOrEmpty(gradename)) {
            gradeAnim = null;
        } else {
            if ((gradeAnim == null)
                    || !gradeAnim.getName().equals(gradename)) {
                String path = "other/" + gradename;
                if (!path.endsWith(".anmt")) {
                    path += ".anmt";
                }
                gradeAnim = new AnimationModel(path);
                gradeAnim.setAction(0, -1);
            }
        }
    }

    public final void loadVehicle() {
        // Other players fall back to their vehicle template when no appearance id is found. The
        // mount model is rebuilt only when its name differs, and rideOffset and the body phase are
        // refreshed either way.
        String id = DataRegistry.getInstance().getAppearance(getGId(),
                getText("currentVehicleId"));

        if (mainPlayer != this) {
            if (Utils.isNullOrEmpty(id)) {
                id = getText("currentVehicleTpl");
            }
        }

        if (!Utils.isNullOrEmpty(id)) {
            if ((vehicleAnim == null)
                    || !vehicleAnim.getName().equals(id)) {
                String path = "vehicle/" + id;
                if (!path.endsWith(".anmt")) {
                    path += ".anmt";
                }
                vehicleAnim = new AnimationModel(path);
            }

            rideOffset = Math.abs(vehicleAnim.getTop());
            if (isRiding()) {
                getNode().resetFrame();
                getNode().setPhase(-rideOffset);
            } else {
                getNode().resetFrame();
                getNode().setPhase(0);
            }
        }
    }

    public final int getRideOffset() {
        if (isRiding()) {
            return rideOffset;
        } else {
            return 0;
        }
    }

    public final void clearRoute() {
        // Clearing lastMovePoint lets the next sendPath go out even to the same destination, and
        // pending projectiles and hit records are dropped.
        lastMovePoint = null;
        if (listeners2 != null) {
            listeners2.removeAllElements();
        }

        if (dataRecords != null) {
            dataRecords.clear();
        }
    }

    public final void clearVehicleFlag() {
        vehicleFlag = false;
    }

    public final boolean hasVehicleFlag() {
        return vehicleFlag;
    }

    public final void enableTargetMark() {
        // Restarts the target bubble for one play. update clears markerOn when it ends.
        markerOn = true;
        statusBubble.setAction(0, 1);
    }

    public final int getNumericSuffix() {
        // Returns the digits after the last '-' in gId: "p-123" gives 123. It returns 0 when there
        // is no '-' past index 0 or the digits do not parse.
        final String suffix = getGId();
        int gamueId = 0;
        if (!Utils.isNullOrEmpty(suffix)) {
            int endpos = suffix.lastIndexOf("-");
            if (endpos > 0) {
                String s = suffix.substring(endpos + 1);
                try {
                    gamueId = Integer.parseInt(s);
                } catch (Exception e) {
                    AppLog.logException(this, e);
                }
            }
        }

        return gamueId;
    }

    public final boolean isMarked() {
        return markedFlag;
    }

    public final void cancelMove() {
        reviveMove = false;
    }

    public final void reportHp() {
        // Copies another player's current hp into the team entry. It does nothing for the local
        // player or when there is no team.
        if (mainPlayer != this) {
            TeamEntity pm = TaskManager.getInstance().getTeam();
            if (pm != null) {
                pm.updateMemberField(getGId(), "hp",
                        Integer.valueOf(getHp()));
            }
        }
    }

    public final int getMoveMode() {
        return moveMode;
    }

    public final int getHpPercent() {
        // Integer percentage rounded down: 37 of 120 gives 30. An hpMax of 0 throws
        // ArithmeticException.
        return (getHp() * 100) / getHpMax();
    }

    public final void startBuffEffect() {
        // Plays the buff effect once. canLeave draws it, and update clears buffPlaying when it
        // finishes.
        buffPlaying = true;
        buffEffect.setAction(0, 1);
    }

    // 所在地图ID（玩家及队友记录的 mapId 属性），缺失时为 -1
    public final int getMapId() {
        return getIntOrDefault("mapId");
    }

    public final int getGameId() {
        // A String gameId is parsed (a NumberFormatException is not caught here), an Integer is
        // used as is, and anything else gives 0.
        int gameTid = 0;
        Object o = getRaw("gameId");
        if (o != null) {
            if (o instanceof String) {
                gameTid = Integer.parseInt((String) o);
            } else if (o instanceof Integer) {
                gameTid = ((Integer) o).intValue();
            }
        }

        return gameTid;
    }

    public final boolean shouldRender() {
        // The local player is always drawn. Other players are hidden by setEnabled2(false);
        // otherwise option 0 shows all, option 1 hides red-named players, option 2 hides all, and
        // with none of these set they are shown.
        if (mainPlayer != this) {
            if (!visible) {
                return false;
            }

            if (SettingsStore.getInstance().isOption0()) {
                return true;
            }

            if (SettingsStore.getInstance().isOption1()) {
                return !getNameColor().equals(redColor);
            } else if (SettingsStore.getInstance().isOption2()) {
                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    public final Color getNameColor() {
        // Checked in order: the local player is yellow, team members green, then pvpStatus pairs
        // of local and other: 0/0 blue, 0/2 pink, 2/0 orange, 2/2 red. Any other pair is yellow.
        if (mainPlayer == this) {
            return defaultColor;
        } else {
            TeamEntity pm = TaskManager.getInstance().getTeam();
            if (pm != null
                    && pm.hasMember(getGId())) {
                return greenColor;
            }

            if (mainPlayer.getInt2("pvpStatus") == 0) {
                switch (getInt2("pvpStatus")) {
                    case 0:
                        return blueColor;
                    case 2:
                        return pinkColor;
                    default:
                        break;
                }
            } else if (mainPlayer.getInt2("pvpStatus") == 2) {
                switch (getInt2("pvpStatus")) {
                    case 0:
                        return orangeColor;
                    case 2:
                        return redColor;
                    default:
                        break;
                }
            }

            return defaultColor;
        }

    }

    public final void castSpellAnimation() {
        // Needs both a cast spell and a target. A projectile is taken from MapScene's pool or
        // created, launched from this unit to the target and kept as a listener until
        // reportBulletsInternal starts it.
        if (Utils.isNullOrEmpty(castSpellTarget)
                || (castTarget == null))
            return;
        String spellKey = SpellBar.getInstance().getSpellKey(castSpellTarget);

        GearManager ts = GearManager.getInstance();
        DataObject info = ts.getGearCost(spellKey);
        if (info != null) {
            try {
                String raction = "";
                if (!Utils.isNullOrEmpty(info.getString("castAnimation"))) {
                    raction = info.getString("castAnimation");
                } else {
                    raction = "attack";
                }

                String effectName = info.getString("projectAnimation");
                if (!Utils.isNullOrEmpty(effectName)) {
                    String path = "effect/" + effectName;
                    if (!path.endsWith(".anmt")) {
                        path += ".anmt";
                    }

                    ChaserNode tx = MapScene.instance.pollFlyingObject();
                    if (tx == null) {
                        tx = new ChaserNode(path);
                    } else {
                        tx.loadAnim(path);
                    }

                    tx.launch(this, castTarget);
                    addListener(tx);
                }

                // attack or critical enters state 2 and cast enters state 4, facing the target,
                // and only while the target is active. A missing castAnimation counts as attack.
                if (raction.equals("attack")
                        || raction.equals("critical")) {
                    if (castTarget.isActive()) {
                        state = 2;
                        faceTowards(castTarget);
                    }
                } else if (raction.equals("cast")) {
                    if (castTarget.isActive()) {
                        state = 4;
                        faceTowards(castTarget);
                    }
                } else {
                    raction.equals("");
                }
            } catch (Exception e3) {
                AppLog.logException(this, e3);
            }
        }
    }

    public final void clearSpellTarget() {
        spellId = null;
    }

    public final void sendDeathNotice() {
        // Sends the death confirmation once while dying or dead, then forgets the stored actor.
        if ((state == 6 || state == 7)
                && !deadSent) {
            deadSent = true;
            ConnectionManager.getInstance().sendPacket(
                    BattleRequest.deathConfirm(getGId()));

            reviver = null;
        }
    }

    public final void checkLevelUp() {
        // Sends an upgrade request only at level 15 or higher, with positive exp at least equal to
        // levelExp. The request always carries the local player's gId.
        int level = 0;

        SettingsStore.getInstance();
        level = getLevel();

        final int LEVEL = 15;
        if (level < (LEVEL)) {
            return;
        }

        long exp = getLong("exp");
        if (exp <= 0L) return;

        if (exp < getLong("levelExp")) {
            return;
        }

        ConnectionManager pm = ConnectionManager.getInstance();
        String id = mainPlayer.getGId();
        JsonArray l = new JsonArray();
        l.add("upgrade");

        l.add("");
        l.add("");
        l.add("");
        l.add(id);
        l.add(0);
        l.add("{}");
        Packet c = new Packet();
        c.setBody(l.toString());
        pm.sendPacket(c);
    }

    public final void clearLastSpell() {
        lastSpellId = null;
    }

    @Override
    public final void faceTowards(BaseUnit to) {
        if (to == null)
            return;

        // Picks one of four diagonal directions (0, 7, 14, 21) and the matching mount action 0 to
        // 3. Equal coordinates take the first branch that matches, so the same position gives
        // direction 0.
        if ((getPosX() >= to.getPosX()) && (getPosY() >= to.getPosY())) {
            setDirection(0);
            setAction(0);
        } else if ((getPosX() >= to.getPosX())
                && (getPosY() <= to.getPosY())) {
            setDirection(14);
            setAction(2);
        } else if ((getPosX() <= to.getPosX())
                && (getPosY() >= to.getPosY())) {
            setDirection(7);
            setAction(1);
        } else if ((getPosX() <= to.getPosX())
                && (getPosY() <= to.getPosY())) {
            setDirection(21);
            setAction(3);
        }
    }

    public final void revive(Actor reviver) {
        // Puts this unit into the dying state (6), which checkSkill later turns into 7. For the
        // local player it clears the target and focus, applies queued records for this unit and
        // the killer, and marks a killing player as hostile unless already hostile.
        state = 6;
        setProperty("", 0);

        if (mainPlayer == this) {
            setOwner(null);
            MapScene.instance.setFocusActor(null);

            setEnabled(false);

            if (reviver != null) {
                final String revivedTid = reviver.getGId();
                ((BaseUnit) reviver).setEnabled(false);

                if (reviver instanceof PlayerUnit) {
                    if (!FriendManager.getInstance().isHostile(revivedTid)) {
                        try {
                            ConnectionManager pm = ConnectionManager.getInstance();
                            String id = getGId();
                            DataObject p = new DataObject();
                            p.put("hostile", revivedTid);

                            pm.sendPacket(BaseRequest.buildRequest(id, "addHostile", p.toString()));
                        } catch (Exception e) {
                            AppLog.logException(this, e);
                        }
                    }
                }
            }

            // Mode 1 auto-play is stopped. A free-revive count is requested, and a revive request
            // is sent when mode 1 is still active and auto revive is on; the revive screen then
            // opens.
            if (AutoPlayer.getInstance().getMode() == 1) {
                AutoPlayer.getInstance().stop(true);
            }

            ConnectionManager pm = ConnectionManager.getInstance();
            String id = getGId();
            pm.sendPacket(BattleRequest.requestFreeReviveLeft(id));

            if (AutoPlayer.getInstance().getMode() == 1) {
                if ((mainPlayer != null)
                        && AutoHuntSettings.getInstance().isAutoRevive()) {
                    pm = ConnectionManager.getInstance();
                    id = mainPlayer.getGId();
                    pm.sendPacket(BattleRequest.requestRevive(id));
                }
            }

            this.reviver = reviver;

            RiskSceneController s = RiskSceneController.getInstance();
            s.onPlayerDeath();

            ParkerGame.showScreen("Revive", this);
        } else {
            setEnabled(false);
            if (reviver != null) {
                ((BaseUnit) reviver).setEnabled(false);
            }
        }
    }

    public final void setEnabled2(boolean b) {
        visible = b;
    }

    @Override
    public final boolean canLeave(ClippedBatch batch) {
        boolean hidden = false;
        if (shouldRender()) {
            if (runeAnim != null) {
                int height = getNode().getHeight();
                runeAnim.setSpeed(speedScale);
                runeAnim.update();
                runeAnim.draw(batch, 0, height / 2 - rideOffset);
            }
            if (buffPlaying) {
                if (buffEffect != null) {
                    buffEffect.draw(batch, 0, 0);
                }
            }

            super.canLeave(batch);
        } else {
            hidden = true;
        }
        return hidden;
    }

    public final void setRank(int pvpRank) {
        this.attackRange = pvpRank;
    }

    public final int getRank() {
        return this.attackRange;
    }

    @Override
    public final void updateDirectionTo(int to_x, int to_y) {
        super.updateDirectionTo(to_x, to_y);

        switch (direction) {
            case 0:
                setAction(0);
                break;
            case 7:
                setAction(1);
                break;
            case 14:
                setAction(2);
                break;
            case 21:
                setAction(3);
                break;
            default:
                break;
        }
    }

    public final void setCastTarget(BaseUnit target) {
        this.castTarget = target;
    }

    public final void setMoveSpeed(int ms) {
        moveSpeed = ms;
    }

    public final void setMarked(boolean b) {
        this.markedFlag = b;
    }

    public final void setMoveMode(int v) {
        moveMode = v;
    }

    public final void moveTo(int tx, int ty) {
        // Plans and sends a route only when the unit is not already on the tile.
        if ((getNode().tileX != tx) || (getNode().tileY != ty)) {
            Stack path = buildRoute(tx, ty);
            sendPath(path);
        }
    }

    public final void setDeadSent(boolean b) {
        deadSent = b;
    }

    public final void moveDirect(int tx, int ty) {
        // Sends a single-node path to the tile without a board path search, provided a board is
        // loaded.
        if (((getNode().tileX != tx) || (getNode().tileY != ty))
                && (stage != null) && (stage.getBoard() != null)) {
            Stack path = new Stack();
            path.push(new Point(tx, ty));
            sendPath(path);
        }
    }

    public final void autoAttack(boolean b) {
        // Acts only with an owner, in idle state and not invincible. An owner that is no longer
        // active is dropped.
        if ((owner == null) || (state != 0)
                || getBoolean("invincible"))
            return;

        BaseUnit u = owner;
        if ((u != null) && !u.isActive()) {
            owner = null;
            return;
        }

        if ((u == null) || !u.isActive()) return;

        if (spellId == null) {
            spellId = SpellBar.getInstance().getDefaultSpellId();
        }

        // The range check uses the spell range × 50 / 2 × 1.5 in pixels, or 64 px without a spell.
        // Example: range 4 gives 150 px. A spell whose range is 0 or less skips the check.
        boolean checkRange = true;
        int range = (int) GameUtils.distance((int) u.getPosX(),
                (int) u.getPosY(), (int) getPosX(), (int) getPosY());
        final int SPELLRANGE = 2;
        final float g = 1.5f;
        float r = 64.0F;
        if (!Utils.isNullOrEmpty(spellId)) {
            int sr = SpellBar.getInstance().getRange(spellId);
            if (sr > 0) {
                r = (sr * 50 / SPELLRANGE) * g;
            } else {
                checkRange = false;
            }
        }

        // Out of range: approach using rings of up to two tiles and cancel any revive move.
        if (!(range <= r) && checkRange) {
            attackTarget(u, 2);
            reviveMove = false;
        } else if (((int) (System.currentTimeMillis() - lastAttackTime) > 500)
                && b && !Utils.isNullOrEmpty(spellId)) {
            // In range, after more than 500 ms and with b set: the path is cleared, the cast is
            // animated and then sent by target type. Enemy spells need the owner's gId, neutral
            // and self spells target this unit, and spellId is reset after sending so the next
            // attack uses the default.
            if (SpellBar.getInstance().isSpellAvailable(spellId)) {
                clearPath();
                castSpellTarget = spellId;
                castTarget = owner;

                castSpellAnimation();

                String id = u.getGId();
                try {
                    String s = SpellBar.getInstance().getSpellKey(spellId);
                    GearManager ts = GearManager.getInstance();
                    JsonArray l = ts.getGearCost(s).getArray("targetType");
                    targets:
                    for (int i = 0; i < l.size(); i++) {
                        int targetType = l.getInt(i);
                        switch (targetType) {
                            case 0:
                                if (!Utils.isNullOrEmpty(id)) {
                                    AppLog.info(this, "发送技能非挂机castSpell(敌对)， spellGId = "
                                            + spellId + "  spellId = " + s);
                                    ConnectionManager.getInstance().sendPacket(
                                            BattleRequest.requestCastSpell(spellId, id, getGId()));
                                    spellId = null;
                                    break targets;
                                }
                                AppLog.debug(this, "sendSpellToServer，敌方的gId为空。。。");
                                break;
                            case 1:
                                AppLog.info(this, "发送技能非挂机castSpell(中立)， spellGId = "
                                        + spellId + "  spellId = " + s);
                                ConnectionManager.getInstance().sendPacket(
                                        BattleRequest.requestCastSpell(spellId, getGId(), getGId()));
                                spellId = null;
                                break targets;
                            case 2:
                                AppLog.info(this, "发送技能非挂机castSpell(自身)， spellGId = "
                                        + spellId + "  spellId = " + s);
                                ConnectionManager.getInstance().sendPacket(
                                        BattleRequest.requestCastSpell(spellId, getGId(), getGId()));
                                spellId = null;
                                break targets;
                            default:
                                break;
                        }
                    }
                } catch (DataException e1) {
                    e1.printStackTrace();
                    AppLog.logException(this, e1);
                }

                // A monster target is handed to MapScene as pending, and its play timer is reset.
                if (u instanceof Monster) {
                    MapScene.instance.setPendingMonster((Monster) u);
                    MapScene.instance.resetPlayTimer();
                }

                // The throttle time moves forward even when the send failed.
                lastAttackTime = System.currentTimeMillis();
            } else {
                // A spell that is not available is swapped for the default spell, to be tried on a
                // later frame.
                spellId = SpellBar.getInstance().getDefaultSpellId();
            }
        }
    }

    public final void moveToward(final int x, final int y) {
        // Walks straight toward the projected point and sends the result only when findPath
        // returned a tile.
        int fx = (int) getPosX();
        int fy = (int) getPosY();

        Point p = GameUtils.projectPoint(fx, fy, x, y, stage.getBoard().pixelWidth, stage.getBoard().pixelHeight);
        Stack m = findPath(fx, fy, p.x, p.y);
        if (m != null) {
            if (m.size() > 0) {
                sendPath(m);
            }
        }
    }

    public final void loadVehicleTemplate(String id) {
        // Loads the mount model from the template's appearance and sets vehicleFlag, so isRiding
        // becomes true without a currentVehicleId. The body phase is updated on the next update.
        if (Utils.isNullOrEmpty(id)) {
            return;
        }

        GearManager ts = GearManager.getInstance();
        DataObject pcxt = ts.getSkill(id);
        if (pcxt == null) {
            AppLog.warn(this, "找不到载具模板， 模板ID = " + id);
        } else {
            try {
                String s = pcxt.getString("appearance");
                if (Utils.isNullOrEmpty(s)) {
                    AppLog.warn(this, "");
                } else {
                    String path = "vehicle/" + s;
                    path = GameUtils.toAnimFileName(path);
                    vehicleAnim = new AnimationModel(path);
                    rideOffset = Math.abs(vehicleAnim.getTop());
                    vehicleFlag = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logException(this, e);
            }
        }
    }

    public final void setCastSpellTarget(String string) {
        this.castSpellTarget = string;
    }

    public final void setSpellId(String string) {
        this.spellId = string;
    }

    public final void setVehicleId(String id) {
        // This property feeds isRiding and loadVehicle.
        setProperty("currentVehicleId", id);
    }
}
