/*
 * Base for map units that walk a tile path, pick animation offsets from their state and facing,
 * run timed buffs, and show status effects. Each frame, update() steps movement, then refreshes
 * the animation for the current state, then advances and drops buffs, then calls afterUpdate() and
 * the parent update. Effect data arrives as JSON objects and takes two paths. One path makes a UI
 * record in the effects list, shown on the controller's riskButtons panel. The other keeps a
 * looping AnimationModel in effectNodes, keyed by effect id and drawn by canLeave(). Both are
 * removed together by id through stopEffect() and removeEffect().
 */
package com.game.actor;

import com.game.config.GearManager;
import com.game.login.RiskSceneController;
import com.game.login.SpellBar;
import com.game.util.GameUtils;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class BaseUnit extends Actor {
    /**
     * Current state code; prevState and lastDirection keep what transitionState() last applied, so
     * the animation offset is only reset when state or facing changes.
     */
    protected int state;
    protected int prevState;
    protected int direction;
    protected int lastDirection;
    protected MapScene stage;
    /**
     * Effect objects held by setPendingEffects() until applyPendingEffects() turns the ones owned
     * by this unit into records.
     */
    private Vector pendingEffects;
    protected BaseUnit owner;
    protected int pathIndex;
    protected Vector path;
    protected float speed;
    protected BloodBar effectTimer;
    protected Vector buffs;
    protected ArrayList dataRecords;
    protected ArrayList effects;
    protected Vector listeners2;
    protected boolean moving;
    /**
     * Distance covered this frame, recomputed at the start of every moveAlongPath() call.
     */
    private float moveStep;
    /**
     * Looping effect animations keyed by effect id; a second effect with the same id replaces the
     * first.
     */
    protected Hashtable effectNodes;
    /**
     * Absolute x of the last effect cell added to the riskButtons panel.
     */
    public int effectHandle;
    /**
     * Effects lasting at least this many seconds get showType 2 (long-lived); shorter ones get
     * showType 1 and are the ones evicted when the panel is full.
     */
    private final int longEffectThreshold;

    /**
     * Builds a ViewNode for one effect and adds it to the effects list; nothing happens while
     * effects is null, and neither constructor here creates it. createEffectTag swaps the keys:
     * true reads the template tag from "effectId" and the id from "gId", false reads them from
     * "effectTag" and "effectId". A missing createTime (0) falls back to the controller's clock.
     * Example: duration 30 with createTime 1000 gives end 31000 and showType 1. Only templates
     * marked visible produce a node.
     */
    private void addEffectRecord(DataObject eff, boolean recordTime, boolean createEffectTag) throws DataException {
        if(this.effects != null) {
            String tag = createEffectTag?eff.getString("effectId"):eff.getString("effectTag");
            int seconds = eff.getInt("duration");
            long currentTime = eff.getLong("createTime");
            if(currentTime == 0L) {
                currentTime = RiskSceneController.getInstance().currentTime();
            }

            long endTime = currentTime + (long)(seconds * 1000);
            int showType = seconds >= this.longEffectThreshold?2:1;
            String st = Long.toString(currentTime);
            String et = Long.toString(endTime);
            int stackNum = eff.getInt("stackNum");
            String gId = createEffectTag?eff.getString("gId"):eff.getString("effectId");
            DataObject template = GearManager.getInstance().getGearValue(tag);
            if(template != null && template.getBoolean("visible")) {
                int effectType = template.getInt("type");
                ViewNode node = new ViewNode();
                node.setInt("type", effectType);
                node.setValue("start", st);
                node.setValue("end", et);
                node.setInt("stackNum", stackNum);
                node.setValue("effectId", gId);
                node.setInt("showType", showType);
                String icon = template.getString("icon");
                // An empty icon, or one naming an image, falls back to the default spell icon; a
                // name without a comma (char 44) gets the default pack appended after a comma.
                if(GameUtils.isEmptyString(icon) || icon.contains("image")) {
                    icon = "com_spell_1," + "icon/spell.tdpk";
                } else if(icon.indexOf(44) < 0) {
                    icon = icon + "," + "icon/spell.tdpk";
                }

                node.setValue("icon", icon);
                ContainerCell cell;
                // recordTime puts the node on the shared riskButtons panel with its description
                // and duration, and hides its layers; otherwise the cell is a detached copy of the
                // "it09" control.
                if(recordTime) {
                    node.setValue("desc", template.getString("description"));
                    node.setInt("time", seconds);
                    cell = (ContainerCell)RiskSceneController.getInstance().riskButtons.addNode(node);
                    RiskSceneController.getInstance().riskButtons.setVisible(true);
                    this.effectHandle = cell.getAbsoluteX();
                    setEffectLayers(cell, false, effectType);
                } else {
                    cell = (ContainerCell)UiLoader.getControlByName("it09").copyTo((ContainerCell)null);
                }

                if(cell != null) {
                    cell.setListener(node);
                    // keep at most six entries by dropping the first short-lived one
                    if(recordTime && this.effects.size() >= 6) {
                        for(int i = 0; i < this.effects.size(); ++i) {
                            ViewNode remove = (ViewNode)this.effects.get(i);
                            if(remove != null && remove.getInt("showType") == 1) {
                                RiskSceneController.getInstance().riskButtons.removeChild((ViewNode)this.effects.get(i));
                                this.effects.remove(i);
                                break;
                            }
                        }
                    }

                    this.effects.add(node);
                    Actor thiz = PlayerUnit.mainPlayer.owner;
                    if(thiz != null) {
                        String owner = thiz.getName();
                        String self = this.getName();
                        if(self.contains("GameMonster")) {
                            owner.equals(self);
                        }
                    }

                }
            }
        }
    }

    /**
     * Hides the "icon", "shape", "grer" and "redr" layers. When enabled is true, it shows them all
     * and then hides "grer" for effect type 1 and "redr" for every other type.
     */
    protected static void setEffectLayers(ContainerCell cell, boolean enabled, int effectType) {
        if(cell != null) {
            cell.findByName("icon").setVisible(enabled);
            cell.findByName("shape").setVisible(enabled);
            cell.findByName("grer").setVisible(enabled);
            cell.findByName("redr").setVisible(enabled);
            if(enabled) {
                switch(effectType) {
                    case 1:
                        cell.findByName("grer").setVisible(false);
                        break;
                    default:
                        cell.findByName("redr").setVisible(false);
                }
            }

        }
    }

    /**
     * Drops the first record whose effectId matches; later duplicates stay. fromServer also zeroes
     * the node's time and takes it off the panel. When that empties the list, the whole panel is
     * cleared and hidden.
     */
    private void removeEffect(String effectId, boolean fromServer) {
        if(this.effects != null) {
            int i;
            for(i = 0; i < this.effects.size(); ++i) {
                ViewNode remove = (ViewNode)this.effects.get(i);
                if(remove != null && effectId.equals(remove.getValue("effectId"))) {
                    this.effects.remove(i);
                    if(fromServer) {
                        remove.setInt("time", 0);
                        RiskSceneController.getInstance().riskButtons.removeChild(remove);
                    }
                    break;
                }
            }

            if(this.effects.size() == 0) {
                if(fromServer) {
                    RiskSceneController.getInstance().riskButtons.clearChildren();
                    RiskSceneController.getInstance().riskButtons.setVisible(false);
                } else {
                    BaseUnit m = PlayerUnit.mainPlayer.owner;
                    if(m != null) {
                        m.equals(this);
                    }
                }
            }

        }
    }

    /**
     * States 6 and 7 always count as inactive. Otherwise the node's own flag decides, and a
     * missing node is logged and treated as inactive.
     */
    public final boolean isActive() {
        boolean isActive = false;
        if(this.state != 6 && this.state != 7) {
            if(this.getNode() != null) {
                isActive = this.getNode().isActive();
            } else {
                AppLog.error(this, "错误, getCharacter()为空！");
            }
        }

        return isActive;
    }

    /**
     * Empties the path vector in place, so any reference obtained from getPath() sees the cleared
     * list too.
     */
    public final void clearPath() {
        this.pathIndex = 0;
        if(this.path != null) {
            this.path.removeAllElements();
        }

    }

    @Override
    public void update() {
        if(this.moving) {
            this.moveAlongPath();
        }

        TrailEffect buff;
        // Each handled state maps to an offset added to the direction: 0→0, 5→4, 6→5 and 7→6. For
        // example, state 5 facing 14 requests offset 18 for one cycle; other states leave the
        // animation alone.
        switch(this.state) {
            case 0:
                this.transitionState(0, -1);
                this.moving = false;
                break;
            case 5:
                this.transitionState(4, 1);
                break;
            case 6:
                this.transitionState(5, 1);
                this.moving = false;
                break;
            case 7:
                this.transitionState(6, -1);
                this.moving = false;
        }

        for(int i = 0; i < this.buffs.size(); ++i) {
            buff = (TrailEffect)this.buffs.elementAt(i);
            buff.advance();
            if(buff.isFinished()) {
                this.buffs.remove(i);
                // Stepping back after a removal keeps the element that shifted into slot i from
                // being skipped.
                --i;
            }
        }

        this.afterUpdate();
        super.update();
    }

    /**
     * Once the current animation has finished, state 3 returns to 0; other states are not changed
     * here.
     */
    protected void checkSkill() {
        if(this.getNode() != null && this.getNode().getAnimation() != null && this.getNode().getAnimation().isFinished()) {
            switch(this.state) {
                case 3:
                    this.setState(0);
            }
        }

    }

    /**
     * Moves toward the current waypoint by speed times the frame time in milliseconds divided by
     * 1000. Example: speed 120 over a 50 ms cycle gives a step of 6. If the waypoint is within one
     * step, the unit snaps onto it and advances pathIndex; passing the last point clears the path
     * and sets state 0. The caller must have set stage, since its board converts tiles to pixels.
     */
    public boolean moveAlongPath() {
        this.moveStep = this.speed * (float)TaskWorker.instance.getCycleTime() / 1000.0F;
        if(this.pathIndex < this.path.size()) {
            int[] dest = (int[])this.path.get(this.pathIndex);
            // tile coordinates to pixel position on the board
            int x = dest[0] * this.stage.getBoard().tileWidth + this.stage.getBoard().offsetX;
            int y = dest[1] * this.stage.getBoard().tileHeight + this.stage.getBoard().offsetY;
            this.updateDirectionTo(x, y);
            double tmpDis = GameUtils.distance(x, y, (int)this.getPosX(), (int)this.getPosY());
            if(tmpDis <= (double)this.moveStep) {
                this.setPosX((float)x);
                this.setPosY((float)y);
                ++this.pathIndex;
                if(this.pathIndex >= this.path.size()) {
                    this.clearPath();
                    this.setState(0);
                }
            } else {
                // Scales the remaining offset to step length. A target 8 px right and 6 px down
                // (distance 10) with step 6 moves by 4.8 and 3.6.
                float xC = (float)x - this.getPosX();
                float yC = (float)y - this.getPosY();
                float offSetX = (float)(xC * this.moveStep / tmpDis);
                float offSetY = (float)(yC * this.moveStep / tmpDis);
                float x1 = this.getPosX() + offSetX;
                float y1 = this.getPosY() + offSetY;
                this.setPosX(x1);
                this.setPosY(y1);
            }
        } else {
            this.clearPath();
            this.setState(0);
        }

        return true;
    }

    public final void clearCaches() {
        if(this.dataRecords != null) {
            this.dataRecords.clear();
        }

        if(this.effectNodes != null) {
            this.effectNodes.clear();
        }

    }

    /**
     * Turns each pending effect whose "owner" equals this unit's name into a panel record. The
     * first failure stops the loop, but the whole pending list is still cleared afterwards.
     */
    public final void applyPendingEffects() {
        if(this.pendingEffects != null) {
            int count = this.pendingEffects.size();
            if(count > 0) {
                for(int i = 0; i < count; ++i) {
                    DataObject dataO = null;

                    try {
                        dataO = (DataObject)this.pendingEffects.elementAt(i);
                        if(dataO != null) {
                            String effectId = dataO.getString("owner");
                            String selfid = this.getName();
                            if(selfid.equals(effectId)) {
                                this.addEffectRecord(dataO, true, true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }

            this.pendingEffects.clear();
        }

    }

    /**
     * Hook run after buffs and before the parent update; empty here.
     */
    public void afterUpdate() {
    }

    public final ArrayList getEffects() {
        return this.effects;
    }

    @Override
    public void releaseAnims() {
        super.releaseAnims();
        this.effects = null;
        if(this.effectNodes != null) {
            Enumeration keys = this.effectNodes.keys();

            while(keys.hasMoreElements()) {
                String tag = (String)keys.nextElement();
                AnimationModel effect = (AnimationModel)this.effectNodes.get(tag);
                if(effect != null) {
                    effect.release();
                }
            }

            this.effectNodes.clear();
        }

        if(this.effectTimer != null) {
            this.effectTimer.dispose();
            this.effectTimer = null;
        }

        if(this.listeners2.size() > 0) {
            this.listeners2.removeAllElements();
        }

    }

    @Override
    public void dispose() {
        super.dispose();
    }

    public final int getPathIndex() {
        return this.pathIndex;
    }

    public final Vector getPath() {
        return this.path;
    }

    public final void setSpeed(float s) {
        this.speed = s;
    }

    public void setState(int value) {
        this.state = value;
    }

    /**
     * ac is an offset added to the direction index before adjustOffset(); cycles is passed through
     * unchanged. Repeated calls with an unchanged state and direction do nothing, so an animation
     * is not restarted every frame.
     */
    public void transitionState(int ac, int cycles) {
        if(this.state != this.prevState || this.lastDirection != this.direction) {
            this.adjustOffset(this.direction + ac, cycles);
            this.prevState = this.state;
            this.lastDirection = this.direction;
        }

    }

    public void addBuff(TrailEffect buff) {
        this.buffs.add(buff);
    }

    public void setOwner(BaseUnit actor) {
        this.owner = actor;
    }

    public final void addListener(ChaserNode listener) {
        if(listener != null) {
            this.listeners2.addElement(listener);
        }

    }

    public final void setStage(MapScene value) {
        this.stage = value;
    }

    /**
     * For each id, stops the animation and then removes the record. An exception aborts the
     * remaining ids and is only logged.
     */
    public final void removeEffects(JsonArray arr, boolean timeEnds) {
        if(arr != null && arr.size() != 0) {
            int i = 0;

            try {
                while(i < arr.size()) {
                    String e = arr.getString(i);
                    this.stopEffect(e);
                    this.removeEffect(e, timeEnds);
                    ++i;
                }
            } catch (Exception ex) {
                AppLog.logException(this, ex);
            }

        }
    }

    /**
     * Records the effect (showUI picks panel or detached cell) and, if its template names a vfx,
     * starts a looping animation from the effect folder under the effect id. Only DataException is
     * caught here.
     */
    public final void addEffect(DataObject dataO, boolean showUI) {
        if(dataO != null) {
            try {
                String e = dataO.getString("effectTag");
                DataObject ef = GearManager.getInstance().getGearValue(e);
                String effectId = dataO.getString("effectId");
                String vfx = ef.getString("vfx");
                this.addEffectRecord(dataO, showUI, false);
                if(!Utils.isNullOrEmpty(vfx)) {
                    vfx = "effect/" + GameUtils.toAnimFileName(vfx);
                    AnimationModel effect = new AnimationModel(vfx);
                    effect.setAction(0, -1);
                    this.effectNodes.put(effectId, effect);
                }
            } catch (DataException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Each call advances every effect animation before drawing it, so animation speed follows how
     * often this is called.
     */
    public void renderEffects(ClippedBatch g, int x, int y) {
        if(this.effectNodes != null) {
            Enumeration elements = this.effectNodes.elements();

            while(elements.hasMoreElements()) {
                AnimationModel effect = (AnimationModel)elements.nextElement();
                if(effect != null) {
                    effect.update();
                    effect.draw(g, x, y);
                }
            }

        }
    }

    /**
     * Does nothing unless the tag is non-empty and the target exists and is active. It maps the
     * tag through SpellBar, then scans the skill's action groups in order for the first action
     * with a non-empty vfx. Setting i to the group count before continuing the outer label ends
     * both loops. The found name gets ".anmt" appended and is played on the target.
     */
    public final void playAnimation(String skillTag, BaseUnit target) {
        if(!Utils.isNullOrEmpty(skillTag) && target != null && target.isActive()) {
            skillTag = SpellBar.getInstance().getSpellKey(skillTag);
            DataObject m1 = GearManager.getInstance().getGearCost(skillTag);

            try {
                String val = null;
                if(m1 != null) {
                    JsonArray actionGroups = m1.getArray("actionGroups");
                    if(actionGroups != null && actionGroups.size() > 0) {
                        // use the first non-empty vfx found across all action groups
                        label70:
                        for(int i = 0; i < actionGroups.size(); ++i) {
                            DataObject dataO = actionGroups.getObject(i);
                            if(dataO != null) {
                                JsonArray actions = dataO.getArray("actions");
                                if(actions != null && actions.size() > 0) {
                                    for(int j = 0; j < actions.size(); ++j) {
                                        DataObject action = actions.getObject(j);
                                        if(action != null) {
                                            val = action.getString("vfx");
                                            if(!Utils.isNullOrEmpty(val)) {
                                                i = actionGroups.size();
                                                continue label70;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if(!Utils.isNullOrEmpty(val)) {
                        String e = String.format("%s.anmt", new Object[]{val});
                        MapScene.instance.playEffect(e, target, 1);
                    }
                }
            } catch (Exception ex) {
                AppLog.logException(this, ex);
            }

        }
    }

    public abstract void setEnabled(boolean enabled);

    @Override
    public boolean canEnter(ClippedBatch g) {
        super.canEnter(g);
        return false;
    }

    public final void setDirection(int dir) {
        this.direction = dir;
    }

    public final void addPathPoint(int x, int y) {
        if(this.path == null) {
            this.path = new Vector();
        }

        this.path.addElement(new int[]{x, y});
    }

    /**
     * Picks one of four facings from where dest lies relative to this unit: up-left 0, down-left
     * 14, up-right 7, down-right 21. Ties go to the first matching branch, so equal positions give
     * 0.
     */
    public void faceTowards(BaseUnit dest) {
        if(dest != null) {
            if(this.getPosX() >= (float)dest.getPosX() && this.getPosY() >= (float)dest.getPosY()) {
                this.direction = 0;
            } else if(this.getPosX() >= (float)dest.getPosX() && this.getPosY() <= (float)dest.getPosY()) {
                this.direction = 14;
            } else if(this.getPosX() <= (float)dest.getPosX() && this.getPosY() >= (float)dest.getPosY()) {
                this.direction = 7;
            } else if(this.getPosX() <= (float)dest.getPosX() && this.getPosY() <= (float)dest.getPosY()) {
                this.direction = 21;
            }
        }

    }

    public final void removeListener(ChaserNode listener) {
        if(listener != null) {
            this.listeners2.removeElement(listener);
        }

    }

    /**
     * Replaces the pending list, keeping only objects with a positive duration. A read error
     * returns at once, keeping only the entries read so far.
     */
    public final void setPendingEffects(JsonArray arr) {
        if(this.pendingEffects == null) {
            this.pendingEffects = new Vector();
        }

        this.pendingEffects.clear();
        if(arr != null) {
            int count = arr.size();
            if(count > 0) {
                for(int i = 0; i < count; ++i) {
                    try {
                        DataObject dataO = arr.getObject(i);
                        if(dataO.getInt("duration") > 0) {
                            this.pendingEffects.add(dataO);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    }

    public final void addDataRecord(DataObject dataO) {
        if(this.dataRecords != null && dataO != null) {
            this.dataRecords.add(dataO);
        }

    }

    /**
     * Same removal as removeEffects() for a single object's "effectId"; failures are printed and
     * logged.
     */
    public final void cancelEffect(DataObject dataO, boolean fromServer) {
        if(dataO != null) {
            try {
                String e = dataO.getString("effectId");
                this.stopEffect(e);
                this.removeEffect(e, fromServer);
            } catch (Exception ex) {
                ex.printStackTrace();
                AppLog.logException(ex);
            }
        }

    }

    @Override
    public boolean canLeave(ClippedBatch g) {
        if(this.buffs != null) {
            for(int i = 0; i < this.buffs.size(); ++i) {
                TrailEffect buff = (TrailEffect)this.buffs.elementAt(i);
                buff.render(g);
            }
        }

        this.renderEffects(g, 0, 0);
        return super.canLeave(g);
    }

    /**
     * Same quadrant mapping as faceTowards(), but toward a pixel point; a point at the unit's own
     * position gives 0.
     */
    public void updateDirectionTo(int x, int y) {
        if(x <= this.getPosX() && y <= this.getPosY()) {
            this.direction = 0;
        } else if(x <= this.getPosX() && y >= this.getPosY()) {
            this.direction = 14;
        } else if(x >= this.getPosX() && y >= this.getPosY()) {
            this.direction = 21;
        } else if(x >= this.getPosX() && y <= this.getPosY()) {
            this.direction = 7;
        }

    }

    /**
     * Matches by the name of each listener's target; returns false for a null or empty name.
     */
    public final boolean hasListener(String name) {
        boolean hasIt = false;
        if(!Utils.isNullOrEmpty(name) && this.listeners2.size() > 0) {
            for(int i = 0; i < this.listeners2.size(); ++i) {
                ChaserNode listener = (ChaserNode)this.listeners2.elementAt(i);
                if(listener != null) {
                    Actor character = listener.getTarget();
                    if(character != null && character.getName().equals(name)) {
                        hasIt = true;
                        break;
                    }
                }
            }
        }

        return hasIt;
    }

    /**
     * Releases the animation before removing its entry. Unknown or empty ids are ignored.
     */
    public final void stopEffect(String effectId) {
        if(!Utils.isNullOrEmpty(effectId) && this.effectNodes.containsKey(effectId)) {
            AnimationModel value = (AnimationModel)this.effectNodes.get(effectId);
            if(value != null) {
                value.release();
            }

            this.effectNodes.remove(effectId);
        }

    }

    public final int getState() {
        return this.state;
    }

    public final float getSpeed() {
        return this.speed;
    }

    public final boolean hasListeners() {
        return this.listeners2.size() > 0;
    }

    public final void startMoving() {
        this.moving = true;
    }

    public final boolean isMoving() {
        return this.moving;
    }

    public final BaseUnit getOwner() {
        return this.owner;
    }

    /**
     * States 0 to 5 return true; 6, 7 and any other value return false. Case 6 falls through to
     * default with result still false.
     */
    public final boolean isActionable() {
        boolean result = false;
        switch(this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                result = true;
            case 6:
            default:
                return result;
        }
    }

    /**
     * Unlike the named constructor, this one creates no effectTimer, so releaseAnims() skips
     * disposing it.
     */
    public BaseUnit() {
        this.state = 0;
        this.prevState = 0;
        this.buffs = new Vector();
        this.effectNodes = new Hashtable();
        this.path = new Vector();
        this.pathIndex = 0;
        this.dataRecords = new ArrayList();
        this.listeners2 = new Vector();
        this.effectHandle = 0;
        this.longEffectThreshold = 1800;
    }

    public BaseUnit(String name) {
        super(name);
        this.state = 0;
        this.prevState = 0;
        this.buffs = new Vector();
        this.effectNodes = new Hashtable();
        this.path = new Vector();
        this.pathIndex = 0;
        this.dataRecords = new ArrayList();
        this.listeners2 = new Vector();
        this.effectHandle = 0;
        this.longEffectThreshold = 1800;
        this.effectTimer = new BloodBar();
    }
}
