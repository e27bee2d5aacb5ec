/*
 * Scene object that keeps a cell position and a world pixel position in step, along with an
 * optional script and an active flag that the scene's walkability checks read. setTilePos sets the
 * cell and derives a cell-centred pixel position; moveTo sets pixels and derives the cell. attach
 * reapplies whichever position is set when the object joins a scene; detach resets both to -1.
 * Script callbacks arrive in handle, where kind-1 event objects store the first argument as their
 * event name, and all other objects forward it to the focus actor's listener.
 */
package com.cyvetra.engine.scene;

import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.script.ScriptHandler;
import com.cyvetra.engine.script.ScriptRunner;

import java.io.DataInputStream;
import java.io.IOException;

public class SceneObject implements ScriptHandler {
    protected SceneMap scene;
    private ScriptRunner script;
    private boolean isEvent;
    private String eventName;
    protected String name;
    protected int kind;
    public float worldX = -1f;
    public float worldY = -1f;
    public int tileX = 1;
    public int tileY = 1;
    private boolean active = true;
    /**
     * Rectangle of x, y, width and height used for the view overlap tests; getWorldPos returns
     * this same array.
     */
    int[] worldPos = { -1, -1, 1, 1 };

    public SceneObject(SceneMap scene) {
        this.scene = scene;
    }

    /**
     * Copies only name, kind and the script reference, so the copy shares its template's runner.
     * Position, active flag and event flag keep their defaults, and a null argument creates a new
     * object in the same scene.
     */
    public final SceneObject copyInto(SceneObject object) {
        if (object == null) {
            object = new SceneObject(scene);
        }
        object.name = this.name;
        object.kind = this.kind;
        object.script = this.script;
        return object;
    }

    @Override
    public final Object handle(Object source, Object[] args) {
        if (isEvent)
            switch (kind) {
            case 1:
                eventName = (String) args[0];
                break;
            default:
            }
        else {
            // This branch needs the scene to have a focus actor set.
            Invoker listener = scene.getFocusActor()
                    .getListener();
            if (listener != null)
                listener.invoke(source, args);
        }
        return null;
    }

    public void setTilePos(int x, int y) {
        tileX = x;
        tileY = y;
        if (scene != null) {
            worldX = scene.cellWidth * tileX
                        + scene.offsetX;
            worldY = scene.cellHeight * tileY
                        + scene.offsetY;
            worldPos[0] = (int) worldX;
            worldPos[1] = (int) worldY;
        }
    }

    protected void attach(SceneMap scene) {
        this.scene = scene;

        // A world position takes precedence over cells. A new object with no world position keeps
        // its default cell of 1, 1.
        if ((worldX != -1f) && (worldY != -1f))
            moveTo(worldX, worldY);
        else if ((tileX != -1) && (tileY != -1))
            setTilePos(tileX, tileY);
    }

    public void load(DataInputStream dis) throws IOException {
        kind = dis.readByte();
        String scriptName = dis.readUTF();
        // An empty name leaves script null, so fireScript then does nothing.
        if (!"".equals(scriptName))
            script = new ScriptRunner("DData", scriptName,
                    this);
    }

    public boolean moveTo(float x, float y) {
        boolean moved = false;
        if (scene != null) {
            // With cellWidth 32, x 70 maps to cell 2. The result is true only when the cell
            // changes; without a scene, the cell is kept and the result is false.
            int tileX = (int) (x / scene.cellWidth);
            int tileY = (int) (y / scene.cellHeight);
            moved = ((this.tileX != tileX) || (this.tileY != tileY));
            this.tileX = tileX;
            this.tileY = tileY;
        }

        worldX = x;
        worldY = y;
        worldPos[0] = (int) x;
        worldPos[1] = (int) y;
        return moved;
    }

    /** 设置场景对象场景标识 */
    public final void setName(String name) {
        this.name = name;
    }

    /** 返回场景对象标识 */
    public String getName() {
        return name;
    }

    /** 声明该对象一个事件 */
    public final void makeEvent() {
        kind = 1;
        isEvent = true;
    }

    public int[] getWorldPos() {
        return worldPos;
    }

    public final void fireScript() {
        if (script != null) {
            // Because copies share one runner, resetting the handler before each run sends
            // callbacks to the object that fired it.
            script.setHandler(this);
            script.runScript();
        }
    }

    public final void enable() {
        active = true;
    }

    public final boolean isActive() {
        return active;
    }

    protected final void detach() {
        scene = null;
        tileX = (tileY = -1);
        worldX = (worldY = -1f);
    }
}
