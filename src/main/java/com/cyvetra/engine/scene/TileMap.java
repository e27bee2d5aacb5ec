package com.cyvetra.engine.scene;

import com.badlogic.gdx.graphics.Color;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.data.TextureRef;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Tiled map container and manager.  The tiles are images that are drawn around the map as 
 * the viewable area scrolls along the larger Scene Map. Besides the main tile map a map may 
 * have a layer, placed objects and collision data. The main tile map may scroll by itself.
 */
public final class TileMap {
    private static final int TILE_LAYER_MAGIC = 0x53464254;
    private static final int TILE_MAP_MAGIC = 0x53434F4C;
    private static final int COLLISION_MAGIC = 0x434F4C53;
    private static final int OBJECT_MAGIC = 0x53465450;

    /**
     *  When true, displays collision map for debugging
     */
    public static boolean debugDraw = false;
    
    /**
     * Parent scene map that contains this
     */ 
    private final SceneMap world;

    //animation
    /**
     * Scroll direction (0 = none)
     */
    private byte   animType;
    private boolean initialized;
    /**
     * Animation speed
     */
    private byte speed;
    /**
     * Current viewport offset x and y
     */
    private int offsetX, offsetY;

    /**
     * Images to display the tile map.  The tile info refs this to get the sprite region 
     * for drawing a tile (image+region)
     */
    protected TextureRef[] images;
    
    /**
     * Tile info per image; element 0 is the number of tile columns
     */
    protected byte[][] tileInfo;
    /**
     * Tile definitions which are rectangles in an underlying image: {image index,r.x,r.y,r.w,r.h,rotation}
     */
    private short[][]  tileDefs;
    /**
     * Occupancy map of tiles in this map into tileDefs
     */
    private short[][]  tileMap;
    
    
    //layer
    /**
     * Layers are drawn above the tile map
     * tile definitions (subset of image)
     */
    private short[][]  layerDefs;
    /**
     * Occupancy map of tiles in layer into layerDefs
     */
    private short[][]  layerMap;

    //objects
    /**
     * Object definitions are {image index, rect x,y,w,h, rotation}
     */
    private short[][]  objectDefs;
    /**
     * Occupance map of tile map into objectDefs and its x,y offset {index, x, y}
     */
    private short[][]  objectMap;
    
    // collision
    /**
     * Collision data: 
     */
    private byte[][]   collision;

    /**
     * Current view extent used to compute view
     */
    private int[]      viewRect     = new int[4], cullRect = new int[4];
    // colors for debug collision view
    Color passColor = Utils.colorFromRgba(0xff00,100);
    Color blockColor = Utils.colorFromRgba(0xFF0000,100);


    public TileMap(final SceneMap world) {
        this.world = world;
    }

    /**
     * Load tile definitions: {imageIndex, x, y, width, height, rotation}; index 0 stays empty
     */
    private short[][] readTileDefs(final DataInputStream dis, final int magic) throws IOException {
        short tileDefCount;
        if(magic == TILE_MAP_MAGIC) {
            tileDefCount = (short) dis.readUnsignedByte();
        } else {
            tileDefCount = dis.readShort();
        }
        final short[][] tm = new short[(short) (tileDefCount + 1)][6];
        // 1b image index, 1b tile index, 1b rotation
        for(short k = 1; k < tm.length; k++) {
            tm[k][0] = (short) dis.readUnsignedByte();
            final byte tileCols = tileInfo[tm[k][0]][0];
            final short tileIndex = (short) dis.readUnsignedByte();
            tm[k][1] = (short) ((tileIndex % tileCols) * world.tileWidth);
            tm[k][2] = (short) ((tileIndex / tileCols) * world.tileHeight);
            tm[k][3] = world.tileWidth;
            tm[k][4] = world.tileHeight;
            tm[k][5] = dis.readByte();
        }
        return tm;
    }

    /**
     * Set initial offset for animation
     * @param x
     * @param y
     */
    private void setOffset(final int x, final int y) {
        offsetX = x;
        offsetY = y;
        offsetX %= (tileMap[0].length * world.tileWidth);
        offsetY %= (tileMap.length * world.tileHeight);
    }

    /**
     * Update offset for scrolling backgrounds. 
     * 
     * @param dir scroll direction 1..8 (1 = up, 2 = down, 3 = left and up, 4 = left, 
     * 5 = left and down, 6 = right and up, 7 = right and down, 8 = right); other values = no change.
     */
    protected final void scroll(final byte dir) {
        int gox = -1, goy = 0;
        if(tileDefs != null && speed != 0) {
            if(!initialized) {
                setOffset(world.getFocusActor().offsetX != 0 ? world.cameraX * speed / world.getFocusActor().offsetX : 0, 
                        world.getFocusActor().offsetY != 0 ? world.cameraY * speed / world.getFocusActor().offsetY : 0);
                initialized = true;
            }
            switch(dir) {
            case 2:
                gox = 0;
                goy = 1;
                break;
            case 8:
                gox = 1;
                break;
            case 3:
                goy = -1;
                break;
            case 4:
                break;
            case 5:
                goy = 1;
                break;
            case 1:
                gox = 0;
                goy = -1;
                break;
            case 6:
                gox = 1;
                goy = -1;
                break;
            case 7:
                gox = 1;
                goy = 1;
                break;
            default:
                return;
            }
            setOffset(offsetX + gox * speed, offsetY + goy * speed);
        }
    }

    /**
     * Draw the tiled map. All drawing goes through the {@link ClippedBatch} which supports 
     * world coordinates and takes care of clipping and translating to screen coordinates.
     * 
     * @param graph DrawGraph
     * @param xo x view offset in WORLD coordinates
     * @param yo y view offset in WORLD coordinates
     * @param width view width in WORLD coordinates
     * @param height vuew height in WORLD coordinates
     */
    public final void render(final ClippedBatch graph, final int xo, final int yo, final int width, final int height) {
        if(tileMap != null && images != null) {
            // draw base tile map
            if(animType != 0) {
                scroll(animType);
            }
            world.computeTileRange(viewRect, xo, yo, width,height);
            for(int i = viewRect[1] - 1, endi = viewRect[3] + viewRect[1] + 1; i < endi; i++) {
                // horizontal scrolling maps do not wrap vertically
                if((animType == 4 || animType == 8) && i >= tileMap.length) {
                    continue;
                }
                // y coordinates of tiles to display
                final int y0 = offsetY % world.tileHeight + world.tileHeight * i;
                int row = (-offsetY / world.tileHeight + i) % tileMap.length;
                if(row < 0) {
                    row += tileMap.length;
                }
                for(int j = viewRect[0] - 1, endj = viewRect[2] + viewRect[0] + 1; j < endj; j++) {
                    // vertical scrolling maps do not wrap horizontally
                    if((animType == 1 || animType == 2) && j >= tileMap[0].length) {
                        continue;
                    }
                    // x coordinate of tiles to display
                    final int x0 = offsetX % world.tileWidth + world.tileWidth * j;
                    int col = (-offsetX / world.tileWidth + j) % tileMap[0].length;
                    if(col < 0) {
                        col += tileMap[0].length;
                    }
                    if(tileMap[row][col] != 0) {
                        // draw the tile
                        final short[] ra = tileDefs[tileMap[row][col]]; // get definition
                        // draw sprite using tile definition - {imageIndex,x,y,w,h,rotation}
                        if(images[ra[0]] != null) {
                            graph.drawSprite(images[ra[0]].getRegion(), ra[1], ra[2], ra[3], ra[4], ra[5], x0, y0);

                        }
                    }
                }
            }
        }
        // draw layer
        if(layerMap != null && images != null && layerDefs != null) {
            // layer is just like tile map
            
            world.computeTileRange(cullRect, xo, yo, width, height);
            for(int i = cullRect[1], endi = cullRect[3] + cullRect[1]; i < endi; i++) {
                for(int j = cullRect[0], endj = cullRect[2] + cullRect[0]; j < endj; j++) {
                    if(layerMap[i][j] != 0) {
                        final short[] ra = layerDefs[layerMap[i][j]]; // get definition
                        if(images[ra[0]] != null) {
                            graph.drawSprite(images[ra[0]].getRegion(), ra[1], ra[2], ra[3], ra[4], ra[5], world.tileWidth * j, world.tileHeight * i);
                        }
                    }
                }
            }
        }   
      
        // draw objects
        if(objectMap != null && images != null) {
            for(int j = 0, endj = objectMap.length; j < endj; j++) {
                final short[] ra = objectDefs[objectMap[j][0]]; // get definition
                // draw sprite using tile definition - {ti.images[ri[0]].getRegion(),ri[1],ri[2],ri[3],ri[4],ri[5],x,y}

                if(images[ra[0]] != null) {
                    if(images[ra[0]].getRegion() != null && (ra[3] == 0 || ra[4] == 0)) {
                        ra[3] = (short) images[ra[0]].getRegion().getRegionWidth();
                        ra[4] = (short) images[ra[0]].getRegion().getRegionHeight();
                    }
                    if(Utils.rectsOverlap(objectMap[j][1], objectMap[j][2], ra[3], ra[4], xo, yo, width, height)) {
                     graph.drawSprite(images[ra[0]].getRegion(), ra[1], ra[2], ra[3], ra[4], ra[5], objectMap[j][1], objectMap[j][2]);
                    }
                }
            }        
        }

    }


    /**
     * Load tile map attributes
     * @param dis DataInputStream
     * @throws IOException
     */
   public final void read(final DataInputStream dis) throws IOException {
        final short sections = dis.readShort();
        for(int i = 0; i < sections; i++) {
            switch(dis.readInt()) {

            case TILE_MAP_MAGIC:
                // background
                // 1b scroll direction, 1b speed, 1b cols, 1b rows,
                // tile definitions, then tile map array of 1b
                animType = dis.readByte();
                speed = dis.readByte();
                int[] tmArrayDims = new int[2];
                tmArrayDims[1] = dis.readUnsignedByte(); // cols
                tmArrayDims[0] = dis.readUnsignedByte(); // rows
                tileDefs = readTileDefs(dis, TILE_MAP_MAGIC);
                // tile map
                tileMap = new short[tmArrayDims[0]][tmArrayDims[1]];
                for(int h = 0; h < tileMap.length; h++) {

                    for(int k = 0; k < tileMap[0].length; k++) {
                        tileMap[h][k] = (short) dis.readUnsignedByte();
                    }
                }
                break;
            case TILE_LAYER_MAGIC:
                // layer
                layerDefs = readTileDefs(dis, TILE_LAYER_MAGIC);
                int[] loArrayDims = new int[] { world.tilesHigh, world.tilesWide };
                layerMap = new short[loArrayDims[0]][loArrayDims[1]];
                for(int h = 0; h < layerMap.length; h++) {

                    for(int k = 0; k < layerMap[0].length; k++) {
                        layerMap[h][k] = dis.readShort();
                    }
                }
                break;
                
            case COLLISION_MAGIC:
                // collision
                int[] cArrayDims = new int[] { world.cellsHigh, world.cellsWide };

                collision = new byte[cArrayDims[0]][cArrayDims[1]];
                for(int h = 0; h < collision.length; h++) {

                    for(int k = 0; k < collision[h].length; k++) {
                        collision[h][k] = dis.readByte();
                    }
                }
                break;

            case OBJECT_MAGIC:
                // object definitions
                int blockCount = dis.readUnsignedByte();
                int[] toArrayDims = new int[] { blockCount +1,6};
                 
                objectDefs = new short[ toArrayDims[0]][6]; // tile def {image index,left,top,width,height,rotation}
             
                for(int j = 1; j < blockCount +1; j++) {
                    byte includeRect = dis.readByte(); // 1 = rectangle follows
                    objectDefs[j][0] = (short) dis.readUnsignedByte(); // image index
                    if(includeRect == 1) {
                        objectDefs[j][1] = dis.readShort(); // x rect
                        objectDefs[j][2] = dis.readShort(); // y rect
                        objectDefs[j][3] = dis.readShort(); // rect width
                        objectDefs[j][4] = dis.readShort(); // rect height
                    }
                    objectDefs[j][5] = dis.readByte(); // rotation
                }
                // block map
                int[] bmArrayDims = new int[] { dis.readShort(), 3};

                objectMap = new short[bmArrayDims[0]][bmArrayDims[1]]; 
    
                for(int j = 0; j < objectMap.length; j++) {
                    objectMap[j][0] = dis.readShort(); // index into object
                                                                      // defs  
                    objectMap[j][1] = dis.readShort(); // x
                    objectMap[j][2] = dis.readShort(); // y
                }
                break;

            }
        }
       
    }

    /**
     * Check if a pixel location lies inside the map margins and is not fully blocked
     * @param x pixel x
     * @param y pixel y
     * @return true if the location is passable as defined by collision data
     */
    public final boolean isPassable( int x , int y ) {
        return x >= world.cellWidth 
                 && x < world.pixelWidth-world.cellWidth 
                 && y >= (2*world.cellHeight) 
                 && y < world.pixelHeight 
                 && (collision == null || collision[y / world.cellHeight][x / world.cellWidth] != 2);
    }

    protected final byte[][] getCollision() {
        return collision;
    }

    /**
     * Free image resources
     */
    public final void dispose() {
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
     * Draws collision data for debugging when <code>TileMap.debugDraw</code> is true.
     *
     * @param g   Graphics
     * @param xo  x view offset
     * @param yo  y view offset
     * @param width  width of view
     * @param height height of view
     */
    public final void renderDebug(final ClippedBatch g, final int xo, final int yo, final int width, final int height) {
        if(debugDraw) {
            // obtain rectangle of drawing area devided into map view cells
            final int rows = (height % (world.cellHeight) == 0) ? (height / (world.cellHeight)) : (height / (world.cellHeight) + 1), cols = (width % (world.cellWidth) == 0) ? (width / (world.cellWidth))
            : (width / (world.cellWidth) + 1);
            int x, y;
            for(int i = yo / (world.cellHeight), endi = collision.length, resti = 0; i < endi && resti < rows; i++, resti++) {
                for(int j = xo / (world.cellWidth), endj = collision[i].length, restj = 0; j < endj && restj < cols; j++, restj++) {
                    if(collision[i][j] != 0) {
                        if(collision[i][j] == 1) {
                            // movement block
                            g.setColor(passColor);
                        } else if(collision[i][j] == 2) {
                            // block all
                            g.setColor(blockColor);
                        }

                        x = world.cellWidth * j;
                        y = world.cellHeight * i;
                        g.fillRect(x, y, world.cellWidth, world.cellHeight);
                    }
                }
            }

        }
    }

    // grid movement
    /**
     * Check if grid location (row,col) is accessible or blocked
     * @param col
     * @param row
     * @return true if grid is not blocked
     */
    public final boolean canMoveTo(final int col, final int row) {
        return (col >= 0 && col < world.cellsWide && row > 0 && row < world.cellsHigh) && (collision == null || collision[row][col] != 2);
    }

    /**
     * Determine if a grid location is solid, e.g., an obstacle.
     * 
     * @param r row
     * @param c col
     * @return compare collision[r][c] to 1
     */
    public final boolean isSolid(final int r, final int c) {
        boolean result = true;
        try {
            result = collision[r][c] == 1;
        } catch(final Exception e) {
            AppLog.logException(this, "row = " + r + " col = " + c + " collisW = " + collision.length + " collish = " + collision[0].length, e);
            result = false;
        }
        
        return result;
        
    }

  
}
