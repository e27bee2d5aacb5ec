/*
 * Loads a tile-based scene from a binary stream and then draws and updates it. The stream supplies
 * tile and cell geometry, texture references, a tile map, map-element templates and their placed
 * copies, named text properties and placed objects. render translates by the camera and draws the
 * tile map, then the in-view sprites, then the actors and static actors sorted by vertical
 * position. The first render schedules this object as a task; execute then ticks every actor and
 * sprite, sets each actor's mask alpha from tile solidity and recentres the camera on the focus
 * actor. Lookups and path finding work in cell indices, which are world pixels divided by the cell
 * size.
 */
package com.cyvetra.engine.scene;

import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.cache.StreamSource;
import com.cyvetra.engine.callback.InputListener;
import com.cyvetra.engine.callback.Marker;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.data.BaseModel;
import com.cyvetra.engine.data.TextureRef;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class SceneMap extends BaseModel implements Marker, InputListener, Task {

    /**
     * 场景名称
     */
    private String sceneName;

    /**
     * 保存场景资源过程资源加载未完成的个数
     */
    private static int pendingLoads;
    /**
     * 背景地图参数
     */
    public String scenePath;
    public float ratio;
    public short tilesWide;// 横向瓦片数
    public short tilesHigh;// 纵向瓦片数
    public short tileWidth;
    public short tileHeight;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Cell size in pixels, read as bytes in load; world coordinates divided by these give the cell
     * indices used by findObjectAt, isWalkable, isBlocked and findPath.
     */
    public short cellWidth;
    public short cellHeight;
    public short cellsWide;
    public short cellsHigh;
    /**
     * Half a cell, so setTilePos places an object at its cell centre: with cellWidth 32, offsetX
     * is 16 and cell 3 gives worldX 112.
     */
    public short offsetX;
    public short offsetY;
    public TileMap tileMap;
    private Vector sprites;
    private Vector actors;
    private Vector staticActors;
    /**
     * Rebuilt on every render from the actors and static actors that overlap the view, then sorted
     * by worldY.
     */
    private Vector visible = new Vector();
    private Vector extraObjects;
    /**
     * Camera rectangle as x, y, width, height in world pixels, refilled on each render and used
     * for the overlap tests.
     */
    private int[] viewRect = new int[4];
    private Hashtable properties;
    private SceneNode focusActor;
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Stays -1 until centerCamera first moves the camera.
     */
    protected int cameraX = -1;
    protected int cameraY = -1;
    /**
     * Set by the first render when it schedules this task and cleared by releaseResource; execute
     * does nothing while it is false.
     */
    private boolean loaded2;
    private byte flags2;
    /**
     * Created on the first findPath call from the collision grid as it is at that moment.
     */
    private AStarPathFinding pathFinder;

    public SceneMap(StreamSource stream) {
        super(stream);
    }

    public SceneMap(String name) {
        super(name);
    }

    /**
     * Attaching before adding lets the element resolve its position against this scene.
     */
    private synchronized void addSprite(MapElement e) {
        e.attach(this);
        sprites.addElement(e);
    }

    /**
     * The first entry for a key wins, and later duplicates are ignored; load uses each property's
     * text as the key.
     */
    private synchronized void putProperty(String k, ElementProps v) {
        if (!properties.containsKey(k))
            properties.put(k, v);
    }

    /**
     * A null list is skipped, and the contains check keeps an object that is in both actor lists
     * from being drawn twice.
     */
    private synchronized void addVisible(Vector l) {
        if (l != null) {
            int size = l.size();
            for (int i = 0; i < size; i++) {
                SceneObject object = (SceneObject) l.elementAt(i);
                if (Utils
                        .rectsOverlap(object.getWorldPos(), viewRect))
                    if (!visible.contains(object))
                        visible.addElement(object);
            }
        }
    }

    /**
     * Takes cell indices and returns null outside the grid. It searches actors, then static
     * actors, then extra objects, so the first match in that order wins for a shared cell.
     */
    private SceneObject findObjectAt(int x, int y) {
        if ((x < 0) || (x >= cellsWide) || (y < 0) || (y >= cellsHigh))
            return null;

        SceneNode actor;
        if (actors != null) {
            for (int i = 0; i < actors.size(); i++) {
                actor = (SceneNode) actors.elementAt(i);
                if ((actor.tileY == y) && (actor.tileX == x))
                    return actor;
            }
        }

        if (staticActors != null) {
            for (int i = 0; i < staticActors.size(); i++) {
                actor = (SceneNode) staticActors.elementAt(i);
                if ((actor.tileY == y) && (actor.tileX == x))
                    return actor;
            }
        }

        if (extraObjects != null) {
            for (int i = 0; i < extraObjects.size(); i++) {
                SceneObject object = (SceneObject) extraObjects
                        .elementAt(i);
                if ((object.tileY == y) && (object.tileX == x))
                    return object;
            }
        }
        return null;
    }

    @Override
    public final int getMagic() {
        return 1112494660;
    }

    /**
     * A null or empty name gives null. Keys are the property texts, not their names.
     */
    public final ElementProps getProperty(String name) {
        if (Utils.isNullOrEmpty(name))
            return null;
        return (ElementProps) properties.get(name);
    }

    /**
     * These sizes drive both the camera clamping in centerCamera and the view rectangle in render.
     */
    public final void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    @Override
    public final void setLayer(int index, ClippedBatch batch) {
    }

    @Override
    protected final void load(StreamSource stream) throws IOException {
        // Every read consumes stream bytes, so the order of reads must match the stream format
        // exactly; moving one read misaligns all later fields.
        DataInputStream dis = readHeader(stream.asDataStream());
        sprites = new Vector();
        actors = new Vector();
        staticActors = new Vector();
        properties = new Hashtable();
        sceneName = dis.readUTF();
        // If a single pack named after the scene exists in its folder, all textures come from it.
        // Otherwise the name becomes the folder path, and each texture is loaded from its own pack
        // there.
        String name = Utils.joinPath(GameConfig.assetDirectory, sceneName
                + File.separator + sceneName + ".tdpk");
        boolean bEnablePack = ResourceCache.instance.exists(name);
        if (!bEnablePack)
            name = Utils.joinPath(GameConfig.assetDirectory,
                    sceneName + File.separator);
        flags2 = dis.readByte();
        ratio = dis.readFloat();
        tileWidth = dis.readShort();
        tileHeight = dis.readShort();
        cellWidth = dis.readByte();
        cellHeight = dis.readByte();
        // For example, a cellWidth of 24 gives an offsetX of 12.
        offsetX = (short) (cellWidth >> 1);
        offsetY = (short) (cellHeight >> 1);
        tilesWide = dis.readShort();
        tilesHigh = dis.readShort();
        // For example, 40 tiles of 64 pixels give 2560 pixels, which with 32-pixel cells gives 80
        // cells; integer division drops any partial cell.
        pixelWidth = (tilesWide * tileWidth);
        pixelHeight = (tilesHigh * tileHeight);
        cellsWide = (short) (pixelWidth / cellWidth);
        cellsHigh = (short) (pixelHeight / cellHeight);
        TextureRef[] refs = new TextureRef[dis.readShort()];
        byte[][] info = new byte[refs.length][2];
        // Reset here, then counts textures whose region is not yet available; the pack of each
        // such texture gets this scene as its owner.
        pendingLoads = 0;
        for (int i = 0; i < refs.length; i++) {
            if ((revision & 1) != 0) {
                byte[] data = new byte[dis.readInt()];
                dis.read(data);
            } else {
                String texName = dis.readUTF();
                if (bEnablePack) {
                    refs[i] = ResourceCache.instance.getPackRegion(texName, name);
                } else
                    refs[i] = ResourceCache.instance.getPackRegion(texName, name + texName + ".tdpk");
                if (refs[i].getRegion() == null) {
                    refs[i].getPack().setOwner(this);
                    pendingLoads++;
                }
            }
            // Two info bytes per texture are read in both branches and handed to the tile map as
            // tileInfo.
            info[i][0] = dis.readByte();
            info[i][1] = dis.readByte();
        }
        tileMap = new TileMap(this);
        tileMap.images = refs;
        tileMap.tileInfo = info;
        tileMap.read(dis);
        // One region table, shared by every map element along with the texture array.
        short[][] regions = MapElement.readRegions(dis);

        // Template elements; the count is an unsigned byte, so there can be at most 255 of them.
        MapElement[] mapElements = new MapElement[dis
                .readUnsignedByte()];
        int length = mapElements.length;
        for (int i = 0; i < length; i++) {
            MapElement element = new MapElement(this);
            element.images = refs;
            element.regions = regions;
            element.readData(dis);
            mapElements[i] = element;
        }

        // Placements. Types 0 and 2 copy the template at the given index. Type 1 builds an event
        // element whose animation file name is read from the stream. The index byte is read for
        // every type, which keeps the stream aligned.
        for (int i = dis.readUnsignedByte() - 1; i >= 0; i--) {
            MapElement element = null;
            byte type = dis.readByte();
            int index = dis.readUnsignedByte();
            if (type == 0)
                element = mapElements[index].copy();
            else if (type == 1) {
                element = new MapElement(this);
                element.makeEvent();
                element.setAnimation(new AnimationModel(Utils.joinPath(
                        GameConfig.assetDirectory, sceneName
                                + File.separator + dis.readUTF() + ".anmt")));
            } else if (type == 2) {
                element = mapElements[index].copy();
            }
            element.load(dis);
            addSprite(element);
        }

        // Text properties, stored under their text by putProperty.
        for (int i = dis.readUnsignedByte() - 1; i >= 0; i--) {
            ElementProps p = new ElementProps();
            p.setName(dis.readUTF());
            p.setX(dis.readShort());
            p.setY(dis.readShort());
            p.setWidth(dis.readInt());
            p.setHeight(dis.readInt());
            p.setText(dis.readUTF());
            p.setFontName(dis.readUTF());
            putProperty(p.getText(), p);
        }

        SceneObject[] objects = new SceneObject[dis
                .readUnsignedByte()];
        int length2 = objects.length;
        for (int i = 0; i < length2; i++) {
            SceneObject object = new SceneObject(this);
            object.load(dis);
            objects[i] = object;
        }

        int objectIndex;
        // extraObjects is only created when the count is above zero and otherwise stays null,
        // which findObjectAt allows for. Copies take name, kind and script from their template and
        // their cell from the stream.
        int count = dis.readUnsignedByte();
        if (count > 0)
            extraObjects = new Vector();
        while (--count >= 0) {
            objectIndex = dis.readUnsignedByte();
            SceneObject copy = objects[objectIndex].copyInto(null);
            copy.tileX = dis.readUnsignedByte();
            copy.tileY = dis.readUnsignedByte();
            extraObjects.add(copy);
        }
    }

    @Override
    protected final void load(StreamSource source, boolean flag) {
        super.load(source, flag);
    }

    public final void render(ClippedBatch gcw) {
        // Local copies keep the tile-map and debug calls on one camera snapshot, even if
        // centerCamera changes the fields mid-frame.
        int cameraX = this.cameraX;
        int cameraY = this.cameraY;
        int viewWidth = this.viewWidth;
        int viewHeight = this.viewHeight;
        // Only the first render after loading or release schedules the task.
        if (!loaded2) {
            loaded2 = true;
            TaskWorker.instance.schedule(this, -4112);
        }

        int offsetX = -cameraX + 0;
        int offsetY = -cameraY + 0;
        // Shifting by the negative camera position lets everything draw in world coordinates; the
        // shift is undone at the end.
        gcw.translate(offsetX, offsetY);
        tileMap.render(gcw, cameraX, cameraY, viewWidth, viewHeight);
        // Sprites are not put in the sorted list; they are drawn in list order beneath the sorted
        // actors.
        if ((actors != null) || (staticActors != null) || (sprites != null)) {
            viewRect[0] = this.cameraX;
            viewRect[1] = this.cameraY;
            viewRect[2] = this.viewWidth;
            viewRect[3] = this.viewHeight;
            visible.removeAllElements();
            addVisible(actors);
            addVisible(staticActors);

            // Bubble sort by ascending worldY, so objects lower on screen are drawn later and
            // appear in front. The loop ends early when a pass makes no swap; despite its name,
            // done marks that a swap happened.
            Vector vector = visible;
            int num1 = vector.size() - 1;

            // 按纵坐标排序，确定绘制顺序
            for (int pass = 0; pass < num1; pass++) {
                boolean done = false;
                for (int j = 0; j < (num1 - pass); j++) {
                    SceneObject current = (MapElement) vector.elementAt(j);
                    SceneObject next = (MapElement) vector.elementAt(j + 1);
                    if (next.worldY < current.worldY) {
                        done = true;
                        // After both removals, inserting current at j and then next at j leaves
                        // next first: worldY values [50, 20] become [20, 50].
                        vector.removeElementAt(j);
                        vector.removeElementAt(j);
                        vector.insertElementAt(current, j);
                        vector.insertElementAt(next, j);
                    }
                }
                if (!done)
                    break;
            }

            MapElement element;

            // Sprites are drawn only when their world rectangle overlaps the view.
            int count = sprites.size();
            for (int i = 0; i < count; i++) {
                element = (MapElement) sprites.elementAt(i);
                if (Utils.rectsOverlap(element.getWorldPos(),
                        viewRect))
                    element.render(gcw);
            }

            count = visible.size();
            for (int i = 0; i < count; i++) {
                element = (MapElement) visible.elementAt(i);
                element.render(gcw);
            }
        }

        // The debug overlay is drawn last, while the camera shift is still in effect.
        tileMap.renderDebug(gcw, cameraX, cameraY, viewWidth, viewHeight);

        gcw.translate(-offsetX, -offsetY);
    }

    /**
     * Aims the view centre at the focus actor. Inside the map it clamps to 0..pixel size minus
     * view; a map smaller than the view is centred by a negative offset, so pixelWidth 600 with
     * viewWidth 800 gives x -100.
     */
    public final void centerCamera() {
        if (focusActor != null) {
            int cameraX = this.cameraX;
            int cameraY = this.cameraY;
            int focusX = (int) focusActor.worldX;
            int focusY = (int) focusActor.worldY;
            int x = focusX - (viewWidth >> 1);
            int y = focusY - (viewHeight >> 1);
            boolean match = (this.cameraX == x)
                    && (this.cameraY == y);
            // scroll is called whenever the unclamped target differs from the camera, even if
            // clamping leaves it in place. In that case the direction is 0: a camera at 0 with a
            // target of -100 clamps back to 0.
            if (!match) {
                if (pixelWidth > viewWidth) {
                    if (x < 0)
                        x = 0;
                    else if (x > (pixelWidth - viewWidth))
                        x = (pixelWidth - viewWidth);
                } else
                    x = (pixelWidth - viewWidth) >> 1;
                if (pixelHeight > viewHeight) {
                    if (y < 0)
                        y = 0;
                    else if (y > (pixelHeight - viewHeight))
                        y = (pixelHeight - viewHeight);
                } else
                    y = (pixelHeight - viewHeight) >> 1;
                match = (this.cameraX == x)
                        && (this.cameraY == y);
                if (!match) {
                    this.cameraX = x;
                    this.cameraY = y;
                }
                match = true;
            } else
                match = false;
            if (match) {
                // 移动方向：1/2 纵向（减小/增大），4/8 横向（减小/增大）
                int direction = 0;
                // Horizontal movement takes precedence, so only one direction bit is sent per
                // call.
                if (this.cameraX != cameraX)
                    direction = (this.cameraX < cameraX) ? 4 : 8;
                else if (this.cameraY != cameraY)
                    direction = (this.cameraY < cameraY) ? 1 : 2;

                tileMap.scroll((byte) direction);
            }
        }
    }

    /**
     * Duplicates are ignored; the actor is attached before it is added.
     */
    public final synchronized void addStaticActor(SceneNode actor) {
        if (!staticActors.contains(actor)) {
            actor.attach(this);
            staticActors.add(actor);
        }
    }

    /**
     * Fills result as first column, first row, column count and row count for a pixel rectangle
     * clipped to the map; any entries past the fourth are zeroed. With tileWidth 32, x 10 and
     * width 100, the first column is 0 and the count is 3+1+1 = 5, before the count is limited by
     * the map edge.
     */
    protected final void computeTileRange(int[] result, int x, int y,
            int width, int height) {
        int right = Math.min(x + width, pixelWidth);
        int bottom = Math.min(y + height, pixelHeight);
        int left = Math.max(x, 0);
        int top = Math.max(y, 0);
        width = (right - left);
        height = (bottom - top);

        for (int i = 0; i < result.length; i++)
            result[i] = 0;

        result[0] = (left / tileWidth);
        result[1] = (top / tileHeight);
        result[2] = width / tileWidth + (left % tileWidth != 0 ? 1 : 0);
        result[2] += (width - (tileWidth - left % tileWidth) % tileWidth != 0 ? 1
                : 0);
        result[3] = height / tileHeight + (top % tileHeight != 0 ? 1 : 0);
        result[3] += (height - (tileHeight - top % tileHeight) % tileHeight != 0 ? 1
                : 0);
        // Counts are trimmed so the range never runs past tilesWide or tilesHigh.
        result[2] = (result[0] + result[2] <= tilesWide ? result[2]
                : tilesWide - result[0]);
        result[3] = (result[1] + result[3] <= tilesHigh ? result[3]
                : tilesHigh - result[1]);
        result[0] = result[0] >= 0 ? result[0] : 0;
        result[1] = result[1] >= 0 ? result[1] : 0;
    }

    @Override
    public final boolean execute(int i) {
        if (!loaded2)
            return true;

        SceneNode actor;
        int size;
        // The grid is indexed row then column, matching isSolid(tileY, tileX).
        byte[][] collision = tileMap.getCollision();
        size = actors.size();
        for (int i1 = 0; i1 < size; i1++) {
            actor = (SceneNode) actors.elementAt(i1);
            actor.tick();

            // Logs the actor's name, and its animation's name, when its cell lies outside the
            // collision grid.
            if (actor.tileY >= collision.length
                    || actor.tileX >= collision[0].length) {
                AppLog.error(this, "actor位置错误，导致设置透明度时数组越界， actor.name = " + actor.getName());
                if (actor.animation != null) {
                    AppLog.error(this, "actor位置错误，导致设置透明度时数组越界， 角色动画名 = " + actor.animation.getName());
                }
            }
            // An actor standing on a solid cell is drawn at mask alpha 0.6, otherwise fully
            // opaque.
            if (tileMap.isSolid(actor.tileY, actor.tileX)) {
                actor.getAnimation().setMaskAlpha(0.6f);
            } else {
                actor.getAnimation().setMaskAlpha(1f);
            }
        }

        size = staticActors.size();
        for (int i1 = 0; i1 < size; i1++) {
            actor = (SceneNode) staticActors.elementAt(i1);
            actor.tick();

            if (tileMap.isSolid(actor.tileY, actor.tileX)) {
                actor.getAnimation().setMaskAlpha(0.6f);
            } else {
                actor.getAnimation().setMaskAlpha(1f);
            }
        }

        size = sprites.size();
        for (int i1 = 0; i1 < size; i1++) {
            MapElement element = (MapElement) sprites
                    .elementAt(i1);
            element.tick();
        }

        // The camera follows after this tick's movement.
        centerCamera();
        return false;
    }

    @Override
    public final void dispose() {
        releaseResource();
    }

    @Override
    public final boolean onInput(int eventType, byte value, int x, int y,
            float z) {
        return false;
    }

    /**
     * 角色跑动的路径
     */
    public final short[][] findPath(int x1, int y1, int x2, int y2) {
        // The path finder is built once over a cellsHigh by cellsWide grid. A blocked start or end
        // cell gives null without searching.
        if (pathFinder == null) {
            pathFinder = new AStarPathFinding();
            pathFinder.setMap(tileMap.getCollision(), cellsHigh,
                    cellsWide);
        }
        if (!pathFinder.isBlocked((short) x1, (short) y1) && !pathFinder.isBlocked((short) x2, (short) y2))
            return pathFinder.findRoute((short) x1, (short) y1,
                    (short) x2, (short) y2);
        else
            return null;
    }

    @Override
    public final int getEndMagic() {
        return 1111838276;
    }

    @Override
    public final void onRemoved(int index) {
    }

    public final synchronized void addActor(SceneNode actor) {
        if (!actors.contains(actor)) {
            actor.attach(this);
            actors.addElement(actor);
        }
    }

    @Override
    public final void releaseResource() {
        // Clearing loaded2 makes the next render schedule the task again.
        extraObjects = null;
        loaded2 = false;

        if (tileMap != null) {
            tileMap.dispose();
            tileMap = null;
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.size(); i++) {
                MapElement element = (MapElement) sprites.get(i);
                if (element != null)
                    element.dispose();
            }
            sprites.removeAllElements();
            sprites = null;
        }
        if (actors != null) {
            for (int i = 0; i < actors.size(); i++) {
                SceneNode actor = (SceneNode) actors.get(i);
                // The focus actor is removed from the list but not disposed; all sprites and
                // static actors are disposed.
                if (actor != null && focusActor != actor) {
                    actor.dispose();
                }
            }
            actors.removeAllElements();
            actors = null;
        }
        if (staticActors != null) {
            for (int i = 0; i < staticActors.size(); i++) {
                SceneNode actor = (SceneNode) staticActors.get(i);
                if (actor != null) {
                    actor.dispose();
                }
            }
            staticActors.removeAllElements();
            staticActors = null;
        }
        if (properties != null) {
            properties.clear();
            properties = null;
        }
        focusActor = null;
        scenePath = null;
    }

    public final synchronized void removeActor(SceneNode actor) {
        // Detaching clears the actor's scene and resets its cell and world position to -1; the
        // actor is not disposed.
        actors.removeElement(actor);
        actor.detach();
    }

    @Override
    public final boolean isActive(int index) {
        return false;
    }

    public final boolean isBlocked(int mapX, int mapY) {
        // Converts pixels to a cell; with cellWidth 32, mapX 70 is cell 2. Returns true when that
        // cell has no object, or an active one, and the tile map allows the cell or the exact
        // pixel.
        int x = mapX / cellWidth;
        int y = mapY / cellHeight;
        SceneObject object = findObjectAt(x, y);
        return ((object == null || object.isActive())
                && (tileMap.canMoveTo(x, y) || tileMap.isPassable(mapX, mapY)));
    }

    public final boolean isWalkable(int x, int y) {
        // Takes cell indices, gives false outside the grid, and checks only canMoveTo, without the
        // per-pixel test that isBlocked adds.
        if ((x >= 0) && (x < cellsWide) && (y >= 0) && (y < cellsHigh)) {
            SceneObject object = findObjectAt(x, y);
            if ((object == null) || (object.isActive())) {
                boolean isMapWalkable = tileMap.canMoveTo(
                        x, y);
                return isMapWalkable;
            }
        }
        return false;
    }

    public final void setFocusActor(SceneNode focusActor) {
        this.focusActor = focusActor;
    }

    public final SceneObject getObjectAt(int worldX, int worldY) {
        // Divides world pixels by the cell size, then uses the same search order as findObjectAt.
        return findObjectAt(worldX / cellWidth, worldY / cellHeight);
    }

    public final Hashtable getProperties() {
        // The live table, so changes made by callers affect getProperty.
        return properties;
    }

    public final SceneNode getFocusActor() {
        return focusActor;
    }

    public final int getCameraX() {
        return cameraX;
    }

    public final int getCameraY() {
        return cameraY;
    }

    public final int getViewWidth() {
        return viewWidth;
    }

    public final int getViewHeight() {
        return viewHeight;
    }
}
