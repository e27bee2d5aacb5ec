package com.cyvetra.engine.scene;

import com.badlogic.gdx.graphics.Color;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.data.TextureRef;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Element of a scene (sprite, animation or text).
 * The element kind is 0 for a sprite, 1 for an animation and 2 for text.
 */
public class MapElement extends SceneObject {

    /**
     * Rectangle of scene element (relative to location)
     */
    private int    top, left, right, bottom;

    /**
     * Current frame index (for animations)
     */
    protected int  phase;

    /**
     * Current frame time for animations
     */
    protected int  frameTime;

    /**
     * Image regions when element is a composite of several sprite images
     */
    protected short[][] regions;

    /**
     * The composition of the element : the region index and the location relative to the element top/left of the sprite regions
     */
    private short[][] parts;

    /**
     * The image files used for sprites or images.  The regions refer to indices of this array.
     */
    protected TextureRef[] images;

    /**
     * Animation when kind==1
     */
    protected AnimationModel animation;

    // text fields

    /**
     * Text element fields
     */
    private byte        style, flip;
    private String      text;
    private Color tint, outline;

    /**
     * Visibility of element (false=hidden)
     */
    protected boolean visible = true;

    /**
     * Create an element owned by SceneMap map
     * 
     * @param map
     */
    public MapElement(final SceneMap map) {
        super(map);
    }

    public final void tick() {
        if (visible) {
            try {
                if(kind == 1) {
                    if(animation !=null) {
                        animation.update();
                    }
                }
            } catch(final Exception ex) {
                ex.printStackTrace();
                AppLog.error("DElement.run", Arrays.toString(ex.getStackTrace()));
            }
        }
    }

    public final MapElement copy() {
        final MapElement copy = new MapElement(scene);
        super.copyInto(copy);
        // copies pointers for read-only data
        copy.animation = animation;
        copy.images = images;
        copy.regions = regions;
        copy.parts = parts;
        copy.top = top;
        copy.right = right;
        copy.bottom = bottom;
        copy.left = left;
        copy.flip = flip;
        copy.outline = outline;
        copy.tint = tint;
        copy.text = text;
        copy.style = style;
        return copy;
    }

    public final void dispose() {
        // clear animation data if used
        if(animation != null) {
            animation.release();
            animation = null;
        }
        // clear all images
        if(images != null) {
            for(int i = 0; i < images.length; i++) {
                if(images[i] != null) {
                    images[i].release();
                    images[i] = null;
                }
            }
            images = null;
        }
    }

    /**
     * Set the frame index when animation element
     * @param frame
     */
    public final void setPhase(final int frame) {
        phase = frame;
    }

    /**
     * Paint the element at its location when visible
     * 
     * @param g
     */
    public void render(final ClippedBatch g) {
        final int xo = (int) worldX;
        final int yo = (int) worldY;
        if(visible) {
            g.translate(xo, yo);
            paintSelf(g);
            g.translate(-xo, -yo);
        }
    }

    public final void setAnimation(final AnimationModel anim) {
        animation = anim;
    }

    /**
     * Load element position and, for animations, the direction
     * @param dis
     * @throws IOException
     */
    @Override
    public final void load(final DataInputStream dis) throws IOException {
        worldX = dis.readShort();
        worldY = dis.readShort();
        if(kind == 1 && animation != null) {
            flip = dis.readByte();
            animation.setDirection(flip);
        }
    }

    public final void setVisible(final boolean v) {
        visible = v;
    }

    /**
     * Draw this element
     * 
     * @param g Draw context
     */
    public void paintSelf(final ClippedBatch g) {
        try {
            if(kind == 1 && animation != null) {
                animation.draw(g, frameTime, phase);
            } else if(kind == 0) {
                int offset = 0;
                if(flip == 2) {
                    offset = ((right - left) >> 1) + left;// compute center offset
                }
                final int partCount = parts.length;
                for(int h = 0; h < partCount; h++) {
                    // draw a sub image region for each part
                    final short[] ri = regions[parts[h][0]];
                    // region r contains {imageIndex,x,y,w,h,rotation}
                    g.drawSprite(images[ri[0]].getRegion() // sprite image
                            ,ri[1] // x offset (relative to element)
                            ,ri[2] // y offset (relative to element)
                            ,ri[3] // width of region
                            ,ri[4] // height of region
                            ,ClippedBatch.rotations[ri[5]][flip] // rotation for flip
                            , flip == 2 ? (offset<<1)-(ri[3]+parts[h][1]) : parts[h][1] // x location relative to object
                            ,parts[h][2]); // y location relative to object
                }
            }
        } catch(final Exception e) {
            AppLog.error("DElement.painSelf" + kind,e.getMessage());
        }
    }

    /**
     * load the element static property data from the data input stream
     * 
     * @param dis
     * @throws IOException
     */
    public final void readData(final DataInputStream dis) throws IOException {
        kind = dis.readByte();
        name = dis.readUTF();

        if(kind == 0) {
            // read sprite data
            flip = dis.readByte();
            top = dis.readShort();
            right = dis.readShort();
            bottom = dis.readShort();
            left = dis.readShort();
            // read the part info ; this is the information necessary to draw the object
            //  part info (n=number of parts)
            //    1b n, then
            //    1b region index, 2b x offset, 2b y offset
            final short regionCount = (short) dis.readUnsignedByte();
            parts = new short[regionCount][3];
            for(int h = 0; h < regionCount; h++) {
                parts[h][0] = (short) dis.readUnsignedByte();// region index of part
                parts[h][1] = dis.readShort(); // region x offset relative to element x
                parts[h][2] = dis.readShort(); // region y offset relative to element y
            }

        } else if(kind == 2) {
            text = dis.readUTF();
            style = dis.readByte();
            outline = Utils.colorFromRgb(dis.readInt());
            tint = Utils.colorFromRgb(dis.readInt());
        }
    }

    public int getLeft() {
        return (kind == 1 && animation != null) ? animation.getTop() : left;
    }

    public int getRight() {
        return (kind == 1 && animation != null) ? animation.getBottom() : right;
    }

    @Override
    public final String getName() {
        return name!=null?name : (kind == 1 && animation != null) ? animation.getName() : (kind == 2) ? text : super.getName();
    }

    @Override
    public final int[] getWorldPos() {
        worldPos[0] = (int) worldX + getLeft();
        worldPos[1] = (int) worldY + getTop();
        worldPos[2] = getWidth();
        worldPos[3] = getHeight();
        return worldPos;
    }

    public final void resetFrame() {
        frameTime = 0;
    }

    public final AnimationModel getAnimation() {
        return animation;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final float getX() {
        return worldX;
    }

    public final float getY() {
        return worldY;
    }

    public final int getTop() {
        return (kind == 1 && animation != null) ? animation.getLeft() : top;
    }

    public final int getBottom() {
        return (kind == 1 && animation != null) ? animation.getRight() : bottom;
    }

    public final int getWidth() {
        return (kind == 1 && animation != null) ? animation.getHeight() : (kind == 2) ? (int) (ParkerGame.getAtlas().computeBounds(text, GameConfig.textFontSize).width + 0.5) : right - left;
    }

    public final int getHeight() {
        return (kind == 1 && animation != null) ? animation.getWidth() : (kind == 2) ? (int) (ParkerGame.getAtlas().computeBounds(text, GameConfig.textFontSize).height + 0.5) : bottom - top;
    }
    
    /**
     * Load region rectangles (=x,y,width,height,rotation) array
     * @param dis DataInputStream
     * @return short[][]
     * @throws IOException
     */
    public static short[][] readRegions(final DataInputStream dis) throws IOException {
        final short regionCount = (short) dis.readUnsignedByte();
        final short[][] lregions = new short[regionCount][6];
        for(int h = 0; h < regionCount; h++) {
            lregions[h][0] = (short) dis.readUnsignedByte();
            lregions[h][1] = dis.readShort(); // x
            lregions[h][2] = dis.readShort(); // y
            lregions[h][3] = dis.readShort(); // width
            lregions[h][4] = dis.readShort(); // height
            lregions[h][5] = dis.readByte(); // flipped rotation
        }
        return lregions;
    }
}
